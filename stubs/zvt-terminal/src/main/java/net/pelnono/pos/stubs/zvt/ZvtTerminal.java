/*
 * Stand-in for a ZVT card payment terminal (a device on the till's network) for the till's
 * PaymentTerminalCommunicator: listens on a TCP port and answers the ZVT commands the till sends
 * (status enquiry, registration, authorisation, refund, reversal, end of day, read card, repeat and
 * print receipt, abort). It keeps its own trace and receipt numbers, the bookings and, since the last
 * end of day, the totals per card type of the payments that stand (reversed ones taken out) and the refunds. The card holder's card is "inserted" after a delay.
 * Every message to the till but the acknowledgement 80 00 00 waits for the till's 80 00 00.
 */
package net.pelnono.pos.stubs.zvt;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZvtTerminal implements Closeable {

	private static final Logger LOGGER = LoggerFactory.getLogger(ZvtTerminal.class);

	static final String TERMINAL_ID = "52500001";
	/** The card that the card holder presents: a girocard, first column of the end-of-day totals. */
	static final String CARD_PAN = "672000EEEEEE1234";
	static final String CARD_EXPIRY = "2812";
	static final int CARD_TYPE = 0x05;
	static final String CARD_NAME = "girocard";
	static final int CARD_TOTALS_INDEX = 0;

	static final byte ERROR_ABORT = (byte) 0x6C;
	static final byte ERROR_NOT_POSSIBLE = (byte) 0x83;
	static final byte STATUS_INSERT_CARD = (byte) 0x0A;

	/** Receipt type codes of the print TLV (1F 07) and of the repeat receipt request. */
	static final byte RECEIPT_SELLER = 1;
	static final byte RECEIPT_CUSTOMER = 2;
	static final byte RECEIPT_END_OF_DAY = 3;

	private final ServerSocket server;
	private final long cardDelayMillis;
	private final List<Socket> clients = new CopyOnWriteArrayList<>();

	// terminal state
	private int trace = 0;
	private int receiptNumber = 0;
	private int firstReceiptOfDay = 1;
	private final int[] counts = new int[7];
	private final long[] sums = new long[7];
	private int refunds = 0;
	private long refundSum = 0;
	private final Map<Integer, Booking> bookings = new LinkedHashMap<>();
	private Booking lastBooking;
	private byte[] lastEndOfDayStatus;
	private List<String> lastEndOfDayReceipt;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 20007;
		long cardDelay = args.length > 1 ? Long.parseLong(args[1]) : 2000;
		ZvtTerminal terminal = new ZvtTerminal(port, cardDelay);
		LOGGER.info("ZVT terminal {} listening on localhost:{}, card presented after {} ms", TERMINAL_ID,
				terminal.getPort(), cardDelay);
	}

	/**
	 * @param port
	 *            the port on localhost, 0 for a free one
	 * @param cardDelayMillis
	 *            how long the terminal waits for the card after asking for it
	 */
	public ZvtTerminal(int port, long cardDelayMillis) throws IOException {
		this.cardDelayMillis = cardDelayMillis;
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "zvt-terminal-" + getPort());
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
		for (Socket client : clients) {
			client.close();
		}
	}

	private void accept() {
		try {
			while (!server.isClosed()) {
				Socket client = server.accept();
				clients.add(client);
				Thread thread = new Thread(() -> serve(client), "zvt-terminal-client");
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException e) {
			LOGGER.debug("terminal closed: {}", e.getMessage());
		}
	}

	private void serve(Socket client) {
		LOGGER.info("till connected from {}", client.getRemoteSocketAddress());
		try (Connection connection = new Connection(client)) {
			while (true) {
				Apdu command = connection.read();
				LOGGER.info("till sent {}", command);
				handle(connection, command);
			}
		} catch (EOFException | SocketException e) {
			LOGGER.info("till disconnected");
		} catch (IOException e) {
			LOGGER.error("connection failed", e);
		} finally {
			clients.remove(client);
		}
	}

	private void handle(Connection c, Apdu command) throws IOException {
		switch (command.code()) {
		case 0x8000:
			// an acknowledgement nothing waits for
			break;
		case 0x0501:
			// status enquiry: ready, reported as status information starting with 00
			c.acknowledge();
			c.sendAndWait(0x04, 0x0F, concat(new byte[] { 0x00, 0x19, 0x00, 0x29 }, bcd(TERMINAL_ID),
					new byte[] { 0x49, 0x09, 0x78 }));
			break;
		case 0x0600:
			// registration: password (3), configuration byte, currency, TLV
			if (command.data.length < 4) {
				c.send(0x84, ERROR_NOT_POSSIBLE, new byte[0]);
				break;
			}
			LOGGER.info("registered with configuration {}", Integer.toBinaryString(command.data[3] & 0xFF));
			c.acknowledge();
			c.sendAndWait(0x06, 0x0F, concat(new byte[] { 0x19, 0x00, 0x29 }, bcd(TERMINAL_ID),
					new byte[] { 0x49, 0x09, 0x78 }));
			break;
		case 0x0601:
			book(c, Booking.Type.PAYMENT, amountOf(command.data, 0));
			break;
		case 0x0631:
			book(c, Booking.Type.REFUND, amountOf(command.data, 3));
			break;
		case 0x0630:
			reverse(c, command.data);
			break;
		case 0x0650:
			endOfDay(c);
			break;
		case 0x06C0:
			readCard(c, command.data.length > 0 ? (command.data[0] & 0xFF) * 1000L : cardDelayMillis);
			break;
		case 0x0620:
			repeatReceipt(c, command.data);
			break;
		case 0x0612:
			printReceipt(c, command.data);
			break;
		case 0x06B0:
			// nothing is running that could be aborted
			c.acknowledge();
			break;
		default:
			c.send(0x84, ERROR_NOT_POSSIBLE, new byte[0]);
			break;
		}
	}

	/*
	 * The amount (tag 04, 6 bytes BCD, in cents) found from the given offset of
	 * the command data, -1 if none
	 */
	private static long amountOf(byte[] data, int offset) {
		if (data.length >= offset + 7 && data[offset] == 0x04) {
			return Long.parseLong(hex(data, offset + 1, 6));
		}
		return -1;
	}

	private void book(Connection c, Booking.Type type, long cents) throws IOException {
		c.acknowledge();
		if (cents <= 0) {
			c.sendAndWait(0x06, 0x1E, new byte[] { ERROR_NOT_POSSIBLE });
			return;
		}
		if (!waitForCard(c, cardDelayMillis)) {
			return;
		}
		Booking booking = newBooking(type, cents, null);
		sendTransaction(c, booking.statusData(), receipt(booking, RECEIPT_CUSTOMER));
	}

	private void reverse(Connection c, byte[] data) throws IOException {
		c.acknowledge();
		Booking original = null;
		if (data.length >= 6 && data[3] == (byte) 0x87) {
			original = findBooking(Integer.parseInt(hex(data, 4, 2)));
		}
		if (original == null || original.type != Booking.Type.PAYMENT || original.reversed) {
			c.sendAndWait(0x06, 0x1E, new byte[] { ERROR_NOT_POSSIBLE });
			return;
		}
		Booking booking = newBooking(Booking.Type.REVERSAL, original.cents, original);
		sendTransaction(c, booking.statusData(), receipt(booking, RECEIPT_CUSTOMER));
	}

	private void endOfDay(Connection c) throws IOException {
		c.acknowledge();
		byte[] status;
		List<String> receipt = new ArrayList<>();
		synchronized (this) {
			trace++;
			long total = 0;
			ByteArrayOutputStream totals = new ByteArrayOutputStream();
			totals.writeBytes(bcd(String.format("%04d", firstReceiptOfDay)));
			totals.writeBytes(bcd(String.format("%04d", receiptNumber)));
			receipt.add("END OF DAY");
			receipt.add("Terminal-ID " + TERMINAL_ID);
			receipt.add(String.format("Receipts %04d-%04d", firstReceiptOfDay, receiptNumber));
			for (int i = 0; i < counts.length; i++) {
				totals.write(counts[i]);
				totals.writeBytes(bcd(String.format("%012d", sums[i])));
				total += sums[i];
				if (counts[i] > 0) {
					receipt.add(String.format("Card type %d: %d EUR %.2f", i, counts[i], sums[i] / 100.0));
				}
			}
			receipt.add(String.format("TOTAL EUR %.2f", total / 100.0));
			receipt.add(String.format("Refunds: %d EUR %.2f", refunds, refundSum / 100.0));
			byte[] totalsBytes = totals.toByteArray();
			status = concat(new byte[] { 0x27, 0x00, 0x04 }, bcd(String.format("%012d", total)),
					new byte[] { 0x0B }, bcd(String.format("%06d", trace)), dateAndTime(), new byte[] { 0x29 },
					bcd(TERMINAL_ID), new byte[] { 0x60 }, lengthDigits(totalsBytes.length, 3), totalsBytes);
			lastEndOfDayStatus = status;
			lastEndOfDayReceipt = receipt;
			firstReceiptOfDay = receiptNumber + 1;
			java.util.Arrays.fill(counts, 0);
			java.util.Arrays.fill(sums, 0);
			refunds = 0;
			refundSum = 0;
		}
		sendTransaction(c, status, textBlock(RECEIPT_END_OF_DAY, receipt));
	}

	private void readCard(Connection c, long timeoutMillis) throws IOException {
		c.acknowledge();
		if (!waitForCard(c, Math.min(cardDelayMillis, timeoutMillis))) {
			return;
		}
		byte[] status = concat(new byte[] { 0x27, 0x00, 0x0E }, bcd(CARD_EXPIRY), new byte[] { 0x22 },
				lengthDigits(CARD_PAN.length() / 2, 2), bcd(CARD_PAN), new byte[] { (byte) 0x8A },
				bcd(String.format("%02d", CARD_TYPE)), new byte[] { (byte) 0x8B },
				lengthDigits(CARD_NAME.length(), 2), CARD_NAME.getBytes(StandardCharsets.US_ASCII));
		sendTransaction(c, status, null);
	}

	private void repeatReceipt(Connection c, byte[] data) throws IOException {
		// password (3), 03 <print mode>, 06 <length> 1F 01 01 <receipt type>
		c.acknowledge();
		boolean statusOnly = data.length > 4 && data[3] == 0x03 && data[4] == 0x03;
		byte receiptType = data.length >= 11 && data[5] == 0x06 ? data[10] : RECEIPT_CUSTOMER;
		byte[] status;
		byte[] text;
		synchronized (this) {
			if (receiptType == RECEIPT_END_OF_DAY) {
				status = lastEndOfDayStatus;
				text = lastEndOfDayReceipt == null ? null : textBlock(receiptType, lastEndOfDayReceipt);
			} else {
				status = lastBooking == null ? null : lastBooking.statusData();
				text = lastBooking == null ? null : receipt(lastBooking, receiptType);
			}
		}
		if (status == null) {
			c.sendAndWait(0x06, 0x1E, new byte[] { ERROR_NOT_POSSIBLE });
		} else {
			sendTransaction(c, statusOnly ? status : null, statusOnly ? null : text);
		}
	}

	private void printReceipt(Connection c, byte[] data) throws IOException {
		// password (3), receipt number (2 BCD)
		c.acknowledge();
		Booking booking = data.length >= 5 ? findBooking(Integer.parseInt(hex(data, 3, 2))) : null;
		if (booking == null) {
			c.sendAndWait(0x06, 0x1E, new byte[] { ERROR_NOT_POSSIBLE });
		} else {
			sendTransaction(c, null, receipt(booking, RECEIPT_CUSTOMER));
		}
	}

	/*
	 * Ask for the card and wait for it; an abort (06 B0) in the meantime ends
	 * the command with 06 1E 6C. Returns whether the card came.
	 */
	private boolean waitForCard(Connection c, long millis) throws IOException {
		c.sendAndWait(0x04, 0xFF, new byte[] { STATUS_INSERT_CARD });
		long until = System.currentTimeMillis() + millis;
		while (!c.abortRequested && System.currentTimeMillis() < until) {
			Apdu apdu = c.readWithin(until - System.currentTimeMillis());
			if (apdu == null) {
				break;
			}
			LOGGER.info("till sent {} while waiting for the card", apdu);
			c.abortRequested = apdu.code() == 0x06B0;
		}
		if (c.abortRequested) {
			c.abortRequested = false;
			c.acknowledge();
			c.sendAndWait(0x06, 0x1E, new byte[] { ERROR_ABORT });
			return false;
		}
		return true;
	}

	/* status information (if any), receipt (if any), completion */
	private void sendTransaction(Connection c, byte[] status, byte[] receipt) throws IOException {
		if (status != null) {
			c.sendAndWait(0x04, 0x0F, status);
		}
		if (receipt != null) {
			c.sendAndWait(0x06, 0xD3, receipt);
		}
		c.sendAndWait(0x06, 0x0F, new byte[0]);
	}

	private synchronized Booking newBooking(Booking.Type type, long cents, Booking original) {
		Booking booking = new Booking(type, cents, ++trace, ++receiptNumber, original);
		if (original != null) {
			original.reversed = true;
		}
		if (type == Booking.Type.REFUND) {
			refunds++;
			refundSum += cents;
		} else {
			counts[CARD_TOTALS_INDEX] += type == Booking.Type.PAYMENT ? 1 : -1;
			sums[CARD_TOTALS_INDEX] += type == Booking.Type.PAYMENT ? cents : -cents;
		}
		bookings.put(booking.receipt, booking);
		lastBooking = booking;
		return booking;
	}

	private synchronized Booking findBooking(int receipt) {
		return bookings.get(receipt);
	}

	private static byte[] receipt(Booking booking, byte receiptType) {
		List<String> lines = new ArrayList<>();
		lines.add(booking.type.title);
		lines.add(receiptType == RECEIPT_SELLER ? "Merchant copy" : "Customer copy");
		lines.add("Terminal-ID " + TERMINAL_ID);
		lines.add(String.format("Trace %06d  Receipt %04d", booking.trace, booking.receipt));
		lines.add(CARD_NAME + " " + CARD_PAN.replace('E', '*'));
		lines.add(String.format("AMOUNT EUR %.2f", booking.cents / 100.0));
		lines.add("APPROVED");
		return textBlock(receiptType, lines);
	}

	/*
	 * Print text block: TLV 06 with the receipt type (1F 07) and the lines (25:
	 * 09 status attribute, then 07 text per line)
	 */
	private static byte[] textBlock(byte receiptType, List<String> lines) {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		text.writeBytes(new byte[] { 0x09, 0x00, 0x40 }); // first line centered
		for (int i = 0; i < lines.size(); i++) {
			if (i == 1) {
				text.writeBytes(new byte[] { 0x09, 0x00, 0x00 }); // then left
			}
			byte[] line = lines.get(i).getBytes(StandardCharsets.US_ASCII);
			text.write(0x07);
			text.writeBytes(tlvLength(line.length));
			text.writeBytes(line);
		}
		byte[] textBytes = text.toByteArray();
		byte[] container = concat(new byte[] { 0x1F, 0x07, 0x01, receiptType, 0x25 }, tlvLength(textBytes.length),
				textBytes);
		return concat(new byte[] { 0x06 }, tlvLength(container.length), container);
	}

	private static byte[] dateAndTime() {
		LocalDateTime now = LocalDateTime.now();
		return concat(new byte[] { 0x0C }, bcd(String.format("%02d%02d%02d", now.getHour(), now.getMinute(),
				now.getSecond())), new byte[] { 0x0D }, bcd(String.format("%02d%02d", now.getMonthValue(),
						now.getDayOfMonth())));
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	/* packed BCD of an even number of hex digits (E and F are fillers) */
	static byte[] bcd(String digits) {
		byte[] result = new byte[digits.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	static String hex(byte[] data, int offset, int length) {
		StringBuilder result = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			result.append(String.format("%02X", data[i]));
		}
		return result.toString();
	}

	/* length of an LLVAR / LLLVAR field: one byte Fx per decimal digit */
	private static byte[] lengthDigits(int length, int digits) {
		byte[] result = new byte[digits];
		for (int i = digits - 1; i >= 0; i--, length /= 10) {
			result[i] = (byte) (0xF0 | (length % 10));
		}
		return result;
	}

	/* length of a TLV container */
	private static byte[] tlvLength(int length) {
		if (length < 0x80) {
			return new byte[] { (byte) length };
		} else if (length < 0x100) {
			return new byte[] { (byte) 0x81, (byte) length };
		}
		return new byte[] { (byte) 0x82, (byte) (length >> 8), (byte) length };
	}

	/** A booking the terminal made. */
	static class Booking {
		enum Type {
			PAYMENT("CARD PAYMENT", 0x01), REVERSAL("REVERSAL", 0x02), REFUND("REFUND", 0x04);

			final String title;
			final byte code;

			Type(String title, int code) {
				this.title = title;
				this.code = (byte) code;
			}
		}

		final Type type;
		final long cents;
		final int trace;
		final int receipt;
		final Booking original;
		final byte[] dateAndTime = dateAndTime();
		boolean reversed;

		Booking(Type type, long cents, int trace, int receipt, Booking original) {
			this.type = type;
			this.cents = cents;
			this.trace = trace;
			this.receipt = receipt;
			this.original = original;
		}

		/* the bitmap fields of the status information, after 27 00 */
		byte[] statusData() {
			byte[] auth = String.format("%08d", 4711 + trace).getBytes(StandardCharsets.US_ASCII);
			// payment type TLV 2F: transaction type (1F 7F) and online PIN (1F 10)
			byte[] tlv = { 0x2F, 0x0B, 0x1F, 0x7F, 0x04, 0x00, 0x00, 0x00, type.code, 0x1F, 0x10, 0x01, 0x02 };
			return concat(new byte[] { 0x27, 0x00, 0x04 }, bcd(String.format("%012d", cents)), new byte[] { 0x0B },
					bcd(String.format("%06d", trace)),
					original == null ? new byte[0] : concat(new byte[] { 0x37 }, bcd(String.format("%06d", original.trace))),
					dateAndTime, new byte[] { 0x0E }, bcd(CARD_EXPIRY), new byte[] { 0x19, 0x70, 0x22 },
					lengthDigits(CARD_PAN.length() / 2, 2), bcd(CARD_PAN), new byte[] { 0x29 }, bcd(TERMINAL_ID),
					new byte[] { 0x3B }, auth, new byte[] { 0x49, 0x09, 0x78, (byte) 0x87 },
					bcd(String.format("%04d", receipt)), new byte[] { (byte) 0x8A }, bcd(String.format("%02d", CARD_TYPE)),
					new byte[] { (byte) 0x8B }, lengthDigits(CARD_NAME.length(), 2),
					CARD_NAME.getBytes(StandardCharsets.US_ASCII), new byte[] { 0x06 }, new byte[] { (byte) tlv.length },
					tlv);
		}
	}

	/** A ZVT message: class, instruction, data. */
	static class Apdu {
		final int cls;
		final int ins;
		final byte[] data;

		Apdu(int cls, int ins, byte[] data) {
			this.cls = cls;
			this.ins = ins;
			this.data = data;
		}

		int code() {
			return cls << 8 | ins;
		}

		byte[] bytes() {
			byte[] length = data.length < 0xFF ? new byte[] { (byte) data.length }
					: new byte[] { (byte) 0xFF, (byte) data.length, (byte) (data.length >> 8) };
			return concat(new byte[] { (byte) cls, (byte) ins }, length, data);
		}

		@Override
		public String toString() {
			return hex(bytes(), 0, bytes().length);
		}
	}

	/** One connection of the till. */
	static class Connection implements Closeable {
		private final Socket socket;
		private final DataInputStream in;
		private final OutputStream out;
		/* an abort came while the terminal waited for an acknowledgement */
		boolean abortRequested;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.in = new DataInputStream(socket.getInputStream());
			this.out = socket.getOutputStream();
		}

		Apdu read() throws IOException {
			int cls = in.readUnsignedByte();
			int ins = in.readUnsignedByte();
			int length = in.readUnsignedByte();
			if (length == 0xFF) {
				length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
			}
			byte[] data = new byte[length];
			in.readFully(data);
			return new Apdu(cls, ins, data);
		}

		/* the next message if one comes within the time, else null */
		Apdu readWithin(long millis) throws IOException {
			socket.setSoTimeout((int) Math.max(1, millis));
			try {
				return read();
			} catch (SocketTimeoutException e) {
				return null;
			} finally {
				socket.setSoTimeout(0);
			}
		}

		void send(int cls, int ins, byte[] data) throws IOException {
			Apdu apdu = new Apdu(cls, ins, data);
			LOGGER.info("terminal sends {}", apdu);
			out.write(apdu.bytes());
			out.flush();
		}

		void acknowledge() throws IOException {
			send(0x80, 0x00, new byte[0]);
		}

		/* send and wait for the till's acknowledgement */
		void sendAndWait(int cls, int ins, byte[] data) throws IOException {
			try {
				// let the till take the previous message on its own
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			send(cls, ins, data);
			Apdu reply;
			do {
				reply = read();
				LOGGER.info("till answered {}", reply);
				abortRequested |= reply.code() == 0x06B0;
			} while (reply.cls != 0x80 && reply.cls != 0x84);
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
