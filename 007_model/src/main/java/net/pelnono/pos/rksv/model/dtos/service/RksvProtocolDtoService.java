/*
 * Connects RksvProtocolDto to the RksvProtocol entity for the generic DTO service base, supplying
 * both classes and the persistence id "rksv" at construction.
 */
package net.pelnono.pos.rksv.model.dtos.service;

import net.pelnono.pos.rksv.model.dtos.RksvProtocolDto;
import net.pelnono.pos.rksv.model.entities.RksvProtocol;

import org.eclipse.osbp.dsl.dto.lib.services.impl.AbstractDTOService;

public class RksvProtocolDtoService extends AbstractDTOService<RksvProtocolDto, RksvProtocol> {

	public RksvProtocolDtoService() {
		super();
		setPersistenceId("rksv");
	}

	public Class<RksvProtocolDto> getDtoClass() {
		return RksvProtocolDto.class;
	}

	public Class<RksvProtocol> getEntityClass() {
		return RksvProtocol.class;
	}
	
	@Override
	public Object getId(RksvProtocolDto dto) {
		// The DTO's row number serves as its identity.
		return dto.getRowNumber();
	}
	
}
