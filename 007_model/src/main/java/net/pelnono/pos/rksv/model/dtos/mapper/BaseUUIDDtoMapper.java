/*
 * Copies the two fields held by every BaseUUID, id and version, between an entity and its dto. It
 * records each mapped pair in a MappingContext, so later lookups by hash find the object that was
 * already mapped. Each map method checks the context first, then registers, then copies each field
 * through a protected toDto_ or toEntity_ hook that subclasses may override.
 */
package net.pelnono.pos.rksv.model.dtos.mapper;

import net.pelnono.pos.rksv.model.dtos.BaseUUIDDto;
import net.pelnono.pos.rksv.model.entities.BaseUUID;

import org.eclipse.osbp.dsl.dto.lib.IMapper;
import org.eclipse.osbp.dsl.dto.lib.MappingContext;
import org.eclipse.osbp.runtime.common.hash.HashUtil;

/**
 * Maps the attributes of the mapped superclass BaseUUID (id and version) between
 * entity and dto; the mappers of the entities extend it.
 */
public class BaseUUIDDtoMapper<DTO extends BaseUUIDDto, ENTITY extends BaseUUID> implements IMapper<DTO, ENTITY> {

    public BaseUUID createEntity() {
        return new BaseUUID();
    }

    public BaseUUIDDto createDto() {
        return new BaseUUIDDto();
    }

    /**
     * Throws IllegalArgumentException on a null context before dto or entity is touched.
     * createDtoHash is virtual, so when a subclass calls this method through super, the subclass's
     * override builds the key. Its registration and this one then land under the same key.
     */
    public void mapToDTO(BaseUUIDDto dto, BaseUUID entity, MappingContext context) {
        if(context == null) {
            throw new IllegalArgumentException("Please pass a context!");
        }
        dto.initialize(entity);
        context.register(createDtoHash(entity), dto);

            dto.setId(toDto_id(entity, context));
            dto.setVersion(toDto_version(entity, context));
    }

    public void mapToEntity(BaseUUIDDto dto, BaseUUID entity, MappingContext context) {
        if(context == null) {
            throw new IllegalArgumentException("Please pass a context!");
        }
        // One key, built from the dto, registers both the entity and the dto as mapping root.
        context.register(createEntityHash(dto), entity);
        context.registerMappingRoot(createEntityHash(dto), dto);

            entity.setId(toEntity_id(dto, entity, context));
            entity.setVersion(toEntity_version(dto, entity, context));
    }

    protected String toDto_id(BaseUUID in, MappingContext context) {
        return in.getId();
    }

    protected String toEntity_id(BaseUUIDDto in, BaseUUID parentEntity, MappingContext context) {
        return in.getId();
    }

    protected int toDto_version(BaseUUID in, MappingContext context) {
        return in.getVersion();
    }

    protected int toEntity_version(BaseUUIDDto in, BaseUUID parentEntity, MappingContext context) {
        return in.getVersion();
    }

    public String createDtoHash(Object in) {
        return HashUtil.createObjectWithIdHash(BaseUUIDDto.class, in);
    }

    public String createEntityHash(Object in) {
        return HashUtil.createObjectWithIdHash(BaseUUID.class, in);
    }

}
