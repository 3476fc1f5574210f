/*
 * Stand-in for the OSBP host's configuration service binder (the host is served by no registry):
 * static access to the configuration service that the host binds; the given default while none is bound.
 */
package org.eclipse.osbp.system.configuration.api;

public class ConfigurationServiceBinder {

	private static IConfigurationService configurationService;

	public static void bindConfigurationService(IConfigurationService service) {
		configurationService = service;
	}

	public static void unbindConfigurationService(IConfigurationService service) {
		if (configurationService == service) {
			configurationService = null;
		}
	}

	public static String getConfigurationString(String category, String key, String defaultValue) {
		IConfigurationService service = configurationService;
		if (service == null || !service.isReady()) {
			return defaultValue;
		}
		return service.getConfigurationString(category, key, defaultValue);
	}

	public static int getConfigurationInteger(String category, String key, int defaultValue) {
		String value = getConfigurationString(category, key, null);
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static Boolean getConfigurationBoolean(String category, String key, Boolean defaultValue) {
		String value = getConfigurationString(category, key, null);
		return value == null ? defaultValue : Boolean.valueOf(value.trim());
	}
}
