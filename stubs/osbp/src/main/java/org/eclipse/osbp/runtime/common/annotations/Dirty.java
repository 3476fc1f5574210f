/*
 * Stand-in for the OSBP host platform's annotation (the host is served by no registry).
 * Marker kept at run time for the host's reflective DTO/entity handling.
 */
package org.eclipse.osbp.runtime.common.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Dirty {
}
