/*
 * Stand-in for the OSBP host platform's annotation (the host is served by no registry).
 * The key/value properties attached to an attribute.
 */
package org.eclipse.osbp.runtime.common.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Properties {
	Property[] properties();
}
