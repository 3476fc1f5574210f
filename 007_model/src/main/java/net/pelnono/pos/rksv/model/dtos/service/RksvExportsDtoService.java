/*
 * Binds the generic DTO service to RksvExportsDto and the RksvExports entity. The constructor
 * selects the "rksv" persistence unit, and getId hands back the DTO's id as the key.
 */
package net.pelnono.pos.rksv.model.dtos.service;

import net.pelnono.pos.rksv.model.dtos.RksvExportsDto;
import net.pelnono.pos.rksv.model.entities.RksvExports;

import org.eclipse.osbp.dsl.dto.lib.services.impl.AbstractDTOService;

public class RksvExportsDtoService extends AbstractDTOService<RksvExportsDto, RksvExports> {

    public RksvExportsDtoService() {
        setPersistenceId("rksv");
    }

    public Class<RksvExportsDto> getDtoClass() {
        return RksvExportsDto.class;
    }

    public Class<RksvExports> getEntityClass() {
        return RksvExports.class;
    }

    @Override
    public Object getId(RksvExportsDto dto) {
        return dto.getId();
    }

}
