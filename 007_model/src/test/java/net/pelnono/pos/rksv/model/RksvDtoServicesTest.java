/*
 * Runs the four RKSV DTO services against an in-memory H2 database. Before all tests, one
 * EntityManagerFactory for the persistence unit rksv is created and wrapped in a minimal
 * persistence service. That service is bound to each DTO service, and each DTO service is
 * registered with DtoServiceAccess, so tests find it by dto class. The test then stores, reloads
 * and changes a configuration through that lookup.
 */
package net.pelnono.pos.rksv.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import net.pelnono.pos.rksv.common.utils.EncryptionKeyGenerator;
import net.pelnono.pos.rksv.model.dtos.RksvConfigurationDto;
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
		// In H2, DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open,
		// so stored rows survive between the separate service calls.
		emf = Persistence.createEntityManagerFactory("rksv",
				Map.of("javax.persistence.jdbc.url", "jdbc:h2:mem:model;MODE=LEGACY;DB_CLOSE_DELAY=-1"));
		// Answers every persistence unit name with the same factory and provides no JDBC
		// connection.
		IPersistenceService persistence = new IPersistenceService() {
			public EntityManagerFactory getEntityManagerFactory(String unit) {
				return emf;
			}

			public Connection getPersistenceUnitConnection(String unit) {
				return null;
			}
		};
		// The turnovers service is also bound and registered, although only the configuration
		// service is used below.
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

		// The assertions below check the object that reload returns, not the local dto.
		RksvConfigurationDto stored = service.reload(dto);
		assertEquals(EncryptionKeyGenerator.computeEncryptionKeyChecksum(dto.getEncryptionKey()), stored.getEncryptionKeyChecksum());
		assertEquals(9200, stored.getWebservicePort());

		stored.setEncryptionKey(EncryptionKeyGenerator.generateRandomTurnoverEncryptionKey());
		service.update(stored);
		RksvConfigurationDto changed = service.reload(stored);
		assertEquals(EncryptionKeyGenerator.computeEncryptionKeyChecksum(stored.getEncryptionKey()), changed.getEncryptionKeyChecksum());
		// The id is unchanged after the key change, and the name query then returns exactly one
		// name. Together these show that the second update changed the stored configuration
		// instead of adding a row.
		assertEquals(dto.getId(), changed.getId());

		List<?> names = service.findValues(RksvConfigurationDtoService.createJPQL("select e.name from RksvConfiguration e", new HashMap<>()));
		assertEquals(List.of("till1"), names);
	}
}
