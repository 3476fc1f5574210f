package net.pelnono.pos.rksv.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.ServerSocket;
import java.sql.Connection;
import java.time.Instant;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import net.pelnono.pos.rksv.common.constants.entities.RKSVMachineCodeType;
import net.pelnono.pos.rksv.common.constants.entities.RKSVReceiptType;
import net.pelnono.pos.rksv.common.data.RKSVProcessedData;
import net.pelnono.pos.rksv.common.data.RKSVSalesPerTaxrate;
import net.pelnono.pos.rksv.common.utils.EncryptionKeyGenerator;
import net.pelnono.pos.rksv.model.entities.RksvConfiguration;

import org.eclipse.osbp.core.api.persistence.IPersistenceService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RKSVClientTest {

	private static EntityManagerFactory emf;

	@BeforeAll
	static void host() {
		emf = Persistence.createEntityManagerFactory("rksv",
				Map.of("javax.persistence.jdbc.url", "jdbc:h2:mem:client;MODE=LEGACY;DB_CLOSE_DELAY=-1"));
		RKSVClient component = new RKSVClient();
		component.bindPersistenceMethod(new IPersistenceService() {
			public EntityManagerFactory getEntityManagerFactory(String unit) {
				return emf;
			}

			public Connection getPersistenceUnitConnection(String unit) {
				return null;
			}
		});
		component.bindDSLMetadataService((languageTag, key) -> key);
	}

	@AfterAll
	static void close() {
		emf.close();
	}

	static void storeConfiguration(String name, int port) {
		RksvConfiguration configuration = new RksvConfiguration();
		configuration.setName(name);
		configuration.setWebserviceHost("localhost");
		configuration.setWebservicePort(port);
		configuration.setEncryptionKey(EncryptionKeyGenerator.generateRandomTurnoverEncryptionKey());
		configuration.setSmartcardName("");
		configuration.setSmartcardPIN("123456");
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		em.persist(configuration);
		em.getTransaction().commit();
		em.close();
	}

	static RKSVProcessedData receipt(RKSVReceiptType type, String register, String config, String number, double amount, Instant time) throws Exception {
		return RKSVClient.processReceipt(type, register, "001", config, new RKSVSalesPerTaxrate(amount, 0, 0, 0, 0), number,
				"id-" + number, time, RKSVMachineCodeType.QR);
	}

	/** Without a start receipt the client asks for one; with the service unreachable nothing is stored. */
	@Test
	void startReceiptRequiredAndServiceUnreachable() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		storeConfiguration("offline", closedPort);

		RKSVProcessedData required = receipt(RKSVReceiptType.RKSV_StandardReceipt, "REG-OFF", "offline", "1", 10, Instant.now());
		assertEquals(RKSVReceiptType.RKSV_StartReceipt, required.getRequiredReceipt());

		assertNull(receipt(RKSVReceiptType.RKSV_StartReceipt, "REG-OFF", "offline", "1", 0, Instant.now()));
		EntityManager em = emf.createEntityManager();
		assertEquals(0L, em.createQuery("SELECT COUNT(e) FROM RksvProto e WHERE e.cashRegisterId = 'REG-OFF'").getSingleResult());
		assertEquals(0L, em.createQuery("SELECT COUNT(e) FROM RksvTurnovers e WHERE e.cashRegisterId = 'REG-OFF'").getSingleResult());
		em.close();
	}
}
