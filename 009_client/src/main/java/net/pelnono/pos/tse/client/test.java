/*
 * Command-line harness that drives a TSEClientCryptovision at a fixed address and port. main
 * prepares the device for logging, logs one sales receipt and then exports data. The other
 * routines repeat the logging 100 times, export before and after deleting, or print status
 * counters.
 */
package net.pelnono.pos.tse.client;

import java.io.FileOutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

import net.pelnono.pos.tse.common.dtos.TSETransactionType;
import net.pelnono.pos.tse.common.resultclasses.StartTransactionResult;

public class test {
	
	
	TSEClientCryptovision client;
	/**
	 * Fixed PINs, PUKs and client ID shared by all test routines.
	 */
	static final String adminPin = "12345678";
	static final String timePin = "12345678";
	static final String adminPuk = "1234567890";
	static final String timePuk = "1234567890";
	static final String clientId = "Sample-Client";

	public test(String ip, int port) {
		client = new TSEClientCryptovision(ip, port);
	}

	private void testTransactionLogging() throws Exception {

		// The start result supplies the transaction number that finishSalesReceipt needs, so a
		// transaction must be started before it can be finished.
		StartTransactionResult start = client.startTransactionEnsureTimeSetting(timePin, clientId);

		// The amounts go by position into the tax buckets and include fractional and negative
		// values.
		TSESalesPerTaxrate sales = new TSESalesPerTaxrate(100.0012, 20.02, 0.001, -0.001, -5.00);

		TSEPayments payments = new TSEPayments(85.00, -3.054);
		payments.addForeignCurrencyPayment("CHF", 7, 3);
		payments.addForeignCurrencyPayment("USD", 4400, 0);

		client.finishSalesReceipt(timePin, clientId, start.transactionNumber, TSETransactionType.TSE_TRANSACTION_RECEIPT, sales, payments);
	}
	
	private void testMassLogging() throws Exception {
		System.out.println("Start");
		long start = System.currentTimeMillis();
		// Runs 100 full start and finish cycles; the elapsed time is divided as an integer, so
		// 2500 ms prints 2 seconds.
		for (int i = 0; i < 100; i++) {
			testTransactionLogging();
		}
		long ende = System.currentTimeMillis();
		System.out.println("Ende");
		System.out.println("Dauer: " + ((ende - start) / 1000) + " Sekunden");
	}
	
	private void testExport() throws Exception {
		// The pattern has no time of day, so parsing fills in the clock hour 12 and each date
		// becomes noon in the Paris zone.
		DateTimeFormatter FMT = new DateTimeFormatterBuilder()
				.appendPattern("yyyy-MM-dd")
				.parseDefaulting(ChronoField.CLOCK_HOUR_OF_DAY, 12)
				.toFormatter()
				.withZone(ZoneId.of("Europe/Paris"));

		Instant startTime = FMT.parse("2020-02-17", Instant::from);
		Instant endTime = FMT.parse("2020-02-18", Instant::from);
		// The call with a file path as its last argument writes the export to that file; the other
		// call returns the export bytes, which are written to a tar file below.
		client.exportData("", 0, 0, 0, startTime, endTime, 0, "C:\\Os.Bee-Daten\\Export\\export_202017021152");
		byte[] exportData = client.exportData(clientId, 0, 0, 0, startTime, endTime, 0);
		FileOutputStream outputStream = new FileOutputStream("C:\\Os.Bee-Daten\\Export\\indirect_export.tar");
		outputStream.write(exportData);
		outputStream.close();
	}
	
	private void testDelete() throws Exception {
		// Exports everything before and after exportAndDeleteStoredData, so the two archives can
		// be compared.
		client.exportAllData("C:\\Os.Bee-Daten\\Export\\before_delete.tar");
		client.exportAndDeleteStoredData(adminPin);
		client.exportAllData("C:\\Os.Bee-Daten\\Export\\after_delete.tar");
	}
	
	private void testPrepare() throws Exception {
		client.prepareForLogging(adminPin, timePuk, timePin, timePuk, clientId);
	}

	private void testGetStatus() throws Exception {
		System.out.println(client.getMaxNumberOfClients());
		System.out.println(client.getCurrentNumberOfClients());
		System.out.println(client.getMaxNumberOfTransactions());
		System.out.println(client.getCurrentNumberOfTransactions());
		System.out.println(client.getAvailableLogMemory());
		System.out.println(client.getTotalLogMemory());
		System.out.println(client.getWearIndicator());
		System.out.println(client.getSignatureCounter());
	}
	
	public static void main(String[] args) {
		try {
			// Any exception from any step is printed and ends the run, so later steps do not run
			// after a failure.
			test testProg = new test("10.1.11.140",9100);
			testProg.testPrepare();
			testProg.testTransactionLogging();
			testProg.testExport();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
