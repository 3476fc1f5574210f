/*
 * Ties the generic DTO service to the Tse_dummyDto and Tse_dummy pair. It names the persistence
 * unit, supplies both classes, and reads each DTO's id directly from the DTO.
 */
package net.pelnono.pos.tse.common.dtos.service;

import net.pelnono.pos.tse.common.dtos.Tse_dummyDto;
import net.pelnono.pos.tse.common.entities.Tse_dummy;

import org.eclipse.osbp.dsl.dto.lib.services.impl.AbstractDTOService;

public class Tse_dummyDtoService
		extends AbstractDTOService<net.pelnono.pos.tse.common.dtos.Tse_dummyDto, net.pelnono.pos.tse.common.entities.Tse_dummy> {

	/**
	 * Constructs the DTOService and sets the persistence unit.
	 */	
	public Tse_dummyDtoService() {
		// Must match the name returned by Tse_dummy.getPersistenceUnit(), so that DTOs and
		// entities resolve to the same unit.
		setPersistenceId("TseDummyPU");
	}
	
	@Override
	public Class<net.pelnono.pos.tse.common.dtos.Tse_dummyDto> getDtoClass() {
		return net.pelnono.pos.tse.common.dtos.Tse_dummyDto.class;
	}

	@Override
	public Class<net.pelnono.pos.tse.common.entities.Tse_dummy> getEntityClass() {
		return net.pelnono.pos.tse.common.entities.Tse_dummy.class;
	}
	
	/**
	 * This can be changed to return a specific field for use as id, making sure to change the return type.
	 */ 
	@Override
	public Object getId(Tse_dummyDto dto) {
		return dto.getId();
	}
}
