/*
 * Stand-in for the OSBP host's theme resource service (the host is served by no registry); the
 * parts only hand it on.
 */
package org.eclipse.osbp.ui.api.themes;

public interface IThemeResourceService {
}
