/*
 * Stand-in for the OSBP host's generic DTO service (the host is served by no registry).
 * Only the members that this project's DTO services use: the persistence unit and the
 * DTO/entity classes and id that each concrete service names.
 */
package org.eclipse.osbp.dsl.dto.lib.services.impl;

public abstract class AbstractDTOService<DTO, ENTITY> {

	private String persistenceId;

	public void setPersistenceId(String persistenceId) {
		this.persistenceId = persistenceId;
	}

	public String getPersistenceId() {
		return persistenceId;
	}

	public abstract Class<DTO> getDtoClass();

	public abstract Class<ENTITY> getEntityClass();

	public abstract Object getId(DTO dto);
}
