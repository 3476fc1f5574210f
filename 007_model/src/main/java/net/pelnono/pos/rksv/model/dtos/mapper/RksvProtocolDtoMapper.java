/*
 * Copies the ten RKSV protocol fields one to one between a RksvProtocol entity and a
 * RksvProtocolDto, in either direction, through a MappingContext that the caller must supply. Each
 * direction first registers the target object in the context under a hash, lets BaseIDDtoMapper
 * copy the inherited fields, and then sets each field from its own protected toDto_ or toEntity_
 * method. Because the DTO setters fire change events, mapping into a DTO that has listeners fires
 * one event per field. createDtoHash and createEntityHash build the keys used for registration.
 */
package net.pelnono.pos.rksv.model.dtos.mapper;

import java.util.Date;

import net.pelnono.pos.rksv.model.dtos.RksvProtocolDto;
import net.pelnono.pos.rksv.model.entities.RksvProtocol;

import org.eclipse.osbp.dsl.dto.lib.MappingContext;
import org.eclipse.osbp.runtime.common.hash.HashUtil;

/**
 * The type parameters let subclasses narrow the DTO and entity types, while the mapping methods
 * themselves take the base RksvProtocolDto and RksvProtocol.
 */
@SuppressWarnings("all")
public class RksvProtocolDtoMapper<DTO extends RksvProtocolDto, ENTITY extends RksvProtocol> extends BaseIDDtoMapper<DTO, ENTITY> {
  
  public RksvProtocol createEntity() {
    return new RksvProtocol();
  }
  
  public RksvProtocolDto createDto() {
    return new RksvProtocolDto();
  }
  
  public void mapToDTO(RksvProtocolDto dto, RksvProtocol entity, MappingContext context) {
    // A null context is rejected at once, before anything is registered or copied.
    if (context == null) {
      throw new IllegalArgumentException("Please pass a context!");
    }
    // The DTO is registered under the entity's hash before any field is copied, so the context
    // already holds this DTO when the superclass mapping and the field copies run.
    context.register(createDtoHash(entity), dto);
    
    // Inherited fields are mapped before the fields of this class; the order of the ten setter
    // calls after it does not matter, as each reads only one entity getter.
    super.mapToDTO(dto, entity, context);
    dto.setCashRegisterId(toDto_cashRegisterId(entity, context));
    dto.setCashRegisterNumber(toDto_cashRegisterNumber(entity, context));
    dto.setReceiptNumber(toDto_receiptNumber(entity, context));
    dto.setReceiptID(toDto_receiptID(entity, context));
    dto.setReceiptType(toDto_receiptType(entity, context));
    dto.setReceiptGenerationTime(toDto_receiptGenerationTime(entity, context));
    dto.setRksvCode(toDto_rksvCode(entity, context));
    dto.setMachineReadableCode(toDto_machineReadableCode(entity, context));
    dto.setTurnoverSum(toDto_turnoverSum(entity, context));
    dto.setSignatureUnitFailed(toDto_signatureUnitFailed(entity, context));
  }
  
  public void mapToEntity(RksvProtocolDto dto, RksvProtocol entity, MappingContext context) {
    if (context == null) {
      throw new IllegalArgumentException("Please pass a context!");
    }
    
    // The entity and the DTO as mapping root are both keyed by the hash built from the DTO, so the
    // context can relate the two under one key.
    context.register(createEntityHash(dto), entity);
    context.registerMappingRoot(createEntityHash(dto), dto);
    super.mapToEntity(dto, entity, context);
    entity.setCashRegisterId(toEntity_cashRegisterId(dto, entity, context));
    entity.setCashRegisterNumber(toEntity_cashRegisterNumber(dto, entity, context));
    entity.setReceiptNumber(toEntity_receiptNumber(dto, entity, context));
    entity.setReceiptID(toEntity_receiptID(dto, entity, context));
    entity.setReceiptType(toEntity_receiptType(dto, entity, context));
    entity.setReceiptGenerationTime(toEntity_receiptGenerationTime(dto, entity, context));
    entity.setRksvCode(toEntity_rksvCode(dto, entity, context));
    entity.setMachineReadableCode(toEntity_machineReadableCode(dto, entity, context));
    entity.setTurnoverSum(toEntity_turnoverSum(dto, entity, context));
    entity.setSignatureUnitFailed(toEntity_signatureUnitFailed(dto, entity, context));
  }
  
  /**
   * Each per-field method is a direct copy with no conversion and no null check; the parentEntity
   * and context parameters are unused here, so a subclass can override one method to change a
   * single field's mapping.
   */
  protected String toDto_cashRegisterId(RksvProtocol in, MappingContext context) {
    String dtoAttr;
    dtoAttr = in.getCashRegisterId();
    return dtoAttr;
  }
  
  protected String toEntity_cashRegisterId(RksvProtocolDto in, RksvProtocol parentEntity, MappingContext context) {
    String entityAttr;
    entityAttr = in.getCashRegisterId();
    return entityAttr;
  }
  
  protected String toDto_cashRegisterNumber(RksvProtocol in, MappingContext context) {
    String dtoAttr;
    dtoAttr = in.getCashRegisterNumber();
    return dtoAttr;
  }
  
  protected String toEntity_cashRegisterNumber(RksvProtocolDto in, RksvProtocol parentEntity, MappingContext context) {
    String entityAttr;
    entityAttr = in.getCashRegisterNumber();
    return entityAttr;
  }
  
  protected String toDto_receiptNumber(RksvProtocol in, MappingContext context) {
    String dtoAttr;
    dtoAttr = in.getReceiptNumber();
    return dtoAttr;
  }
  
  protected String toEntity_receiptNumber(RksvProtocolDto in, RksvProtocol parentEntity, MappingContext context) {
    String entityAttr;
    entityAttr = in.getReceiptNumber();
    return entityAttr;
  }
  
  protected String toDto_receiptID(RksvProtocol in, MappingContext context) {
    String dtoAttr;
    dtoAttr = in.getReceiptID();
    return dtoAttr;
  }
  
  protected String toEntity_receiptID(RksvProtocolDto in, RksvProtocol parentEntity, MappingContext context) {
    String entityAttr;
    entityAttr = in.getReceiptID();
    return entityAttr;
  }
  
  protected String toDto_receiptType(RksvProtocol in, MappingContext context) {
    String dtoAttr;
    dtoAttr = in.getReceiptType();
    return dtoAttr;
  }
  
  protected String toEntity_receiptType(RksvProtocolDto in, RksvProtocol parentEntity, MappingContext context) {
    String entityAttr;
    entityAttr = in.getReceiptType();
    return entityAttr;
  }
  
  /**
   * The same Date reference is handed across in both directions, so the entity and the DTO can end
   * up sharing one Date object.
   */
  protected Date toDto_receiptGenerationTime(RksvProtocol in, MappingContext context) {
    Date dtoAttr;
    dtoAttr = in.getReceiptGenerationTime();
    return dtoAttr;
  }
  
  protected Date toEntity_receiptGenerationTime(RksvProtocolDto in, RksvProtocol parentEntity, MappingContext context) {
    Date entityAttr;
    entityAttr = in.getReceiptGenerationTime();
    return entityAttr;
  }
  
  protected String toDto_rksvCode(RksvProtocol in, MappingContext context) {
    String dtoAttr;
    dtoAttr = in.getRksvCode();
    return dtoAttr;
  }
  
  protected String toEntity_rksvCode(RksvProtocolDto in, RksvProtocol parentEntity, MappingContext context) {
    String entityAttr;
    entityAttr = in.getRksvCode();
    return entityAttr;
  }
  
  protected String toDto_machineReadableCode(RksvProtocol in, MappingContext context) {
    String dtoAttr;
    dtoAttr = in.getMachineReadableCode();
    return dtoAttr;
  }
  
  protected String toEntity_machineReadableCode(RksvProtocolDto in, RksvProtocol parentEntity, MappingContext context) {
    String entityAttr;
    entityAttr = in.getMachineReadableCode();
    return entityAttr;
  }
  
  /**
   * The turnover sum crosses as a plain int in both directions, so no rounding or scaling takes
   * place here.
   */
  protected int toDto_turnoverSum(RksvProtocol in, MappingContext context) {
    int dtoAttr;
    dtoAttr = in.getTurnoverSum();
    return dtoAttr;
  }
  
  protected int toEntity_turnoverSum(RksvProtocolDto in, RksvProtocol parentEntity, MappingContext context) {
    int entityAttr;
    entityAttr = in.getTurnoverSum();
    return entityAttr;
  }
  
  /**
   * The flag is copied as a primitive boolean, so an unset value arrives as false on the other
   * side.
   */
  protected boolean toDto_signatureUnitFailed(RksvProtocol in, MappingContext context) {
    boolean dtoAttr;
    dtoAttr = in.getSignatureUnitFailed();
    return dtoAttr;
  }
  
  protected boolean toEntity_signatureUnitFailed(RksvProtocolDto in, RksvProtocol parentEntity, MappingContext context) {
    boolean entityAttr;
    entityAttr = in.getSignatureUnitFailed();
    return entityAttr;
  }
  
  /**
   * The key is always built with RksvProtocolDto.class together with the object passed in, which
   * in mapToDTO is the entity, so the DTO is registered under a key derived from its entity.
   */
  public String createDtoHash(Object in) {
    return HashUtil.createObjectWithIdHash(RksvProtocolDto.class, in);
  }
  
  /**
   * Mirrors createDtoHash with RksvProtocol.class; mapToEntity calls it with the DTO for both of
   * its registrations.
   */
  public String createEntityHash(Object in) {
    return HashUtil.createObjectWithIdHash(RksvProtocol.class, in);
  }
}
