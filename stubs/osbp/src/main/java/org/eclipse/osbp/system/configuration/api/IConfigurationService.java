/*
 * Stand-in for the OSBP host's configuration service (the host is served by no registry).
 * Only the members that this project calls.
 */
package org.eclipse.osbp.system.configuration.api;

public interface IConfigurationService {

	boolean isReady();

	String getConfigurationString(String category, String key, String defaultValue);
}
