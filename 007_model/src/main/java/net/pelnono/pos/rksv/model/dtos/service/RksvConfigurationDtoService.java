/*
 * Binds the generic DTO service to RksvConfigurationDto and its RksvConfiguration entity. The
 * constructor selects the "rksv" persistence unit, the two class getters name the pair, and getId
 * returns the DTO's id as its key.
 */
package net.pelnono.pos.rksv.model.dtos.service;

import net.pelnono.pos.rksv.model.dtos.RksvConfigurationDto;
import net.pelnono.pos.rksv.model.entities.RksvConfiguration;

import org.eclipse.osbp.dsl.dto.lib.services.impl.AbstractDTOService;

public class RksvConfigurationDtoService extends AbstractDTOService<RksvConfigurationDto, RksvConfiguration> {

    public RksvConfigurationDtoService() {
        setPersistenceId("rksv");
    }

    public Class<RksvConfigurationDto> getDtoClass() {
        return RksvConfigurationDto.class;
    }

    public Class<RksvConfiguration> getEntityClass() {
        return RksvConfiguration.class;
    }

    @Override
    public Object getId(RksvConfigurationDto dto) {
        return dto.getId();
    }

}
