/*
 * Stand-in for the OSBP dialog state annotation IsDirty (the host is served by no registry): marks the
 * dialog method that actions call through ContextInjectionFactory.invoke.
 */
package org.eclipse.osbp.runtime.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IsDirty {
}
