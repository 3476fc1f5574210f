/*
 * Stand-in for the OSBP host's DTO type (the host is served by no registry).
 * Only the members that this project calls.
 */
package org.eclipse.osbp.dsl.common.datatypes;

public interface IDto {

	/** The entity class that this DTO is mapped to. */
	Class<?> getEntityClass();

	/** Links this DTO to the entity it was mapped from or to. */
	void initialize(Object entity);
}
