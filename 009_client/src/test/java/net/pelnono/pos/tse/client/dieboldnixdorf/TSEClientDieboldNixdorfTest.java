/*
 * Starts a fresh TSE server on a free port before each test, creates a client for it through
 * TSEClientService and prepares logging. Every test therefore begins with an initialized device
 * that holds one client and no transactions. Tests cover setup and PIN handling, a sales receipt
 * and its QR code, master data and capacities, exports read back as ustar archives, and status
 * reporting through the monitoring service. They also cover failures when the connection is
 * missing or lost. The monitoring binding is shared through TSEClientBase and is cleared after
 * each test.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.pelnono.pos.stubs.dieboldtse.DieboldTseServer;
import net.pelnono.pos.tse.client.ITSEClient;
import net.pelnono.pos.tse.client.TSEClientBase;
import net.pelnono.pos.tse.client.TSEClientService;
import net.pelnono.pos.tse.client.TSEContentsQRCode;
import net.pelnono.pos.tse.client.TSEMasterdata;
import net.pelnono.pos.tse.client.TSEPayments;
import net.pelnono.pos.tse.client.TSESalesPerTaxrate;
import net.pelnono.pos.tse.common.dtos.TSETransactionType;
import net.pelnono.pos.tse.common.exceptions.TSEClientException;
import net.pelnono.pos.tse.common.resultclasses.FinishTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.StartTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.UpdateTransactionResult;

/** Each job group of TSEClientDieboldNixdorf against the Diebold Nixdorf TSE stand-in. */
class TSEClientDieboldNixdorfTest {

	static final String ADMIN_PIN = "1111", ADMIN_PUK = "222222", TIME_PIN = "3333", TIME_PUK = "444444",
			CLIENT = "Kasse-1";

	DieboldTseServer server;
	ITSEClient client;

	@BeforeEach
	void prepare() throws Exception {
		// Port 0 lets the server pick a free port, which getPort reads back.
		server = new DieboldTseServer(0);
		client = TSEClientService.createTSEClient("DIEBOLD_NIXDORF", "localhost", server.getPort());
		client.prepareForLogging(ADMIN_PIN, ADMIN_PUK, TIME_PIN, TIME_PUK, CLIENT);
	}

	@AfterEach
	void stop() throws Exception {
		server.close();
		// Clears the monitoring binding that the status test sets through another TSEClientBase
		// instance, so it does not reach later tests.
		new TSEClientBase().unbindMonitoringService(null);
	}

	@Test
	void prepareForLoggingInitializesOnceAndChecksThePins() throws Exception {
		assertTrue(server.getDevice().isInitialized());
		assertEquals(List.of(CLIENT), server.getDevice().getClients());
		assertTrue(client.getImplementationVersionString().contains("Webservice-Version 1.0.0"));
		// a second till: the device is initialized already, so only the client is registered
		client.prepareForLogging(ADMIN_PIN, ADMIN_PUK, TIME_PIN, TIME_PUK, "Kasse-2");
		// Both tills now count as clients.
		assertEquals(2, client.getCurrentNumberOfClients());
		// A wrong admin PIN makes prepareForLogging fail.
		assertThrows(TSEClientException.class, () -> client.prepareForLogging("9999", ADMIN_PUK, TIME_PIN, TIME_PUK, CLIENT));
		// A wrong PUK is reported as "error" rather than thrown.
		assertEquals("error", client.unblockAdmin("000000", "5555"));
		// The right PUK sets the new admin PIN, and the next call then uses it.
		assertEquals("ok", client.unblockAdmin(ADMIN_PUK, "5555"));
		client.prepareForLogging("5555", ADMIN_PUK, TIME_PIN, TIME_PUK, CLIENT);
	}

	@Test
	void transactionsAndSalesReceipt() throws Exception {
		StartTransactionResult start = client.startTransactionEnsureTimeSetting(TIME_PIN, CLIENT);
		// The server is new, so this is the only open transaction.
		assertEquals(List.of(start.transactionNumber), client.getOpenTransactions(ADMIN_PIN));
		UpdateTransactionResult update = client.updateTransactionEnsureTimeSetting(TIME_PIN, CLIENT,
				start.transactionNumber, "Pos 1".getBytes(), "SonstigerVorgang");
		TSESalesPerTaxrate sales = new TSESalesPerTaxrate(19.0, 7.0, 0, 0, 0);
		TSEPayments payments = new TSEPayments(20.0, 6.0);
		FinishTransactionResult finish = client.finishSalesReceipt(TIME_PIN, CLIENT, start.transactionNumber,
				TSETransactionType.TSE_TRANSACTION_RECEIPT, sales, payments);
		assertTrue(start.signatureCounter < update.signatureCounter && update.signatureCounter < finish.signatureCounter);
		assertEquals(64, finish.signatureValue.length);
		// Finishing closes the transaction, which leaves none open.
		assertEquals(List.of(), client.getOpenTransactions(ADMIN_PIN));
		assertThrows(TSEClientException.class, () -> client.finishTransactionEnsureTimeSetting(TIME_PIN, CLIENT,
				start.transactionNumber, new byte[0], "Kassenbeleg-V1"));

		TSEMasterdata masterdata = client.getTSEMasterdata();
		TSEContentsQRCode contents = new TSEContentsQRCode();
		contents.setClientId(CLIENT);
		contents.setTransactionNumber(start.transactionNumber);
		contents.setTransactionType(TSETransactionType.TSE_TRANSACTION_RECEIPT);
		contents.setSales(sales);
		contents.setPayments(payments);
		contents.setSignatureCounter(finish.signatureCounter);
		contents.setStartTransactionUnixTime(start.logTime);
		contents.setEndTransactionUnixTime(finish.logTime);
		contents.setSignatureAlgorithm(masterdata.getSignatureAlgorithm());
		contents.setTimeFormat(masterdata.getTimeFormat());
		contents.setSignature(Base64.getEncoder().encodeToString(finish.signatureValue));
		contents.setPublicKey(masterdata.getPublicKeyBase64());
		String qr = client.getSalesReceiptQRCode(contents);
		// The QR text starts with the version, the client, the process type and the process data.
		// The process data holds five tax-rate sums with two decimals, then the payments as
		// amount:type, then the transaction number and the signature counter.
		assertTrue(qr.startsWith("V0;Kasse-1;Kassenbeleg-V1;Beleg^19.00_7.00_0.00_0.00_0.00^20.00:Bar_6.00:Unbar;"
				+ start.transactionNumber + ";" + finish.signatureCounter + ";"), qr);
		// The QR text ends with the algorithm, the time format, the signature and the public key,
		// all taken from the master data and the finish result.
		assertTrue(qr.endsWith(";ecdsa-plain-SHA256;unixTime;" + contents.getSignature() + ";" + contents.getPublicKey()));
	}

	@Test
	void masterdataAndCapacities() throws Exception {
		TSEMasterdata masterdata = client.getTSEMasterdata();
		byte[] publicKey = Base64.getDecoder().decode(masterdata.getPublicKeyBase64());
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.getDecoder().decode(masterdata.getCertificateBase64())));
		byte[] certifiedKey = certificate.getPublicKey().getEncoded();
		// The certificate's encoded key ends with the 65 bytes of the master data's public key, so
		// the certificate belongs to this key.
		assertArrayEquals(publicKey, Arrays.copyOfRange(certifiedKey, certifiedKey.length - 65, certifiedKey.length));
		assertEquals(64, masterdata.getSerialNumber().length());
		assertEquals("ecdsa-plain-SHA256", masterdata.getSignatureAlgorithm());
		assertEquals("unixTime", masterdata.getTimeFormat());
		// The expiration date parses as an ISO-8601 instant and lies in the future.
		assertTrue(Instant.parse(client.getCertificateExpirationDate()).isAfter(Instant.now()));
		assertTrue(client.getMaxNumberOfClients() > 1 && client.getMaxNumberOfTransactions() > 1);
		client.startTransactionEnsureTimeSetting(TIME_PIN, CLIENT);
		// The fresh device has just this one open transaction.
		assertEquals(1, client.getCurrentNumberOfTransactions());
	}

	@Test
	void exportsAndDeleteAfterExport(@TempDir Path dir) throws Exception {
		long number = client.startTransactionEnsureTimeSetting(TIME_PIN, CLIENT).transactionNumber;
		client.finishTransactionEnsureTimeSetting(TIME_PIN, CLIENT, number, "x".getBytes(), "SonstigerVorgang");

		Path file = dir.resolve("export.tar");
		// Filtered by this transaction number and by a time window from Instant.MIN to one minute
		// from now.
		client.exportData(CLIENT, number, 0, 0, Instant.MIN, Instant.now().plusSeconds(60), 0, file.toString());
		// Three entries: the certificate and two log messages.
		assertEquals(3, logEntries(Files.readAllBytes(file)).size());
		List<String> all = logEntries(client.exportData(CLIENT, 0, 0, 0, Instant.MIN, Instant.MAX, 0));
		assertEquals(3, all.size(), all.toString());
		// Export-and-delete returns the same entries as the full export.
		assertEquals(all, logEntries(client.exportAndDeleteStoredData(ADMIN_PIN)));
		// Only the certificate is left afterwards.
		assertEquals(1, logEntries(client.exportAllData()).size());

		client.finishTransactionEnsureTimeSetting(TIME_PIN, CLIENT,
				client.startTransactionEnsureTimeSetting(TIME_PIN, CLIENT).transactionNumber, "y".getBytes(), "SonstigerVorgang");
		Path deleted = dir.resolve("deleted.tar");
		// The file form of export-and-delete writes the new transaction's entries to the file and
		// removes them from the device.
		client.exportAndDeleteStoredData(ADMIN_PIN, deleted.toString());
		assertEquals(3, logEntries(Files.readAllBytes(deleted)).size());
		assertEquals(1, logEntries(client.exportAllData()).size());
	}

	@Test
	void statusInformationReachesTheMonitorAndDisable() throws Exception {
		List<String> monitored = new ArrayList<>();
		// The binding is made through a new instance, yet the client sees it, so the binding is
		// shared; each call is recorded as name, status and values.
		new TSEClientBase().bindMonitoringService((application, source, name, status, monitorStatus, values) -> monitored
				.add(name + ": " + status + " " + values));
		String report = client.getStatusInformation(ADMIN_PIN, ADMIN_PUK, TIME_PIN, TIME_PUK);
		assertTrue(report.contains("Registered clients: [Kasse-1]"), report);
		// The status report reaches the monitor in the values of a status-information entry.
		assertTrue(monitored.stream().anyMatch(m -> m.startsWith("TSE-Status-Information: Status Ready [" + report)), monitored.toString());

		// After disabling, starting a transaction fails, and the failure is reported to the
		// monitor under StartTransaction.
		client.disableSecureElement(ADMIN_PIN);
		assertThrows(TSEClientException.class, () -> client.startTransactionEnsureTimeSetting(TIME_PIN, CLIENT));
		assertTrue(monitored.stream().anyMatch(m -> m.startsWith("StartTransaction: ")), monitored.toString());
	}

	/** No device at the address, or one that closes the connection: the request ends with a client error. */
	@Test
	void lostConnectionGivesAClientError() throws Exception {
		int port;
		// Opening and closing a socket on port 0 yields a port where nothing listens.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		ITSEClient offline = new TSEClientDieboldNixdorf("localhost", port);
		// A refused connection surfaces as TSEClientException.
		assertThrows(TSEClientException.class, offline::getCurrentNumberOfClients);

		DieboldTseServer other = new DieboldTseServer(0);
		ITSEClient second = new TSEClientDieboldNixdorf("localhost", other.getPort());
		assertTrue(second.getMaxNumberOfClients() > 1);
		other.close();
		// Once the server is closed, the call must fail within ten seconds rather than hang.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(TSEClientException.class, second::getMaxNumberOfClients));
	}

	/** The names in a ustar archive: the certificate and the log messages. */
	private static List<String> logEntries(byte[] tar) {
		List<String> names = new ArrayList<>();
		// Each entry is a 512-byte header followed by its data, padded to a multiple of 512. The
		// loop stops at a header that starts with a zero byte or when fewer than 512 bytes are
		// left.
		for (int pos = 0; pos + 512 <= tar.length && tar[pos] != 0;) {
			// Bytes 0 to 99 hold the name, padded with NULs that are stripped here.
			names.add(new String(tar, pos, 100, StandardCharsets.US_ASCII).replace("\0", ""));
			// The 11 bytes from offset 124 hold the size in octal.
			long size = Long.parseLong(new String(tar, pos + 124, 11, StandardCharsets.US_ASCII).trim(), 8);
			// Example: a size of 700 rounds up to 1024, so the next header starts 1536 bytes
			// further on.
			pos += 512 + (int) ((size + 511) / 512 * 512);
		}
		// Every archive read here must contain the certificate.
		assertTrue(names.stream().anyMatch(name -> name.endsWith("_X509.cer")), names.toString());
		return names;
	}

}
