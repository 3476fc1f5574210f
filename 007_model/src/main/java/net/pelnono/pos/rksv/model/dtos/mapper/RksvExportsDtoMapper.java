/*
 * Maps an RksvExports entity to and from its dto. The order is: context check, initialization,
 * registration, the superclass's id and version, then five fields. The fields are the cash
 * register number and id, the start and end dates, and the export file. Each field passes through
 * a protected hook that returns the source value without conversion.
 */
package net.pelnono.pos.rksv.model.dtos.mapper;

import java.util.Date;

import net.pelnono.pos.rksv.model.dtos.RksvExportsDto;
import net.pelnono.pos.rksv.model.entities.RksvExports;

import org.eclipse.osbp.dsl.dto.lib.MappingContext;
import org.eclipse.osbp.runtime.common.hash.HashUtil;

public class RksvExportsDtoMapper<DTO extends RksvExportsDto, ENTITY extends RksvExports> extends BaseUUIDDtoMapper<DTO, ENTITY> {

    @Override
    public RksvExports createEntity() {
        return new RksvExports();
    }

    @Override
    public RksvExportsDto createDto() {
        return new RksvExportsDto();
    }

    @Override
    public void mapToDTO(RksvExportsDto dto, RksvExports entity, MappingContext context) {
        if(context == null) {
            throw new IllegalArgumentException("Please pass a context!");
        }
        dto.initialize(entity);
        context.register(createDtoHash(entity), dto);

        super.mapToDTO(dto, entity, context);
            dto.setCashRegisterNumber(toDto_cashRegisterNumber(entity, context));
            dto.setCashRegisterId(toDto_cashRegisterId(entity, context));
            // The start and end dates are passed on exactly as the entity's getters return them;
            // nothing is converted here.
            dto.setStartDate(toDto_startDate(entity, context));
            dto.setEndDate(toDto_endDate(entity, context));
            dto.setExportFile(toDto_exportFile(entity, context));
    }

    @Override
    public void mapToEntity(RksvExportsDto dto, RksvExports entity, MappingContext context) {
        if(context == null) {
            throw new IllegalArgumentException("Please pass a context!");
        }
        dto.initialize(entity);
        context.register(createEntityHash(dto), entity);
        context.registerMappingRoot(createEntityHash(dto), dto);

        super.mapToEntity(dto, entity, context);
            // Each toEntity_ hook ignores parentEntity and context and reads only the dto, so the
            // order of these five calls carries no dependency.
            entity.setCashRegisterNumber(toEntity_cashRegisterNumber(dto, entity, context));
            entity.setCashRegisterId(toEntity_cashRegisterId(dto, entity, context));
            entity.setStartDate(toEntity_startDate(dto, entity, context));
            entity.setEndDate(toEntity_endDate(dto, entity, context));
            entity.setExportFile(toEntity_exportFile(dto, entity, context));
    }

    // from RksvExports to RksvExportsDto
    protected String toDto_cashRegisterNumber(RksvExports in, MappingContext context) {
    	return in.getCashRegisterNumber();
    }

    protected String toEntity_cashRegisterNumber(RksvExportsDto in, RksvExports parentEntity, MappingContext context) {
    	return in.getCashRegisterNumber();
    }

    // from RksvExports to RksvExportsDto
    protected String toDto_cashRegisterId(RksvExports in, MappingContext context) {
    	return in.getCashRegisterId();
    }

    protected String toEntity_cashRegisterId(RksvExportsDto in, RksvExports parentEntity, MappingContext context) {
    	return in.getCashRegisterId();
    }

    // from RksvExports to RksvExportsDto
    protected Date toDto_startDate(RksvExports in, MappingContext context) {
    	return in.getStartDate();
    }

    protected Date toEntity_startDate(RksvExportsDto in, RksvExports parentEntity, MappingContext context) {
    	return in.getStartDate();
    }

    // from RksvExports to RksvExportsDto
    protected Date toDto_endDate(RksvExports in, MappingContext context) {
    	return in.getEndDate();
    }

    protected Date toEntity_endDate(RksvExportsDto in, RksvExports parentEntity, MappingContext context) {
    	return in.getEndDate();
    }

    // from RksvExports to RksvExportsDto
    protected String toDto_exportFile(RksvExports in, MappingContext context) {
    	return in.getExportFile();
    }

    protected String toEntity_exportFile(RksvExportsDto in, RksvExports parentEntity, MappingContext context) {
    	return in.getExportFile();
    }

    @Override
    public String createDtoHash(Object in) {
        return HashUtil.createObjectWithIdHash(RksvExportsDto.class, in);
    }

    @Override
    public String createEntityHash(Object in) {
        return HashUtil.createObjectWithIdHash(RksvExports.class, in);
    }

}
