/*
 * Runs RKSVClient end to end against the peripherals service, started as a separate JVM with the
 * smartcard agent, with persistence on an in-memory H2 database. start() launches the service on a
 * free port, waits until it accepts connections, builds the "rksv" unit, binds the persistence and
 * metadata services on a component and stores the "online" configuration; stop() ends the process
 * and closes the factory. All cases share that service, its card and the database. Each case
 * therefore uses its own register id to keep chains and counters apart, and the PIN case sets back
 * the PIN it changes.
 */
package net.pelnono.pos.rksv.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import net.pelnono.pos.rksv.common.constants.entities.RKSVMachineCodeType;
import net.pelnono.pos.rksv.common.constants.entities.RKSVReceiptType;
import net.pelnono.pos.rksv.common.data.RKSVProcessedData;
import net.pelnono.pos.rksv.common.data.RKSVSalesPerTaxrate;
import net.pelnono.pos.rksv.common.exceptions.RKSVClientException;
import net.pelnono.pos.rksv.common.utils.EncryptionKeyGenerator;
import net.pelnono.pos.rksv.model.entities.RksvConfiguration;

import org.eclipse.osbp.core.api.persistence.IPersistenceService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RKSVClient against the peripherals service's /rksv with the stand-in card, on an H2 database. */
class RKSVClientTest {

	/**
	 * One service process for the whole class, started in start() and ended in stop().
	 */
	private static Process service;
	private static int port;
	/**
	 * Shared by every case, including the two threads of registersInParallel.
	 */
	private static EntityManagerFactory emf;

	/**
	 * The peripherals service as its users start it, with the stand-in card, on a free port; and the
	 * host's part: persistence unit "rksv" on H2 and the bound component.
	 */
	@BeforeAll
	static void start(@TempDir Path serviceDir) throws Exception {
		port = freePort();
		// Same Java home as the tests, with the agent and jar paths taken from the smartcard.agent
		// and peripherals.jar system properties. The working directory is the temporary dir, and
		// stdout and stderr both go to service.log there.
		service = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-javaagent:" + System.getProperty("smartcard.agent"), "-jar", System.getProperty("peripherals.jar"),
				"--server.port=" + port).directory(serviceDir.toFile()).redirectErrorStream(true)
				.redirectOutput(serviceDir.resolve("service.log").toFile()).start();
		// start continues only once the service accepts TCP connections; otherwise it fails.
		awaitPort(port);

		// Overrides the unit's JDBC URL. DB_CLOSE_DELAY=-1 keeps the in-memory database alive
		// after the last connection closes, which happens each time a case closes its
		// EntityManager.
		emf = Persistence.createEntityManagerFactory("rksv",
				Map.of("javax.persistence.jdbc.url", "jdbc:h2:mem:client;MODE=LEGACY;DB_CLOSE_DELAY=-1"));
		// Bound on a new component; after this the cases call only RKSVClient's static methods.
		// The persistence service returns this factory for any unit name and no raw connection.
		RKSVClient component = new RKSVClient();
		component.bindPersistenceMethod(new IPersistenceService() {
			public EntityManagerFactory getEntityManagerFactory(String unit) {
				return emf;
			}

			public Connection getPersistenceUnitConnection(String unit) {
				return null;
			}
		});
		// The metadata service returns the key itself for any language tag.
		component.bindDSLMetadataService((languageTag, key) -> key);
		// The "online" configuration points at the running service with PIN "123456" and an empty
		// card name.
		storeConfiguration("online", port);
	}

	@AfterAll
	static void stop() throws Exception {
		service.destroy();
		// destroy() asks the process to end; if it has not ended within 20 seconds, it is killed.
		if (!service.waitFor(20, TimeUnit.SECONDS)) {
			service.destroyForcibly();
		}
		emf.close();
	}

	static int freePort() throws IOException {
		// Port 0 lets the OS choose; the socket closes on return, so nothing listens there. The
		// offline configuration relies on this to get an unreachable port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void awaitPort(int port) throws InterruptedException {
		// Up to 600 attempts 100 ms apart, about 60 seconds in all; the first successful connect
		// returns at once.
		for (int i = 0; i < 600; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				// Fails at once if the process has exited, instead of waiting out the remaining
				// attempts.
				assertTrue(service.isAlive(), "peripherals service ended");
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("peripherals service not started on port " + port);
	}

	/**
	 * The overloads fill in PIN "123456" and an empty card name.
	 */
	static void storeConfiguration(String name, int port) {
		storeConfiguration(name, port, "123456");
	}

	static void storeConfiguration(String name, int port, String pin) {
		storeConfiguration(name, port, pin, "");
	}

	static void storeConfiguration(String name, int port, String pin, String card) {
		RksvConfiguration configuration = new RksvConfiguration();
		configuration.setName(name);
		configuration.setWebserviceHost("localhost");
		configuration.setWebservicePort(port);
		// Each stored configuration gets its own random turnover key.
		configuration.setEncryptionKey(EncryptionKeyGenerator.generateRandomTurnoverEncryptionKey());
		configuration.setSmartcardName(card);
		configuration.setSmartcardPIN(pin);
		EntityManager em = emf.createEntityManager();
		// Committed in its own transaction, so the client's lookups by name see the row.
		em.getTransaction().begin();
		em.persist(configuration);
		em.getTransaction().commit();
		em.close();
	}

	/**
	 * The whole amount goes into the first tax-rate field, the receipt id is "id-" plus the
	 * number, "001" is passed through, and the code type is always QR.
	 */
	static RKSVProcessedData receipt(RKSVReceiptType type, String register, String config, String number, double amount, Instant time) throws Exception {
		return RKSVClient.processReceipt(type, register, "001", config, new RKSVSalesPerTaxrate(amount, 0, 0, 0, 0), number,
				"id-" + number, time, RKSVMachineCodeType.QR);
	}

	/** Without a start receipt the client asks for one; with the service unreachable nothing is stored. */
	@Test
	void startReceiptRequiredAndServiceUnreachable() throws Exception {
		// Nothing listens on a freshly freed port, so every call through "offline" fails to
		// connect.
		storeConfiguration("offline", freePort());

		// No start receipt exists for REG-OFF, so the client answers with a request for one
		// instead of processing the standard receipt.
		RKSVProcessedData required = receipt(RKSVReceiptType.RKSV_StandardReceipt, "REG-OFF", "offline", "1", 10, Instant.now());
		assertEquals(RKSVReceiptType.RKSV_StartReceipt, required.getRequiredReceipt());

		// The start receipt cannot reach the service either: the result is null, and no protocol
		// or turnover rows are written for the register.
		assertNull(receipt(RKSVReceiptType.RKSV_StartReceipt, "REG-OFF", "offline", "1", 0, Instant.now()));
		EntityManager em = emf.createEntityManager();
		assertEquals(0L, em.createQuery("SELECT COUNT(e) FROM RksvProto e WHERE e.cashRegisterId = 'REG-OFF'").getSingleResult());
		assertEquals(0L, em.createQuery("SELECT COUNT(e) FROM RksvTurnovers e WHERE e.cashRegisterId = 'REG-OFF'").getSingleResult());
		em.close();
	}

	/**
	 * Start, standard and storno receipts move the counter; a retry returns the stored result; a new month
	 * asks for the monthly receipt, a card that works again after failing for the collective receipt;
	 * the DEP export's signed codes verify against the card's certificate.
	 */
	@Test
	void receiptSequenceAndExport(@TempDir Path dir) throws Exception {
		// the service takes receipts of the last 90 days: the previous month and this one
		ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS);
		// Midnight of the current month's first day in the system zone; january lies 10 days
		// before it, in the previous month.
		ZonedDateTime firstOfMonth = now.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
		Instant january = firstOfMonth.minusDays(10).toInstant();
		// february is ten minutes ago unless that falls in the previous month. At five past
		// midnight on the first day, for example, it becomes that midnight, so it always lies in
		// the current month and after january.
		Instant february = (now.minusMinutes(10).isBefore(firstOfMonth) ? firstOfMonth : now.minusMinutes(10)).toInstant();
		String reg = "REG-ON";

		RKSVProcessedData start = receipt(RKSVReceiptType.RKSV_StartReceipt, reg, "online", "1", 0, january);
		assertNull(start.getRequiredReceipt());
		assertTrue(start.isSmartcardAccessible());
		// The counter is in cents: 10.00 gives 1000.
		assertEquals(1000, receipt(RKSVReceiptType.RKSV_StandardReceipt, reg, "online", "2", 10, january.plusSeconds(60)).getNewTurnoverCounter());
		RKSVProcessedData storno = receipt(RKSVReceiptType.RKSV_CancellationReceipt, reg, "online", "3", -4, january.plusSeconds(120));
		// -4.00 takes off 400: 1000 - 400 = 600.
		assertEquals(600, storno.getNewTurnoverCounter());
		// Receipt number 3 again, a minute later: the stored storno comes back unchanged, and the
		// counter is not reduced a second time.
		RKSVProcessedData retry = receipt(RKSVReceiptType.RKSV_CancellationReceipt, reg, "online", "3", -4, january.plusSeconds(180));
		assertEquals(storno.getSignedDataForProtocol(), retry.getSignedDataForProtocol());
		assertEquals(600, retry.getNewTurnoverCounter());

		// The first receipt in a new month is not processed; the client asks for a monthly
		// receipt, which is then made under the same number 4.
		assertEquals(RKSVReceiptType.RKSV_MonthlyReceipt, receipt(RKSVReceiptType.RKSV_StandardReceipt, reg, "online", "4", 5, february).getRequiredReceipt());
		assertNull(receipt(RKSVReceiptType.RKSV_MonthlyReceipt, reg, "online", "4", 0, february).getRequiredReceipt());
		// 600 + 500 = 1100.
		assertEquals(1100, receipt(RKSVReceiptType.RKSV_StandardReceipt, reg, "online", "5", 5, february.plusSeconds(60)).getNewTurnoverCounter());

		// Marks the card as failed for this register, so receipt 6 is made without it.
		RKSVClient.setSmartcardDamageState(reg, "online", true);
		assertFalse(receipt(RKSVReceiptType.RKSV_StandardReceipt, reg, "online", "6", 1, february.plusSeconds(120)).isSmartcardAccessible());
		RKSVClient.setSmartcardDamageState(reg, "online", false);
		// Once the card is cleared, the next receipt is answered with a request for a collective
		// receipt starting at 6, which is then made under number 7.
		RKSVProcessedData collective = receipt(RKSVReceiptType.RKSV_StandardReceipt, reg, "online", "7", 1, february.plusSeconds(180));
		assertEquals(RKSVReceiptType.RKSV_CollectiveReceipt, collective.getRequiredReceipt());
		assertEquals("6", collective.getFirstUnsignedReceipt());
		assertTrue(receipt(RKSVReceiptType.RKSV_CollectiveReceipt, reg, "online", "7", 0, february.plusSeconds(240)).isSmartcardAccessible());
		// 1100 + 100 for receipt 6 + 0 for the collective + 100 = 1300.
		assertEquals(1300, receipt(RKSVReceiptType.RKSV_StandardReceipt, reg, "online", "8", 1, february.plusSeconds(300)).getNewTurnoverCounter());

		EntityManager em = emf.createEntityManager();
		assertEquals(1300L, em.createQuery("SELECT e.turnoverCounter FROM RksvTurnovers e WHERE e.cashRegisterId = :r").setParameter("r", reg).getSingleResult());
		// Eight rows, one for each number from 1 to 8: the retry of 3 and the refused receipts 4
		// and 7 add none.
		assertEquals(8L, em.createQuery("SELECT COUNT(e) FROM RksvProto e WHERE e.cashRegisterId = :r").setParameter("r", reg).getSingleResult());
		em.close();

		Path file = dir.resolve("dep.json");
		RKSVClient.exportAllData(reg, file.toString());
		JSONArray codes = new JSONObject(Files.readString(file)).getJSONArray("Belege-Gruppe").getJSONObject(0).getJSONArray("Belege-kompakt");
		assertEquals(8, codes.length());
		// The card's certificate as the client fetches it through the service for this
		// configuration.
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(RKSVClient.getCertificate(reg, "online")));
		int verified = 0;
		for (int i = 0; i < codes.length(); i++) {
			String[] jws = codes.getString(i).split("\\.");
			byte[] signature = Base64.getUrlDecoder().decode(jws[2]);
			// An ES256 signature in JWS form is r and s concatenated, 64 bytes; receipt 6 carries
			// the fixed failure text instead.
			if (signature.length != 64) {
				continue; // the receipt signed while the card had failed
			}
			// The P1363 variant accepts that 64-byte form directly, with no DER wrapping.
			Signature es256 = Signature.getInstance("SHA256withECDSAinP1363Format");
			es256.initVerify(certificate.getPublicKey());
			// The signing input is the first two Base64url parts joined by a dot, as ASCII.
			es256.update((jws[0] + "." + jws[1]).getBytes(StandardCharsets.US_ASCII));
			assertTrue(es256.verify(signature), codes.getString(i));
			verified++;
		}
		// Seven of the eight codes verify: all except receipt 6.
		assertEquals(7, verified);
		// The range from january to february includes the start receipt, whose code must come
		// first here, as it does in the file export.
		byte[] exported = RKSVClient.exportData(reg, january, february, 1, null);
		assertArrayEquals(codes.getString(0).getBytes(StandardCharsets.UTF_8),
				new JSONObject(new String(exported, StandardCharsets.UTF_8)).getJSONArray("Belege-Gruppe").getJSONObject(0)
						.getJSONArray("Belege-kompakt").getString(0).getBytes(StandardCharsets.UTF_8));
	}

	/** Two registers process receipts at the same time: each keeps its own chain and counter. */
	@Test
	void registersInParallel() throws Exception {
		// One thread per register; both use the "online" configuration and so the same card.
		ExecutorService registers = Executors.newFixedThreadPool(2);
		List<Future<Long>> counters = new ArrayList<>();
		for (String reg : List.of("REG-A", "REG-B")) {
			counters.add(registers.submit(() -> {
				receipt(RKSVReceiptType.RKSV_StartReceipt, reg, "online", "1", 0, Instant.now());
				// Receipts 2 to 10 each add 1.00; nine receipts give 900 cents for each register,
				// however the threads interleave.
				for (int i = 2; i < 10; i++) {
					receipt(RKSVReceiptType.RKSV_StandardReceipt, reg, "online", String.valueOf(i), 1, Instant.now());
				}
				return receipt(RKSVReceiptType.RKSV_StandardReceipt, reg, "online", "10", 1, Instant.now()).getNewTurnoverCounter();
			}));
		}
		for (Future<Long> counter : counters) {
			assertEquals(900L, counter.get());
		}
		registers.shutdown();
	}

	/** The service's error answer (the card refuses a wrong PIN) gives no result and stores nothing. */
	@Test
	void refusedSignature() throws Exception {
		// The card refuses "000000"; the service's error reaches the caller as
		// RKSVClientException, and no protocol row is written.
		storeConfiguration("wrongPIN", port, "000000");
		assertThrows(RKSVClientException.class, () -> receipt(RKSVReceiptType.RKSV_StartReceipt, "REG-PIN", "wrongPIN", "1", 0, Instant.now()));
		EntityManager em = emf.createEntityManager();
		assertEquals(0L, em.createQuery("SELECT COUNT(e) FROM RksvProto e WHERE e.cashRegisterId = 'REG-PIN'").getSingleResult());
		em.close();
	}

	/** A configuration name that does not exist gives no result, also when the register asks again with it. */
	@Test
	void unknownConfiguration() throws Exception {
		assertEquals("online", RKSVClient.getConfiguration("REG-X", "online").getName());
		// Repeated, so that the answer after a first failed lookup is checked too.
		assertNull(receipt(RKSVReceiptType.RKSV_StandardReceipt, "REG-X", "nosuch", "1", 10, Instant.now()));
		assertNull(receipt(RKSVReceiptType.RKSV_StandardReceipt, "REG-X", "nosuch", "1", 10, Instant.now()));
		// Passes as long as the call returns without throwing for a name with no configuration.
		RKSVClient.setSmartcardDamageState("REG-Y", "nosuch", true);
	}

	/** getCertificate asks the service for the configured card's certificate: of a reader that does not exist there is none. */
	@Test
	void certificateOfConfiguredCard() throws Exception {
		// A configuration naming a reader the service does not have; the certificate request
		// throws RKSVClientException instead of returning anything.
		storeConfiguration("otherReader", port, "123456", "no such reader");
		assertThrows(RKSVClientException.class, () -> RKSVClient.getCertificate("REG-CERT", "otherReader"));
	}

	/** changePIN through the service: a wrong old PIN is refused, the right one changes it. */
	@Test
	void changePIN() throws Exception {
		// false for a wrong old PIN and true on success; the last call sets back "123456", the PIN
		// of the "online" configuration the other cases use.
		assertFalse(RKSVClient.changePIN("REG-CHG", "online", "000000", "654321", ""));
		assertTrue(RKSVClient.changePIN("REG-CHG", "online", "123456", "654321", ""));
		assertTrue(RKSVClient.changePIN("REG-CHG", "online", "654321", "123456", ""));
	}
}
