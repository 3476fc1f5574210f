/*
 * Starts the peripherals service once on a free port, creates a client for it through
 * TSEClientService and prepares logging once. Each test then runs one group of client jobs against
 * that device: version and PIN checks, a sales receipt and its QR code, exports with deletion, and
 * status. The service and the client are static and shared, so tests see each other's transactions
 * and must not depend on which one runs first.
 */
package net.pelnono.pos.tse.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import net.pelnono.pos.tse.common.dtos.TSETransactionType;
import net.pelnono.pos.tse.common.exceptions.TSEClientException;
import net.pelnono.pos.tse.common.resultclasses.FinishTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.StartTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.UpdateTransactionResult;

/** Each job group of TSEClientCryptovision against the peripherals service's /tse on the SE-API stand-in. */
class TSEClientCryptovisionTest {

	/**
	 * The PINs and PUKs given to prepareForLogging; later calls must present the same values.
	 */
	static final String ADMIN_PIN = "12345678", ADMIN_PUK = "1234567890", TIME_PIN = "87654321",
			TIME_PUK = "0987654321", CLIENT = "Kasse-1";

	static ConfigurableApplicationContext service;
	static ITSEClient client;

	@BeforeAll
	static void start() throws Exception {
		// the peripherals service (003), from its classes (see the surefire configuration)
		service = new SpringApplicationBuilder(Class.forName("net.pelnono.pos.peripherals.PosPeripheralsApplication"))
				.headless(true)
				.properties("server.port=0", "logging.path=target/logs").run();
		// Reads back the port the running web server actually bound.
		int port = ((WebServerApplicationContext) service).getWebServer().getPort();
		client = TSEClientService.createTSEClient("CRYPTOVISION", "localhost", port);
		client.prepareForLogging(ADMIN_PIN, ADMIN_PUK, TIME_PIN, TIME_PUK, CLIENT);
	}

	@AfterAll
	static void stop() {
		service.close();
	}

	@Test
	void versionAndWrongPin() throws Exception {
		assertTrue(client.getImplementationVersionString().length() > 0);
		// Only the one client prepared in start is registered.
		assertEquals(1, client.getCurrentNumberOfClients());
		// A wrong admin PIN makes prepareForLogging fail.
		assertThrows(TSEClientException.class, () -> client.prepareForLogging("00000000", ADMIN_PUK, TIME_PIN, TIME_PUK, "Kasse-2"));
		// Unblocking with the PUK and setting the admin PIN back to the same value returns "ok"
		// after the failed attempt.
		assertEquals("ok", client.unblockAdmin(ADMIN_PUK, ADMIN_PIN));
	}

	@Test
	void transactionsAndSalesReceipt() throws Exception {
		StartTransactionResult start = client.startTransactionEnsureTimeSetting(TIME_PIN, CLIENT);
		// Uses contains rather than equality, since other tests may leave transactions open on the
		// shared device.
		assertTrue(client.getOpenTransactions(ADMIN_PIN).contains(start.transactionNumber));
		UpdateTransactionResult update = client.updateTransactionEnsureTimeSetting(TIME_PIN, CLIENT,
				start.transactionNumber, "Pos 1".getBytes(), "SonstigerVorgang");
		TSESalesPerTaxrate sales = new TSESalesPerTaxrate(19.0, 7.0, 0, 0, 0);
		TSEPayments payments = new TSEPayments(20.0, 6.0);
		FinishTransactionResult finish = client.finishSalesReceipt(TIME_PIN, CLIENT, start.transactionNumber,
				TSETransactionType.TSE_TRANSACTION_RECEIPT, sales, payments);
		// Start, update and finish each sign, so the signature counter rises strictly across them.
		assertTrue(start.signatureCounter < update.signatureCounter && update.signatureCounter < finish.signatureCounter);
		assertEquals(64, finish.signatureValue.length);
		assertTrue(!client.getOpenTransactions(ADMIN_PIN).contains(start.transactionNumber));
		// A finished transaction cannot be finished again.
		assertThrows(TSEClientException.class, () -> client.finishTransactionEnsureTimeSetting(TIME_PIN, CLIENT,
				start.transactionNumber, new byte[0], "Kassenbeleg-V1"));

		TSEMasterdata masterdata = client.getTSEMasterdata();
		assertEquals(64, masterdata.getSerialNumber().length());
		assertTrue(Base64.getDecoder().decode(masterdata.getCertificateBase64()).length > 0);
		assertEquals(65, Base64.getDecoder().decode(masterdata.getPublicKeyBase64()).length);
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
		// The process data in the QR text lists the five tax-rate sums with two decimals, joined
		// by "_". Then comes each payment as amount:type, also joined by "_". The transaction
		// number and the signature counter follow.
		assertTrue(qr.contains(";Beleg^19.00_7.00_0.00_0.00_0.00^20.00:Bar_6.00:Unbar;" + start.transactionNumber + ";" + finish.signatureCounter + ";"), qr);
		// The QR text ends with the signature and the public key, both in Base64.
		assertTrue(qr.endsWith(";" + contents.getSignature() + ";" + contents.getPublicKey()), qr);
	}

	@Test
	void exportsAndDeleteAfterExport(@TempDir Path dir) throws Exception {
		long number = client.startTransactionEnsureTimeSetting(TIME_PIN, CLIENT).transactionNumber;
		client.finishTransactionEnsureTimeSetting(TIME_PIN, CLIENT, number, "x".getBytes(), "SonstigerVorgang");
		Path file = dir.resolve("export.tar");
		// Exports in both forms: written to a file path, and returned as bytes.
		client.exportData(CLIENT, 0, 0, 0, null, null, 0, file.toString());
		byte[] all = client.exportData(CLIENT, 0, 0, 0, null, null, 0);
		assertTrue(Files.size(file) > 1024 && all.length > 1024);
		// The archive holds the new transaction's finish log under a name built from the
		// transaction number and the client.
		assertTrue(new String(all).contains("_Log-Tra_No-" + number + "_Finish_Client-Kasse-1.log"));
		// Export-and-delete returns the archive and leaves no transaction logs on the device.
		assertTrue(client.exportAndDeleteStoredData(ADMIN_PIN).length > 1024);
		assertTrue(!new String(client.exportAllData()).contains("_Log-Tra_No-"));
	}

	@Test
	void statusInformation() throws Exception {
		// The report contains the client count and the status of both PINs.
		String report = client.getStatusInformation(ADMIN_PIN, ADMIN_PUK, TIME_PIN, TIME_PUK);
		assertTrue(report.contains("Current number of clients: "), report);
		assertTrue(report.contains("Admin-PIN-Status: ok") && report.contains("Time-Admin-PIN-Status: ok"), report);
	}
}
