/*
 * Stand-in for the OSBP host's access to the DTO services (the host is served by no registry).
 * The host registers each DTO service it starts; callers get it by its DTO class.
 */
package org.eclipse.osbp.dsl.dto.lib.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.osbp.dsl.dto.lib.services.impl.AbstractDTOService;
import org.eclipse.osbp.runtime.common.filter.IDTOService;

public class DtoServiceAccess {

	private static final Map<Class<?>, IDTOService<?>> SERVICES = new ConcurrentHashMap<>();

	private DtoServiceAccess() {
	}

	/** Done by the host when it starts a DTO service. */
	public static void registerService(AbstractDTOService<?, ?> service) {
		SERVICES.put(service.getDtoClass(), service);
	}

	@SuppressWarnings("unchecked")
	public static <D> IDTOService<D> getService(Class<D> dtoClass) {
		return (IDTOService<D>) SERVICES.get(dtoClass);
	}
}
