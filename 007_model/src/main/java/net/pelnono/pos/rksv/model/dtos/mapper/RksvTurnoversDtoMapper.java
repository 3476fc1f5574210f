/*
 * Copies the two fields of a turnover record, the cash register id and the turnover counter,
 * between the RksvTurnovers entity and its RksvTurnoversDto, and leaves inherited fields to
 * BaseUUIDDtoMapper. Each map method first checks for a context and registers the target object in
 * it under a hash from createDtoHash or createEntityHash. It then runs the superclass mapping and
 * sets each field through a protected per-field hook.
 */
package net.pelnono.pos.rksv.model.dtos.mapper;

import net.pelnono.pos.rksv.model.dtos.RksvTurnoversDto;
import net.pelnono.pos.rksv.model.entities.RksvTurnovers;

import org.eclipse.osbp.dsl.dto.lib.MappingContext;
import org.eclipse.osbp.runtime.common.hash.HashUtil;

public class RksvTurnoversDtoMapper<DTO extends RksvTurnoversDto, ENTITY extends RksvTurnovers> extends BaseUUIDDtoMapper<DTO, ENTITY> {

    @Override
    public RksvTurnovers createEntity() {
        return new RksvTurnovers();
    }

    @Override
    public RksvTurnoversDto createDto() {
        return new RksvTurnoversDto();
    }

    @Override
    public void mapToDTO(RksvTurnoversDto dto, RksvTurnovers entity, MappingContext context) {
        // A null context fails at once, before the target object is touched or registered.
        if(context == null) {
            throw new IllegalArgumentException("Please pass a context!");
        }
        dto.initialize(entity);
        // Registration comes before any field is copied, so the DTO is already in the context
        // while super.mapToDTO runs.
        context.register(createDtoHash(entity), dto);

        super.mapToDTO(dto, entity, context);
            dto.setCashRegisterId(toDto_cashRegisterId(entity, context));
            dto.setTurnoverCounter(toDto_turnoverCounter(entity, context));
    }

    @Override
    public void mapToEntity(RksvTurnoversDto dto, RksvTurnovers entity, MappingContext context) {
        if(context == null) {
            throw new IllegalArgumentException("Please pass a context!");
        }
        dto.initialize(entity);
        context.register(createEntityHash(dto), entity);
        context.registerMappingRoot(createEntityHash(dto), dto);

        super.mapToEntity(dto, entity, context);
            entity.setCashRegisterId(toEntity_cashRegisterId(dto, entity, context));
            entity.setTurnoverCounter(toEntity_turnoverCounter(dto, entity, context));
    }

    // from RksvTurnovers to RksvTurnoversDto
    protected String toDto_cashRegisterId(RksvTurnovers in, MappingContext context) {
    	// Each toDto_ and toEntity_ hook returns the source value unchanged. Because the hooks are
    	// protected, a subclass can override the conversion of one field without rewriting
    	// mapToDTO or mapToEntity.
    	return in.getCashRegisterId();
    }

    protected String toEntity_cashRegisterId(RksvTurnoversDto in, RksvTurnovers parentEntity, MappingContext context) {
    	return in.getCashRegisterId();
    }

    // from RksvTurnovers to RksvTurnoversDto
    protected long toDto_turnoverCounter(RksvTurnovers in, MappingContext context) {
    	// The hook returns a primitive long, so the mapped counter is never null.
    	return in.getTurnoverCounter();
    }

    protected long toEntity_turnoverCounter(RksvTurnoversDto in, RksvTurnovers parentEntity, MappingContext context) {
    	return in.getTurnoverCounter();
    }

    @Override
    public String createDtoHash(Object in) {
        // HashUtil builds the key from RksvTurnoversDto.class and the passed object, while
        // createEntityHash uses RksvTurnovers.class, so the two kinds of key stay apart in the
        // context.
        return HashUtil.createObjectWithIdHash(RksvTurnoversDto.class, in);
    }

    @Override
    public String createEntityHash(Object in) {
        return HashUtil.createObjectWithIdHash(RksvTurnovers.class, in);
    }

}
