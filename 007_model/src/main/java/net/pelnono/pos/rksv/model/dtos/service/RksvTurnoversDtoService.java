/*
 * Binds the generic DTO service to RksvTurnoversDto and the RksvTurnovers entity. The constructor
 * selects the "rksv" persistence unit, and getId returns the DTO's id as the key.
 */
package net.pelnono.pos.rksv.model.dtos.service;

import net.pelnono.pos.rksv.model.dtos.RksvTurnoversDto;
import net.pelnono.pos.rksv.model.entities.RksvTurnovers;

import org.eclipse.osbp.dsl.dto.lib.services.impl.AbstractDTOService;

public class RksvTurnoversDtoService extends AbstractDTOService<RksvTurnoversDto, RksvTurnovers> {

    public RksvTurnoversDtoService() {
        setPersistenceId("rksv");
    }

    public Class<RksvTurnoversDto> getDtoClass() {
        return RksvTurnoversDto.class;
    }

    public Class<RksvTurnovers> getEntityClass() {
        return RksvTurnovers.class;
    }

    @Override
    public Object getId(RksvTurnoversDto dto) {
        return dto.getId();
    }

}
