/*
 * Maps the two attributes of BaseID, row number and version, between entity and DTO, registering
 * each object in the MappingContext before copying. mapToDTO keys the DTO by a hash of the entity,
 * and mapToEntity keys both the entity and the mapping root by a hash of the DTO. Both copy values
 * through protected toDto_/toEntity_ hooks that subclasses can override, and both require a
 * non-null context.
 */
package net.pelnono.pos.rksv.model.dtos.mapper;

import net.pelnono.pos.rksv.model.dtos.BaseIDDto;
import net.pelnono.pos.rksv.model.entities.BaseID;

import org.eclipse.osbp.dsl.dto.lib.IMapper;
import org.eclipse.osbp.dsl.dto.lib.MappingContext;
import org.eclipse.osbp.runtime.common.hash.HashUtil;

/**
 * Maps the attributes of the mapped superclass BaseID (id and version) between
 * entity and dto; the mappers of the entities extend it.
 */
public class BaseIDDtoMapper<DTO extends BaseIDDto, ENTITY extends BaseID> implements IMapper<DTO, ENTITY> {

    /**
     * Returns a plain BaseID whatever ENTITY is; createDto likewise returns a plain BaseIDDto.
     */
    public BaseID createEntity() {
        return new BaseID();
    }

    public BaseIDDto createDto() {
        return new BaseIDDto();
    }

    /**
     * Throws IllegalArgumentException on a null context before touching the DTO.
     */
    public void mapToDTO(BaseIDDto dto, BaseID entity, MappingContext context) {
        if(context == null) {
            throw new IllegalArgumentException("Please pass a context!");
        }
        // The DTO is initialized from the entity and registered under the entity's hash before its
        // fields are set.
        dto.initialize(entity);
        context.register(createDtoHash(entity), dto);

            dto.setNumOfRow(toDto_numOfRow(entity, context));
            dto.setVersion(toDto_version(entity, context));
    }

    public void mapToEntity(BaseIDDto dto, BaseID entity, MappingContext context) {
        if(context == null) {
            throw new IllegalArgumentException("Please pass a context!");
        }
        // Both the entity and the DTO, as mapping root, are keyed by the hash of the DTO.
        context.register(createEntityHash(dto), entity);
        context.registerMappingRoot(createEntityHash(dto), dto);

            entity.setNumOfRow(toEntity_numOfRow(dto, entity, context));
            entity.setVersion(toEntity_version(dto, entity, context));
    }

    /**
     * The hooks return the value unchanged; parentEntity and context are not used here.
     */
    protected long toDto_numOfRow(BaseID in, MappingContext context) {
    	return in.getNumOfRow();
    }

    protected long toEntity_numOfRow(BaseIDDto in, BaseID parentEntity, MappingContext context) {
    	return in.getNumOfRow();
    }

    protected int toDto_version(BaseID in, MappingContext context) {
    	return in.getVersion();
    }

    protected int toEntity_version(BaseIDDto in, BaseID parentEntity, MappingContext context) {
    	return in.getVersion();
    }

    /**
     * The hashes always use BaseIDDto.class or BaseID.class as the type, whatever DTO or ENTITY
     * is.
     */
    public String createDtoHash(Object in) {
        return HashUtil.createObjectWithIdHash(BaseIDDto.class, in);
    }

    public String createEntityHash(Object in) {
        return HashUtil.createObjectWithIdHash(BaseID.class, in);
    }

}
