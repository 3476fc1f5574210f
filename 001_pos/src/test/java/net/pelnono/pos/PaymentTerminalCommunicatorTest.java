/*
 * Runs each ZVT job of PaymentTerminalCommunicator against a ZvtTerminal server on localhost and
 * checks the event that ends the job and the transaction data it leaves. Host takes the place of
 * the state machine. The communicator schedules its events on Host, which queues their ids and
 * acknowledges those that need it, and the test thread reads them with next or end. One terminal
 * serves all tests, so receipt numbers and turnovers carry from test to test. Each test gets a
 * fresh communicator and Host, and tests that need another peer close the channel and open a new
 * one.
 */
package net.pelnono.pos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.osbp.ui.api.message.MessageEvent;
import org.eclipse.osbp.ui.api.metadata.IDSLMetadataService;
import org.eclipse.osbp.ui.api.pos.CardTurnover;
import org.eclipse.osbp.ui.api.pos.IPOSService.ReceiptType;
import org.eclipse.osbp.ui.api.pos.IZVTTransactionData.CardType;
import org.eclipse.osbp.ui.api.pos.IZVTTransactionData.PaymentTerminalAuthorizationMethod;
import org.eclipse.osbp.ui.api.pos.IZVTTransactionData.PaymentTerminalTransactionType;
import org.eclipse.osbp.ui.api.pos.IZVTTransactionData.PaymentType;
import org.eclipse.osbp.ui.api.pos.PaymentTerminalReceiptLine;
import org.eclipse.osbp.ui.api.statemachine.IStateMachine;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.pelnono.pos.stubs.zvt.ZvtTerminal;
import net.pelnono.pos.zvt.ZVTTransactionData;

/** The ZVT jobs through PaymentTerminalCommunicator against the terminal stand-in. */
class PaymentTerminalCommunicatorTest {

	/**
	 * Event ids as Host receives them; APPROVED and FAILURE are in ENDS and end a job, while
	 * SUCCESS and STATUS_INFO come before the end.
	 */
	private static final String APPROVED = "onPaymentTerminalApproved";
	private static final String FAILURE = "onPaymentTerminalFailure";
	private static final String SUCCESS = "onPaymentTerminalSuccess";
	private static final String STATUS_INFO = "onPaymentTerminalStatusInfoMessage";

	/**
	 * Static, so all tests share one terminal and its counters; this is why the end-of-day test
	 * first closes the day.
	 */
	private static ZvtTerminal terminal;
	private PaymentTerminalCommunicator ptc;
	private Host host;

	@BeforeAll
	static void startTerminal() throws IOException {
		// The tests never fix a port; they read the terminal's port back through getPort. The
		// abort test builds its terminal with 20000 in place of 100.
		terminal = new ZvtTerminal(0, 100);
	}

	@AfterAll
	static void stopTerminal() throws IOException {
		terminal.close();
	}

	@BeforeEach
	void open() throws InterruptedException {
		// Every test waits for onPaymentTerminalOpen first, so the events that a job's end()
		// collects come after the open.
		open(terminal.getPort());
		assertEquals("onPaymentTerminalOpen", host.next());
	}

	/**
	 * Host needs the communicator so it can acknowledge events, and the communicator needs Host as
	 * its state machine before openZVTChannel, which schedules the open event on it. The result is
	 * asserted true even for the free port of the unreachable-port test.
	 */
	private void open(int port) {
		ptc = new PaymentTerminalCommunicator();
		host = new Host(ptc);
		ptc.setStatemachine(host);
		assertTrue(ptc.openZVTChannel("localhost", port));
	}

	@AfterEach
	void close() {
		// Closes the channel to whichever peer the test opened last, including the replacements.
		ptc.closeZVTChannel();
	}

	private ZVTTransactionData data() {
		return (ZVTTransactionData) ptc.getZvtTransactionData();
	}

	@Test
	void registration() throws InterruptedException {
		// Registration only has to end with APPROVED.
		ptc.zvtRegistration("123456", "10000110");
		assertEquals(APPROVED, host.end());
	}

	@Test
	void paymentIsApprovedWithTheDataOfTheTerminal() throws InterruptedException {
		ptc.zvtAuthorization(12.34, "01000000", null);
		assertEquals(APPROVED, host.end());
		// the readiness status is no success; the status information is
		assertEquals(1, host.seen.stream().filter(SUCCESS::equals).count(), host.seen.toString());
		// end() has returned, so the data shows the finished payment: the amount 12.34 back, the
		// transaction, payment and authorization types, the terminal id, PAN, card name and a
		// four-character receipt number.
		ZVTTransactionData data = data();
		assertEquals(12.34, data.getAmount());
		assertEquals(PaymentTerminalTransactionType.AUTHORIZATION, data.getTransactionType());
		assertEquals(PaymentType.PIN, data.getPaymentType());
		assertEquals(PaymentTerminalAuthorizationMethod.ONLINE_PIN, data.getAuthorizationMethod());
		assertEquals("52500001", data.getTerminalId());
		assertEquals("672000EEEEEE1234", data.getPan_efid());
		assertEquals("girocard", data.getCardName());
		assertEquals(4, data.getReceipt().length());
		// Receipt lines keep their receipt type, so the amount line is looked for on the customer
		// copy only.
		assertTrue(data.getReceiptLines().stream().anyMatch(l -> l.getText().equals("AMOUNT EUR 12.34")
				&& l.getReceiptType() == ReceiptType.CUSTOMER));
	}

	@Test
	void refund() throws InterruptedException {
		// A negative amount is sent as a refund: -2.5 ends with amount 2.5 and type REFUND.
		ptc.zvtAuthorization(-2.5, "01000000", null);
		assertEquals(APPROVED, host.end());
		assertEquals(2.5, data().getAmount());
		assertEquals(PaymentTerminalTransactionType.REFUND, data().getTransactionType());
	}

	@Test
	void reversalOfAPaymentByItsReceiptNumberOnlyOnce() throws InterruptedException {
		ptc.zvtAuthorization(3.0, "01000000", null);
		assertEquals(APPROVED, host.end());
		String receipt = data().getReceipt();
		String trace = data().getTraceNumber();
		// The reversal names the payment by its receipt number, with an empty first argument. It
		// must report the payment's trace as its original trace number and the payment's 3.0 as
		// its amount.
		ptc.zvtReversal("", receipt);
		assertEquals(APPROVED, host.end());
		assertEquals(PaymentTerminalTransactionType.REVERSAL, data().getTransactionType());
		assertEquals(trace, data().getOriginalTraceNumber());
		assertEquals(3.0, data().getAmount());
		// A second reversal of the same receipt ends with FAILURE.
		ptc.zvtReversal("", receipt);
		assertEquals(FAILURE, host.end());
	}

	@Test
	void endOfDayReportsTheTurnoversSinceTheLastOne() throws InterruptedException {
		// Closes the day first, so only the two payments below count toward the next end of day,
		// whatever earlier tests paid.
		ptc.zvtEndOfDay();
		assertEquals(APPROVED, host.end());
		ptc.zvtAuthorization(12.34, "01000000", null);
		assertEquals(APPROVED, host.end());
		// The receipt numbers of the two payments follow each other, so the report runs from first
		// to first + 1. The total is 12.34 + 1.0 = 13.34, compared with a tolerance of 0.001
		// because double sums need not be exact.
		int first = Integer.parseInt(data().getReceipt());
		ptc.zvtAuthorization(1.0, "01000000", null);
		assertEquals(APPROVED, host.end());
		ptc.zvtEndOfDay();
		assertEquals(APPROVED, host.end());
		ZVTTransactionData data = data();
		assertEquals(first, data.getStartReceiptNumber());
		assertEquals(first + 1, data.getEndReceiptNumber());
		assertEquals(13.34, data.getAmount(), 0.001);
		List<CardTurnover> turnovers = data.getTurnovers();
		// There is one turnover per CardType value. Both payments fall on EC_CARD at index 0, with
		// count 2 and sum 13.34, while the entry at index 4 stays at count 0.
		assertEquals(CardType.values().length, turnovers.size());
		assertEquals(CardType.EC_CARD, turnovers.get(0).getCardType());
		assertEquals(2, turnovers.get(0).getCount());
		assertEquals(13.34, turnovers.get(0).getSum(), 0.001);
		assertEquals(0, turnovers.get(4).getCount());
		assertEquals(ReceiptType.END_OF_DAY, data.getReceiptLines().get(0).getReceiptType());
	}

	@Test
	void readCard() throws InterruptedException {
		// Reading a card gives the same PAN as the payment and an expiry of "2812".
		ptc.zvtReadCard();
		assertEquals(APPROVED, host.end());
		assertEquals("672000EEEEEE1234", data().getPan_efid());
		assertEquals("2812", data().getExpiry());
		assertEquals(5, data().getCardType());
	}

	@Test
	void repeatReceiptOfTheRequestedTypeOrNumber() throws InterruptedException {
		ptc.zvtAuthorization(4.56, "01000000", null);
		assertEquals(APPROVED, host.end());
		String receipt = data().getReceipt();
		for (ReceiptType type : new ReceiptType[] { ReceiptType.CUSTOMER, ReceiptType.SELLER }) {
			// With receipt number 0 the repeated receipt is the 4.56 payment just made, first as
			// the customer copy and then as the seller copy, and its first line carries that type.
			ptc.repeatReceipt("", type, 0, false);
			assertEquals(APPROVED, host.end());
			List<PaymentTerminalReceiptLine> lines = data().getReceiptLines();
			assertEquals(type, lines.get(0).getReceiptType());
			assertTrue(lines.stream().anyMatch(l -> l.getText().equals("AMOUNT EUR 4.56")));
			// Cleared between the two rounds, so the second round's first line and amount line
			// come from its own repetition.
			data().clear();
		}
		// A repetition by number has to bring back a line containing "Receipt " and that number.
		ptc.repeatReceipt("", ReceiptType.CUSTOMER, Integer.parseInt(receipt), false);
		assertEquals(APPROVED, host.end());
		assertTrue(data().getReceiptLines().stream().anyMatch(l -> l.getText().contains("Receipt " + receipt)));
	}

	@Test
	void abortWhileTheTerminalWaitsForTheCard() throws Exception {
		// This test runs against its own terminal: the try closes that terminal, and close() after
		// the test closes the channel to it.
		try (ZvtTerminal slow = new ZvtTerminal(0, 20000)) {
			ptc.closeZVTChannel();
			open(slow.getPort());
			ptc.zvtAuthorization(7.0, "01000000", null);
			// Events before the first status information, such as the open event, are read and
			// passed over.
			while (!STATUS_INFO.equals(host.next())) {
				// wait for "insert card"
			}
			// Abort is sent while the job waits for the card. The job must end with FAILURE, and
			// the response text must contain "error6C".
			ptc.abort();
			assertEquals(FAILURE, host.end());
			assertTrue(ptc.getZvtResponse().contains("error6C"), ptc.getZvtResponse());
		}
	}

	@Test
	void failureForAmountZeroAndNonresponsiveForAnUnreachablePort() throws Exception {
		// An amount of zero ends in FAILURE.
		ptc.zvtAuthorization(0.0, "01000000", null);
		assertEquals(FAILURE, host.end());
		int port;
		// Binding port 0 and closing the socket at once leaves a port with nobody listening. The
		// channel still opens, and the job ends with onPaymentTerminalNonresponsive.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		ptc.closeZVTChannel();
		open(port);
		ptc.zvtAuthorization(12.34, "01000000", null);
		assertEquals("onPaymentTerminalNonresponsive", host.end());
	}

	@Test
	void aPrintLineBeforeTheCompletionIsPassedOver() throws Exception {
		// A hand-made peer that makes one accept, one read, one write and one read. Its single
		// write carries several messages, with a print line ahead of the completion, so the
		// communicator has to pass over the line and still end with APPROVED.
		try (ServerSocket fake = new ServerSocket(0)) {
			Thread t = new Thread(() -> {
				try (Socket s = fake.accept()) {
					InputStream in = s.getInputStream();
					// Each read of up to 64 bytes is taken as one whole message; the counts read
					// are not checked.
					in.read(new byte[64]); // the registration
					s.getOutputStream().write(new byte[] { (byte) 0x80, 0x00, 0x00, 0x06, (byte) 0xD1, 0x03, 0x00, 0x41, 0x42, 0x06, 0x0F, 0x00 });
					in.read(new byte[64]); // the till's acknowledgement
				} catch (IOException e) {
					// test ends
				}
			});
			t.start();
			ptc.closeZVTChannel();
			// open(int) does not wait for the open event, so it is taken here before the
			// registration starts.
			open(fake.getLocalPort());
			assertEquals("onPaymentTerminalOpen", host.next());
			ptc.zvtRegistration("123456", "10000110");
			assertEquals(APPROVED, host.end());
		}
	}

	@Test
	void theTransactionDataSkipsWhatItDoesNotReadAndForgetsTheLastTransaction() {
		ZVTTransactionData data = new ZVTTransactionData();
		// card number (23) and turnover number (88)
		byte[] first = { 0x23, (byte) 0xF0, (byte) 0xF2, 0x12, 0x34, (byte) 0x88, 0x00, 0x00, 0x07 };
		// parse gets the buffer and the number of bytes to read, here the whole array.
		data.parse(ByteBuffer.wrap(first), first.length);
		assertEquals("1234", data.getCardNumber());
		assertEquals("000007", data.getTurnoverNumber());
		// totals (60) of one card type only (11 bytes: receipts 1-2, 2 payments of 12.04), then the terminal id (29)
		byte[] second = { 0x60, (byte) 0xF0, (byte) 0xF1, (byte) 0xF1, 0x00, 0x01, 0x00, 0x02, 0x02, 0x00, 0x00, 0x00,
				0x00, 0x12, 0x04, 0x29, 0x52, 0x50, 0x00, 0x01, 0x0B, 0x00, 0x00, 0x07 };
		data.parse(ByteBuffer.wrap(second), second.length);
		// The second block holds no card number and no turnover number, and both read back empty,
		// so parse does not keep the first block's values.
		assertEquals("", data.getCardNumber());
		assertEquals("", data.getTurnoverNumber());
		assertEquals("52500001", data.getTerminalId());
		// TLV: payment type container 2F (refund), then the error code 1F 16 01 FC 11
		byte[] third = { 0x06, 0x0F, 0x2F, 0x07, 0x1F, 0x7F, 0x04, 0x00, 0x00, 0x00, 0x04, 0x1F, 0x16, 0x03, 0x01,
				(byte) 0xFC, 0x11 };
		// 06 is followed by the length 0x0F = 15, so the 17 bytes are 2 of header and 15 of
		// content: 9 for the 2F container (2F 07 and 7 bytes) and 6 for the error code (1F 16 03
		// and 3 bytes).
		data.parse(ByteBuffer.wrap(third), third.length);
		assertEquals((byte) 0xF9, data.getStatusCode());
		// TLV: error code 1F 16 of 2 bytes, then the payment type container 2F (refund)
		byte[] fourth = { 0x06, 0x0E, 0x1F, 0x16, 0x02, 0x12, 0x34, 0x2F, 0x07, 0x1F, 0x7F, 0x04, 0x00, 0x00, 0x00, 0x04 };
		// The same two entries in the other order, with a 2-byte error code. 06 0E gives 14
		// content bytes, 5 for the error code and 9 for the container, 16 in all, and the refund
		// type after the error code must still be read.
		data.parse(ByteBuffer.wrap(fourth), fourth.length);
		assertEquals(PaymentTerminalTransactionType.REFUND, data.getTransactionType());
	}

	/** Plays the host's POS state machine: owns the channel, records the events and acknowledges. */
	static class Host implements IStateMachine {
		/**
		 * schedule answers these events with zvtAcknowledge at once, on the thread that scheduled
		 * them; other events, such as onPaymentTerminalOpen, are only queued.
		 */
		private static final List<String> TO_ACKNOWLEDGE = List.of(SUCCESS, STATUS_INFO, APPROVED, FAILURE,
				"onPaymentTerminalAborted");
		/**
		 * The events after which a job is over; end() reads up to the first of them.
		 */
		private static final List<String> ENDS = List.of(APPROVED, FAILURE, "onPaymentTerminalError",
				"onPaymentTerminalAborted", "onPaymentTerminalNonresponsive");
		private final PaymentTerminalCommunicator ptc;
		/**
		 * Filled by schedule and drained by next, which waits up to 30 seconds for an entry.
		 */
		private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
		/**
		 * The events taken by next since the last end(), kept for assertions and failure messages.
		 */
		final List<String> seen = new ArrayList<>();
		private SocketChannel channel;

		Host(PaymentTerminalCommunicator ptc) {
			this.ptc = ptc;
		}

		String next() throws InterruptedException {
			// A missing event fails the test after 30 seconds instead of blocking it.
			String event = events.poll(30, TimeUnit.SECONDS);
			assertNotNull(event, "no event");
			seen.add(event);
			return event;
		}

		/* the event that ends the job */
		String end() throws InterruptedException {
			// seen is cleared so it shows only this job's events; events still queued from
			// earlier, such as the open event, are read and passed over by the loop.
			seen.clear();
			String event;
			do {
				event = next();
			} while (!ENDS.contains(event));
			// No second ending event may already be waiting behind the one returned.
			assertFalse(events.stream().anyMatch(ENDS::contains));
			return event;
		}

		@Override
		public void schedule(IStateMachine statemachine, long delay, MessageEvent event) {
			events.add(event.getId());
			// Acknowledging inside schedule lets the job go on without the test thread taking
			// part.
			if (TO_ACKNOWLEDGE.contains(event.getId())) {
				ptc.zvtAcknowledge();
			}
		}

		@Override
		public void openChannel(SocketChannel channel) {
			this.channel = channel;
		}

		@Override
		public void closeChannel() {
			// Also called when no channel was opened; an IOException on close is ignored.
			try {
				if (channel != null) {
					channel.close();
				}
			} catch (IOException e) {
				// closed anyway
			}
		}

		@Override
		public SocketChannel getChannel() {
			return channel;
		}

		@Override
		public String getTranslation(String text) {
			// Translation and the metadata service both return the key they get, and the locale is
			// fixed to English.
			return text;
		}

		@Override
		public Locale getLocale() {
			return Locale.ENGLISH;
		}

		@Override
		public IDSLMetadataService getDslMetadataService() {
			return (languageTag, key) -> key;
		}
	}
}
