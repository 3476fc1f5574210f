/*
 * Stand-in for the OSBP datamart service binder (the host is served by no registry): static access
 * to the services that the host binds for the datamarts, and the row limit of a statement (the
 * configuration's "Datamart"/<class name> entry, the given default while none is set).
 */
package org.eclipse.osbp.xtext.datamart.common;

import org.eclipse.osbp.core.api.persistence.IPersistenceService;
import org.eclipse.osbp.system.configuration.api.ConfigurationServiceBinder;
import org.eclipse.osbp.ui.api.metadata.IDSLMetadataService;
import org.eclipse.osbp.ui.api.useraccess.IUserAccessService;

public class DatamartsServiceBinder {

	private static IPersistenceService persistenceService;
	private static IUserAccessService userAccessService;
	private static IDSLMetadataService dslMetadataService;

	public static void bindPersistenceService(IPersistenceService service) {
		persistenceService = service;
	}

	public static void bindUserAccessService(IUserAccessService service) {
		userAccessService = service;
	}

	public static void bindDSLMetadataService(IDSLMetadataService service) {
		dslMetadataService = service;
	}

	public static IPersistenceService getPersistenceService() {
		return persistenceService;
	}

	public static IUserAccessService getUserAccessService() {
		return userAccessService;
	}

	public static IDSLMetadataService getDSLMetadataService() {
		return dslMetadataService;
	}

	public static Integer getLimitConfiguration4Statement(String className, int defaultLimit) {
		return ConfigurationServiceBinder.getConfigurationInteger("Datamart", className, defaultLimit);
	}
}
