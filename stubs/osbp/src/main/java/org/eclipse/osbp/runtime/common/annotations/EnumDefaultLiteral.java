/*
 * Stand-in for the OSBP host platform's annotation (the host is served by no registry).
 * Marks the default literal of a generated enum.
 */
package org.eclipse.osbp.runtime.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface EnumDefaultLiteral {
	String literalName();
}
