/*
 * Maps the inherited part of UUID-keyed DTOs and entities: the id in both directions. The
 * generated subclass mappers register each pair in the MappingContext and then call this.
 */
package net.pelnono.pos.tse.common.dtos.mapper;

import net.pelnono.pos.tse.common.dtos.BaseUUIDDto;
import net.pelnono.pos.tse.common.entities.BaseUUID;

import org.eclipse.osbp.dsl.dto.lib.MappingContext;

public class BaseUUIDDtoMapper<DTO extends BaseUUIDDto, ENTITY extends BaseUUID> {

	public BaseUUID createEntity() {
		return new BaseUUID();
	}

	public BaseUUIDDto createDto() {
		return new BaseUUIDDto();
	}

	public void mapToDTO(final BaseUUIDDto dto, final BaseUUID entity, final MappingContext context) {
		if (context == null) {
			throw new IllegalArgumentException("Please pass a context!");
		}
		dto.setId(entity.getId());
	}

	public void mapToEntity(final BaseUUIDDto dto, final BaseUUID entity, final MappingContext context) {
		if (context == null) {
			throw new IllegalArgumentException("Please pass a context!");
		}
		entity.setId(dto.getId());
	}
}
