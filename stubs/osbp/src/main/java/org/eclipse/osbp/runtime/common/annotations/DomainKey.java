/*
 * Stand-in for the OSBP host platform's annotation (the host is served by no registry).
 * Marks the attribute that identifies an object for the user, with its rank among such keys.
 */
package org.eclipse.osbp.runtime.common.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DomainKey {
	int rank();
}
