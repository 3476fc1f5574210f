package net.pelnono.pos.rksv.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import net.pelnono.pos.rksv.common.utils.EncryptionKeyGenerator;
import net.pelnono.pos.rksv.model.dtos.RksvConfigurationDto;
import net.pelnono.pos.rksv.model.dtos.RksvExportsDto;
import net.pelnono.pos.rksv.model.dtos.RksvProtoDto;
import net.pelnono.pos.rksv.model.dtos.RksvTurnoversDto;
import net.pelnono.pos.rksv.model.dtos.service.RksvConfigurationDtoService;
import net.pelnono.pos.rksv.model.dtos.service.RksvExportsDtoService;
import net.pelnono.pos.rksv.model.dtos.service.RksvProtoDtoService;
import net.pelnono.pos.rksv.model.dtos.service.RksvTurnoversDtoService;

import org.eclipse.osbp.core.api.persistence.IPersistenceService;
import org.eclipse.osbp.dsl.dto.lib.impl.DtoServiceAccess;
import org.eclipse.osbp.dsl.dto.lib.services.impl.AbstractDTOService;
import org.eclipse.osbp.runtime.common.filter.IDTOService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RksvDtoServicesTest {

	private static EntityManagerFactory emf;

	@BeforeAll
	static void host() {
		emf = Persistence.createEntityManagerFactory("rksv",
				Map.of("javax.persistence.jdbc.url", "jdbc:h2:mem:model;MODE=LEGACY;DB_CLOSE_DELAY=-1"));
		IPersistenceService persistence = new IPersistenceService() {
			public EntityManagerFactory getEntityManagerFactory(String unit) {
				return emf;
			}

			public Connection getPersistenceUnitConnection(String unit) {
				return null;
			}
		};
		for (AbstractDTOService<?, ?> s : List.of(new RksvConfigurationDtoService(), new RksvTurnoversDtoService(),
				new RksvProtoDtoService(), new RksvExportsDtoService())) {
			s.bindPersistenceService(persistence);
			DtoServiceAccess.registerService(s);
		}
	}

	@AfterAll
	static void close() {
		emf.close();
	}

	/** The configuration stored through its DTO service gets the checksum of its key, also when the key changes. */
	@Test
	void configurationKeyChecksum() {
		IDTOService<RksvConfigurationDto> service = DtoServiceAccess.getService(RksvConfigurationDto.class);
		RksvConfigurationDto dto = new RksvConfigurationDto();
		dto.setName("till1");
		dto.setWebserviceHost("localhost");
		dto.setWebservicePort(9200);
		dto.setEncryptionKey(EncryptionKeyGenerator.generateRandomTurnoverEncryptionKey());
		service.update(dto);

		RksvConfigurationDto stored = service.reload(dto);
		assertEquals(EncryptionKeyGenerator.computeEncryptionKeyChecksum(dto.getEncryptionKey()), stored.getEncryptionKeyChecksum());
		assertEquals(9200, stored.getWebservicePort());

		stored.setEncryptionKey(EncryptionKeyGenerator.generateRandomTurnoverEncryptionKey());
		service.update(stored);
		RksvConfigurationDto changed = service.reload(stored);
		assertEquals(EncryptionKeyGenerator.computeEncryptionKeyChecksum(stored.getEncryptionKey()), changed.getEncryptionKeyChecksum());
		assertEquals(dto.getId(), changed.getId());

		List<?> names = service.findValues(RksvConfigurationDtoService.createJPQL("select e.name from RksvConfiguration e", new HashMap<>()));
		assertEquals(List.of("till1"), names);
	}

	/** Turnovers, protocol rows and exports go through their mappers both ways. */
	@Test
	void mappersRoundTrip() {
		RksvTurnoversDto turnovers = new RksvTurnoversDto();
		turnovers.setCashRegisterId("reg-1");
		turnovers.setTurnoverCounter(1234L);
		DtoServiceAccess.getService(RksvTurnoversDto.class).update(turnovers);
		assertEquals(1234L, DtoServiceAccess.getService(RksvTurnoversDto.class).reload(turnovers).getTurnoverCounter());

		RksvProtoDto proto = new RksvProtoDto();
		proto.setCashRegisterId("reg-1");
		proto.setReceiptNumber("1");
		proto.setReceiptType("RKSV_StartReceipt");
		proto.setReceiptGenerationTime(new Date(1000));
		proto.setRksvCode("code");
		proto.setTurnoverSum(5);
		proto.setSignatureUnitFailed(true);
		proto.setCardSerialNr("sn");
		IDTOService<RksvProtoDto> protoService = DtoServiceAccess.getService(RksvProtoDto.class);
		protoService.update(proto);
		List<?> rows = protoService.findValues(RksvProtoDtoService.createJPQL(
				"select e.numOfRow from RksvProto e where e.receiptNumber = :nr", Map.of("nr", "1")));
		proto.setNumOfRow((Long) rows.get(0));
		RksvProtoDto storedProto = protoService.reload(proto);
		assertTrue(storedProto.getNumOfRow() > 0);
		assertEquals("code", storedProto.getRksvCode());
		assertEquals(5, storedProto.getTurnoverSum());
		assertTrue(storedProto.getSignatureUnitFailed());
		assertEquals("sn", storedProto.getCardSerialNr());
		assertEquals(new Date(1000).getTime(), storedProto.getReceiptGenerationTime().getTime());

		RksvExportsDto export = new RksvExportsDto();
		export.setCashRegisterNumber("001");
		export.setStartDate(new Date(0));
		export.setExportFile("blob-1");
		DtoServiceAccess.getService(RksvExportsDto.class).update(export);
		RksvExportsDto storedExport = DtoServiceAccess.getService(RksvExportsDto.class).reload(export);
		assertEquals("blob-1", storedExport.getExportFile());
		assertEquals("001", storedExport.getCashRegisterNumber());
	}
}
