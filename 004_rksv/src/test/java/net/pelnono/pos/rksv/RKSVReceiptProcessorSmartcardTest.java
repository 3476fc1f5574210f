/*
 * Drives RKSVReceiptProcessor against the software card that SoftCardProvider.install() registers
 * in the static initializer, which runs before the processor field is created. One case chains
 * start, storno, training and null receipts, passing each result's signed data into the next as
 * the previous value, and checks how each type treats the turnover counter. The other checks that
 * constructing a SmartcardCommunicator leaves only daemon listener threads.
 */
package net.pelnono.pos.rksv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import net.pelnono.pos.rksv.common.constants.entities.RKSVMachineCodeType;
import net.pelnono.pos.rksv.common.constants.entities.RKSVReceiptType;
import net.pelnono.pos.rksv.common.data.RKSVProcessedData;
import net.pelnono.pos.rksv.common.data.RKSVRawData;
import net.pelnono.pos.rksv.common.data.RKSVSalesPerTaxrate;
import net.pelnono.pos.stubs.smartcard.SoftCardProvider;

/** RKSVReceiptProcessor on the software PrimeSign card in the stand-in reader. */
class RKSVReceiptProcessorSmartcardTest {

	static {
		SoftCardProvider.install();
	}

	private static final String KEY = Base64.getEncoder().encodeToString(new byte[32]);
	/**
	 * The PIN can be overridden with -Dsoftcard.pin; otherwise it is "123456".
	 */
	private static final String PIN = System.getProperty("softcard.pin", "123456");

	private final RKSVReceiptProcessor processor = new RKSVReceiptProcessor();

	/**
	 * Register "KASSE-1" at the current time; normal and reduced1 go into the first two tax-rate
	 * fields, and counter is the counter before the receipt, in cents.
	 */
	private static RKSVRawData raw(String receiptNumber, long counter, String previous, double normal, double reduced1) {
		return new RKSVRawData(new RKSVSalesPerTaxrate(normal, reduced1, 0, 0, 0), "KASSE-1", "1", receiptNumber,
				Instant.now(), counter, KEY, previous);
	}

	@Test
	void stornoTrainingAndNullReceiptsFollowTheirRules() throws Exception {
		// Start receipt with no previous value and zero sales; its signed data opens the chain.
		RKSVProcessedData start = processor.processReceipt(RKSVReceiptType.RKSV_StartReceipt, raw("1", 0, null, 0, 0),
				null, PIN, RKSVMachineCodeType.QR);
		String previous = start.getSignedDataForProtocol();
		RKSVProcessedData storno = processor.processReceipt(RKSVReceiptType.RKSV_CancellationReceipt,
				raw("2", 500, previous, -2, 0), null, PIN, RKSVMachineCodeType.QR);
		// A storno of -2.00 takes off 200 cents: 500 - 200 = 300.
		assertEquals(300, storno.getNewTurnoverCounter());
		// For a storno, field 10, which otherwise holds the encrypted counter, holds a fixed
		// marker.
		assertEquals("U1RP", storno.getMachineReadableCode().split("_")[10]);
		RKSVProcessedData training = processor.processReceipt(RKSVReceiptType.RKSV_TrainingsReceipt,
				raw("3", 300, storno.getSignedDataForProtocol(), 5, 0), null, PIN, RKSVMachineCodeType.QR);
		// A training receipt leaves the counter at 300 despite 5.00 in sales, and field 10 gets
		// its own fixed marker.
		assertEquals(300, training.getNewTurnoverCounter());
		assertEquals("VFJB", training.getMachineReadableCode().split("_")[10]);
		// A null receipt with all amounts zero is accepted, and the same receipt with 1.00 in the
		// first rate yields null; both are chained to the training receipt.
		assertNotNull(processor.processReceipt(RKSVReceiptType.RKSV_NullReceipt,
				raw("4", 300, training.getSignedDataForProtocol(), 0, 0), null, PIN, RKSVMachineCodeType.QR));
		assertNull(processor.processReceipt(RKSVReceiptType.RKSV_NullReceipt,
				raw("5", 300, training.getSignedDataForProtocol(), 1, 0), null, PIN, RKSVMachineCodeType.QR));
	}

	/** The card reader's listener thread does not keep the program from ending. */
	@Test
	void cardListenerDoesNotKeepTheProgramAlive() {
		// Only the constructor's side effects matter. The check finds listener threads by their
		// nested class name and requires each one to be a daemon, because non-daemon threads keep
		// the JVM running.
		new SmartcardCommunicator(SoftCardProvider.READER_NAME);
		assertTrue(Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().endsWith("SmartcardCommunicator$ListeningThread"))
				.allMatch(Thread::isDaemon));
	}
}
