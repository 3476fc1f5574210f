/*
 * Maps an RksvProto entity to and from its dto. After the context check, initialization and
 * registration, the superclass maps its own fields. Here that superclass is BaseIDDtoMapper rather
 * than BaseUUIDDtoMapper. Eleven fields then follow, each through a protected hook that returns
 * the source value: cash register id and number, receipt number, id, type and generation time, the
 * rksv code, the machine readable code, the turnover sum, the signature-unit-failed flag and the
 * card serial number.
 */
package net.pelnono.pos.rksv.model.dtos.mapper;

import java.util.Date;

import net.pelnono.pos.rksv.model.dtos.RksvProtoDto;
import net.pelnono.pos.rksv.model.entities.RksvProto;

import org.eclipse.osbp.dsl.dto.lib.MappingContext;
import org.eclipse.osbp.runtime.common.hash.HashUtil;

public class RksvProtoDtoMapper<DTO extends RksvProtoDto, ENTITY extends RksvProto> extends BaseIDDtoMapper<DTO, ENTITY> {

    @Override
    public RksvProto createEntity() {
        return new RksvProto();
    }

    @Override
    public RksvProtoDto createDto() {
        return new RksvProtoDto();
    }

    @Override
    public void mapToDTO(RksvProtoDto dto, RksvProto entity, MappingContext context) {
        if(context == null) {
            throw new IllegalArgumentException("Please pass a context!");
        }
        dto.initialize(entity);
        context.register(createDtoHash(entity), dto);

        super.mapToDTO(dto, entity, context);
            // Each hook reads only its own getter, so none of these eleven copies depends on
            // another and their order can change freely.
            dto.setCashRegisterId(toDto_cashRegisterId(entity, context));
            dto.setCashRegisterNumber(toDto_cashRegisterNumber(entity, context));
            dto.setReceiptNumber(toDto_receiptNumber(entity, context));
            dto.setReceiptID(toDto_receiptID(entity, context));
            dto.setReceiptType(toDto_receiptType(entity, context));
            dto.setReceiptGenerationTime(toDto_receiptGenerationTime(entity, context));
            dto.setRksvCode(toDto_rksvCode(entity, context));
            dto.setMachineReadableCode(toDto_machineReadableCode(entity, context));
            // The turnover sum is a primitive int on both sides of its hook, so it can never be
            // null.
            dto.setTurnoverSum(toDto_turnoverSum(entity, context));
            // The flag is carried as a primitive boolean, so it is never null.
            dto.setSignatureUnitFailed(toDto_signatureUnitFailed(entity, context));
            dto.setCardSerialNr(toDto_cardSerialNr(entity, context));
    }

    @Override
    public void mapToEntity(RksvProtoDto dto, RksvProto entity, MappingContext context) {
        if(context == null) {
            throw new IllegalArgumentException("Please pass a context!");
        }
        dto.initialize(entity);
        context.register(createEntityHash(dto), entity);
        context.registerMappingRoot(createEntityHash(dto), dto);

        super.mapToEntity(dto, entity, context);
            entity.setCashRegisterId(toEntity_cashRegisterId(dto, entity, context));
            entity.setCashRegisterNumber(toEntity_cashRegisterNumber(dto, entity, context));
            entity.setReceiptNumber(toEntity_receiptNumber(dto, entity, context));
            entity.setReceiptID(toEntity_receiptID(dto, entity, context));
            entity.setReceiptType(toEntity_receiptType(dto, entity, context));
            // The generation time is handed over as the Date that the dto's getter returns, with
            // no conversion.
            entity.setReceiptGenerationTime(toEntity_receiptGenerationTime(dto, entity, context));
            entity.setRksvCode(toEntity_rksvCode(dto, entity, context));
            entity.setMachineReadableCode(toEntity_machineReadableCode(dto, entity, context));
            entity.setTurnoverSum(toEntity_turnoverSum(dto, entity, context));
            entity.setSignatureUnitFailed(toEntity_signatureUnitFailed(dto, entity, context));
            entity.setCardSerialNr(toEntity_cardSerialNr(dto, entity, context));
    }

    // from RksvProto to RksvProtoDto
    protected String toDto_cashRegisterId(RksvProto in, MappingContext context) {
    	return in.getCashRegisterId();
    }

    /**
     * Like every toEntity_ hook in this class, it ignores parentEntity and context; the value
     * comes from the dto alone.
     */
    protected String toEntity_cashRegisterId(RksvProtoDto in, RksvProto parentEntity, MappingContext context) {
    	return in.getCashRegisterId();
    }

    // from RksvProto to RksvProtoDto
    protected String toDto_cashRegisterNumber(RksvProto in, MappingContext context) {
    	return in.getCashRegisterNumber();
    }

    protected String toEntity_cashRegisterNumber(RksvProtoDto in, RksvProto parentEntity, MappingContext context) {
    	return in.getCashRegisterNumber();
    }

    // from RksvProto to RksvProtoDto
    protected String toDto_receiptNumber(RksvProto in, MappingContext context) {
    	return in.getReceiptNumber();
    }

    protected String toEntity_receiptNumber(RksvProtoDto in, RksvProto parentEntity, MappingContext context) {
    	return in.getReceiptNumber();
    }

    // from RksvProto to RksvProtoDto
    protected String toDto_receiptID(RksvProto in, MappingContext context) {
    	return in.getReceiptID();
    }

    protected String toEntity_receiptID(RksvProtoDto in, RksvProto parentEntity, MappingContext context) {
    	return in.getReceiptID();
    }

    // from RksvProto to RksvProtoDto
    protected String toDto_receiptType(RksvProto in, MappingContext context) {
    	return in.getReceiptType();
    }

    protected String toEntity_receiptType(RksvProtoDto in, RksvProto parentEntity, MappingContext context) {
    	return in.getReceiptType();
    }

    // from RksvProto to RksvProtoDto
    protected Date toDto_receiptGenerationTime(RksvProto in, MappingContext context) {
    	return in.getReceiptGenerationTime();
    }

    protected Date toEntity_receiptGenerationTime(RksvProtoDto in, RksvProto parentEntity, MappingContext context) {
    	return in.getReceiptGenerationTime();
    }

    // from RksvProto to RksvProtoDto
    protected String toDto_rksvCode(RksvProto in, MappingContext context) {
    	return in.getRksvCode();
    }

    protected String toEntity_rksvCode(RksvProtoDto in, RksvProto parentEntity, MappingContext context) {
    	return in.getRksvCode();
    }

    // from RksvProto to RksvProtoDto
    protected String toDto_machineReadableCode(RksvProto in, MappingContext context) {
    	return in.getMachineReadableCode();
    }

    protected String toEntity_machineReadableCode(RksvProtoDto in, RksvProto parentEntity, MappingContext context) {
    	return in.getMachineReadableCode();
    }

    // from RksvProto to RksvProtoDto
    protected int toDto_turnoverSum(RksvProto in, MappingContext context) {
    	return in.getTurnoverSum();
    }

    protected int toEntity_turnoverSum(RksvProtoDto in, RksvProto parentEntity, MappingContext context) {
    	return in.getTurnoverSum();
    }

    // from RksvProto to RksvProtoDto
    protected boolean toDto_signatureUnitFailed(RksvProto in, MappingContext context) {
    	return in.getSignatureUnitFailed();
    }

    protected boolean toEntity_signatureUnitFailed(RksvProtoDto in, RksvProto parentEntity, MappingContext context) {
    	return in.getSignatureUnitFailed();
    }

    // from RksvProto to RksvProtoDto
    protected String toDto_cardSerialNr(RksvProto in, MappingContext context) {
    	return in.getCardSerialNr();
    }

    protected String toEntity_cardSerialNr(RksvProtoDto in, RksvProto parentEntity, MappingContext context) {
    	return in.getCardSerialNr();
    }

    @Override
    public String createDtoHash(Object in) {
        return HashUtil.createObjectWithIdHash(RksvProtoDto.class, in);
    }

    @Override
    public String createEntityHash(Object in) {
        return HashUtil.createObjectWithIdHash(RksvProto.class, in);
    }

}
