/*
 * Binds the generic DTO service to RksvProtoDto and the RksvProto entity in the "rksv" persistence
 * unit. Unlike its sibling services, getId keys records by the DTO's numeric row number.
 */
package net.pelnono.pos.rksv.model.dtos.service;

import net.pelnono.pos.rksv.model.dtos.RksvProtoDto;
import net.pelnono.pos.rksv.model.entities.RksvProto;

import org.eclipse.osbp.dsl.dto.lib.services.impl.AbstractDTOService;

public class RksvProtoDtoService extends AbstractDTOService<RksvProtoDto, RksvProto> {

    public RksvProtoDtoService() {
        setPersistenceId("rksv");
    }

    public Class<RksvProtoDto> getDtoClass() {
        return RksvProtoDto.class;
    }

    public Class<RksvProto> getEntityClass() {
        return RksvProto.class;
    }

    @Override
    public Object getId(RksvProtoDto dto) {
        return dto.getNumOfRow();
    }

}
