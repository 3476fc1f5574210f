/*
 * Stand-in for the OSBP host's DTO mapper type (the host is served by no registry).
 * The generated mappers copy the attributes between a DTO and its entity; the DTO services
 * call them through this type.
 */
package org.eclipse.osbp.dsl.dto.lib;

public interface IMapper<D, E> {

	void mapToDTO(D dto, E entity, MappingContext context);

	void mapToEntity(D dto, E entity, MappingContext context);
}
