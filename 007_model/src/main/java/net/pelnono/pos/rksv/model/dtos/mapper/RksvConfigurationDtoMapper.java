/*
 * Maps an RksvConfiguration entity to and from its dto. The superclass maps id and version first,
 * then seven fields follow: name, webservice host and port, encryption key and its checksum,
 * smartcard name and PIN. Each field passes through its own protected hook that returns the source
 * value unchanged, so a subclass can change one field's conversion by overriding only that hook.
 * Hash keys are built from this class's own types, and the superclass's registrations also go
 * through these overrides.
 */
package net.pelnono.pos.rksv.model.dtos.mapper;

import net.pelnono.pos.rksv.model.dtos.RksvConfigurationDto;
import net.pelnono.pos.rksv.model.entities.RksvConfiguration;

import org.eclipse.osbp.dsl.dto.lib.MappingContext;
import org.eclipse.osbp.runtime.common.hash.HashUtil;

public class RksvConfigurationDtoMapper<DTO extends RksvConfigurationDto, ENTITY extends RksvConfiguration> extends BaseUUIDDtoMapper<DTO, ENTITY> {

    @Override
    public RksvConfiguration createEntity() {
        return new RksvConfiguration();
    }

    @Override
    public RksvConfigurationDto createDto() {
        return new RksvConfigurationDto();
    }

    @Override
    public void mapToDTO(RksvConfigurationDto dto, RksvConfiguration entity, MappingContext context) {
        if(context == null) {
            throw new IllegalArgumentException("Please pass a context!");
        }
        dto.initialize(entity);
        context.register(createDtoHash(entity), dto);

        super.mapToDTO(dto, entity, context);
            dto.setName(toDto_name(entity, context));
            dto.setWebserviceHost(toDto_webserviceHost(entity, context));
            dto.setWebservicePort(toDto_webservicePort(entity, context));
            dto.setEncryptionKey(toDto_encryptionKey(entity, context));
            dto.setEncryptionKeyChecksum(toDto_encryptionKeyChecksum(entity, context));
            dto.setSmartcardName(toDto_smartcardName(entity, context));
            dto.setSmartcardPIN(toDto_smartcardPIN(entity, context));
    }

    @Override
    public void mapToEntity(RksvConfigurationDto dto, RksvConfiguration entity, MappingContext context) {
        if(context == null) {
            throw new IllegalArgumentException("Please pass a context!");
        }
        dto.initialize(entity);
        context.register(createEntityHash(dto), entity);
        context.registerMappingRoot(createEntityHash(dto), dto);

        super.mapToEntity(dto, entity, context);
            entity.setName(toEntity_name(dto, entity, context));
            entity.setWebserviceHost(toEntity_webserviceHost(dto, entity, context));
            // The port travels as a primitive int through both hooks, so it can never be null
            // here.
            entity.setWebservicePort(toEntity_webservicePort(dto, entity, context));
            entity.setEncryptionKey(toEntity_encryptionKey(dto, entity, context));
            // The checksum is copied as the dto holds it; this mapper does not compute it from the
            // encryption key.
            entity.setEncryptionKeyChecksum(toEntity_encryptionKeyChecksum(dto, entity, context));
            entity.setSmartcardName(toEntity_smartcardName(dto, entity, context));
            entity.setSmartcardPIN(toEntity_smartcardPIN(dto, entity, context));
    }

    // from RksvConfiguration to RksvConfigurationDto
    protected String toDto_name(RksvConfiguration in, MappingContext context) {
    	return in.getName();
    }

    protected String toEntity_name(RksvConfigurationDto in, RksvConfiguration parentEntity, MappingContext context) {
    	return in.getName();
    }

    // from RksvConfiguration to RksvConfigurationDto
    protected String toDto_webserviceHost(RksvConfiguration in, MappingContext context) {
    	return in.getWebserviceHost();
    }

    protected String toEntity_webserviceHost(RksvConfigurationDto in, RksvConfiguration parentEntity, MappingContext context) {
    	return in.getWebserviceHost();
    }

    // from RksvConfiguration to RksvConfigurationDto
    protected int toDto_webservicePort(RksvConfiguration in, MappingContext context) {
    	return in.getWebservicePort();
    }

    protected int toEntity_webservicePort(RksvConfigurationDto in, RksvConfiguration parentEntity, MappingContext context) {
    	return in.getWebservicePort();
    }

    // from RksvConfiguration to RksvConfigurationDto
    protected String toDto_encryptionKey(RksvConfiguration in, MappingContext context) {
    	return in.getEncryptionKey();
    }

    protected String toEntity_encryptionKey(RksvConfigurationDto in, RksvConfiguration parentEntity, MappingContext context) {
    	return in.getEncryptionKey();
    }

    // from RksvConfiguration to RksvConfigurationDto
    protected String toDto_encryptionKeyChecksum(RksvConfiguration in, MappingContext context) {
    	return in.getEncryptionKeyChecksum();
    }

    protected String toEntity_encryptionKeyChecksum(RksvConfigurationDto in, RksvConfiguration parentEntity, MappingContext context) {
    	return in.getEncryptionKeyChecksum();
    }

    // from RksvConfiguration to RksvConfigurationDto
    protected String toDto_smartcardName(RksvConfiguration in, MappingContext context) {
    	return in.getSmartcardName();
    }

    protected String toEntity_smartcardName(RksvConfigurationDto in, RksvConfiguration parentEntity, MappingContext context) {
    	return in.getSmartcardName();
    }

    // from RksvConfiguration to RksvConfigurationDto
    protected String toDto_smartcardPIN(RksvConfiguration in, MappingContext context) {
    	return in.getSmartcardPIN();
    }

    protected String toEntity_smartcardPIN(RksvConfigurationDto in, RksvConfiguration parentEntity, MappingContext context) {
    	return in.getSmartcardPIN();
    }

    @Override
    public String createDtoHash(Object in) {
        return HashUtil.createObjectWithIdHash(RksvConfigurationDto.class, in);
    }

    @Override
    public String createEntityHash(Object in) {
        return HashUtil.createObjectWithIdHash(RksvConfiguration.class, in);
    }

}
