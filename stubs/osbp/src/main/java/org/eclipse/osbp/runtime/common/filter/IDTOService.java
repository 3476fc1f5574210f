/*
 * Stand-in for the OSBP host's DTO service type (the host is served by no registry).
 * Only the members that this project calls.
 */
package org.eclipse.osbp.runtime.common.filter;

import java.util.List;

import org.eclipse.osbp.jpa.services.JPQL;

public interface IDTOService<DTO> {

	/** The values (single selected attributes or rows) of a JPQL query. */
	List<?> findValues(JPQL jpql);

	/** Writes the DTO to its entity: updates the stored one, or stores a new one. */
	void update(DTO dto) throws DtoServiceException;

	/** The DTO as it is stored now. */
	DTO reload(DTO dto) throws DtoServiceException;
}
