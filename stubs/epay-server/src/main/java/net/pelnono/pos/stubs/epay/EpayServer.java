/*
 * Stand-in for the epay host: the webservice for internal and external gift cards and e-PIN
 * sales that EpayClient posts its XML requests to. Written from EpayClient's requests and from how
 * it reads the replies. Cards, e-PIN sales and transactions are kept in memory.
 */
package net.pelnono.pos.stubs.epay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EpayServer {

	// result codes as EpayClient maps them
	public static final int OK = 0;
	public static final int CARD_UNKNOWN = 2;
	public static final int CARD_ALREADY_ACTIVATED = 3;
	public static final int CARD_NOT_ACTIVE = 6;
	public static final int INVALID_AMOUNT = 9;
	public static final int CARD_ALREADY_USED = 14;
	public static final int WRONG_LOGIN = 9997;
	// codes EpayClient shows with the server's text
	public static final int TRANSACTION_UNKNOWN = 30;
	public static final int TRANSACTION_CANCELLED = 31;
	public static final int REQUEST_UNKNOWN = 99;

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String EURO_ISOCODE = "978";

	private static class Card {
		boolean active;
		long balance;
	}

	private static class Transaction {
		String type;
		String cardKey;
		long amount;
		boolean cancelled;
	}

	private final Map<String, String> users;
	private final Map<String, Card> cards = new HashMap<>();
	private final Map<String, Transaction> transactions = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;
	private long hostTransactionId = 1000;

	/**
	 * starts the stand-in on localhost.
	 * 
	 * @param port
	 *            the port, 0 for a free one
	 * @param users
	 *            user name to password; empty accepts every login
	 */
	public EpayServer(int port, Map<String, String> users) throws IOException {
		this.users = users;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** arguments: [port] [user:password ...] */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
		Map<String, String> users = new LinkedHashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] parts = args[i].split(":", 2);
			users.put(parts[0], parts.length > 1 ? parts[1] : "");
		}
		EpayServer server = new EpayServer(port, users);
		System.out.println("epay stand-in listening on http://localhost:" + server.getPort() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			byte[] reply;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document request = builder.parse(exchange.getRequestBody());
				if (!"REQUEST".equals(request.getDocumentElement().getTagName())) {
					exchange.sendResponseHeaders(400, -1);
					return;
				}
				Document response = builder.newDocument();
				synchronized (this) {
					answer(request.getDocumentElement(), response);
				}
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				transformer.transform(new DOMSource(response), new StreamResult(out));
				reply = out.toByteArray();
			} catch (Exception e) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(reply);
			}
		}
	}

	private void answer(Element request, Document doc) {
		Element response = doc.createElement("RESPONSE");
		doc.appendChild(response);
		String transactionId = text(request, "TXID");
		add(response, "TERMINALID", text(request, "TERMINALID"));
		add(response, "TXID", transactionId);
		add(response, "HOSTTXID", Long.toString(++hostTransactionId));
		add(response, "LOCALDATETIME", text(request, "LOCALDATETIME"));
		add(response, "SERVERDATETIME", TIME_FORMAT.format(LocalDateTime.now()));

		Reply reply = new Reply(response);
		process(request, transactionId, reply);
		add(response, "RESULT", Integer.toString(reply.code));
		add(response, "RESULTTEXT", reply.text);
		if (reply.code == OK) {
			add(response, "AID", Long.toString(hostTransactionId));
		}
		Element receiptRequest = child(request, "RECEIPT");
		if (receiptRequest != null) {
			String width = text(receiptRequest, "CHARSPERLINE");
			int charsPerLine = width == null ? 40 : Integer.parseInt(width);
			Element receipt = add(response, "RECEIPT", null);
			String[] lines = { "epay", request.getAttribute("TYPE"), "TXID " + transactionId,
					"HOSTTXID " + hostTransactionId, reply.pin == null ? null : "PIN " + reply.pin, reply.text };
			for (String line : lines) {
				if (line != null) {
					add(receipt, "LINE", line.length() > charsPerLine ? line.substring(0, charsPerLine) : line);
				}
			}
		}
	}

	private static class Reply {
		final Element response;
		int code = OK;
		String text = "OK";
		String pin;

		Reply(Element response) {
			this.response = response;
		}

		void fail(int code, String text) {
			this.code = code;
			this.text = text;
		}

		void balance(long before, long after) {
			Element currency = add(add(response, "BALANCE", null), "CURRENCY", null);
			add(currency, "ISOCODE", EURO_ISOCODE);
			add(currency, "BALANCE_BEFORE", Long.toString(before));
			add(currency, "BALANCE", Long.toString(after));
		}
	}

	private void process(Element request, String transactionId, Reply reply) {
		String type = request.getAttribute("TYPE");
		String user = text(request, "USERNAME");
		if (!users.isEmpty() && (user == null || !users.containsKey(user)
				|| !users.get(user).equals(text(request, "PASSWORD")))) {
			reply.fail(WRONG_LOGIN, "wrong login data");
			return;
		}
		if ("DIAGNOSTIC".equals(type)) {
			return;
		}
		Element cardElement = child(request, "CARD");
		String ean = cardElement == null ? null : text(cardElement, "EAN");
		String pan = cardElement == null ? null : text(cardElement, "PAN");
		String cardKey = pan == null ? null : (ean == null ? pan : ean + "/" + pan);
		String amountText = text(request, "AMOUNT");
		long amount = amountText == null ? 0 : Long.parseLong(amountText);
		Card card = cardKey == null ? null : cards.get(cardKey);

		switch (type) {
		case "ACTIVATE":
			if (cardKey == null) {
				reply.fail(CARD_UNKNOWN, "card unknown");
			} else if (card != null && card.active) {
				reply.fail(CARD_ALREADY_ACTIVATED, "card already activated");
			} else if ("CHECK".equals(request.getAttribute("MODE"))) {
				reply.text = "card can be activated";
			} else if (amountText != null && amount <= 0) {
				reply.fail(INVALID_AMOUNT, "invalid amount");
			} else {
				card = new Card();
				card.active = true;
				card.balance = amount;
				cards.put(cardKey, card);
				record(transactionId, type, cardKey, amount);
				reply.balance(0, amount);
			}
			break;
		case "DEACTIVATE":
			if (checkActive(card, reply)) {
				record(transactionId, type, cardKey, card.balance);
				reply.balance(card.balance, 0);
				card.active = false;
				card.balance = 0;
			}
			break;
		case "CARDSTATUS":
			if (checkActive(card, reply)) {
				reply.text = "card active";
			}
			break;
		case "BALANCE":
			if (checkActive(card, reply)) {
				reply.balance(card.balance, card.balance);
			}
			break;
		case "REDEEM":
			if (checkActive(card, reply)) {
				if (amount > card.balance) {
					reply.fail(INVALID_AMOUNT, "amount exceeds the card balance");
				} else {
					record(transactionId, type, cardKey, amount);
					reply.balance(card.balance, card.balance - amount);
					card.balance -= amount;
				}
			}
			break;
		case "PINPRINTING":
			if (ean == null) {
				reply.fail(CARD_UNKNOWN, "product unknown");
			} else if (amount <= 0) {
				reply.fail(INVALID_AMOUNT, "invalid amount");
			} else {
				record(transactionId, type, ean, amount);
				StringBuilder pin = new StringBuilder();
				for (int i = 0; i < 16; i++) {
					pin.append(random.nextInt(10));
				}
				reply.pin = pin.toString();
				Element credentials = add(reply.response, "PINCREDENTIALS", null);
				add(credentials, "PIN", reply.pin);
				add(credentials, "SERIAL", Long.toString(hostTransactionId));
				add(credentials, "VALIDTO", TIME_FORMAT.format(LocalDateTime.now().plusYears(1)));
			}
			break;
		case "CANCEL":
			cancel(transactionId, text(request, "TXREF"), reply);
			break;
		default:
			reply.fail(REQUEST_UNKNOWN, "request type " + type + " not supported");
		}
	}

	private void cancel(String transactionId, String reference, Reply reply) {
		Transaction original = reference == null ? null : transactions.get(reference);
		if (original == null) {
			reply.fail(TRANSACTION_UNKNOWN, "original transaction unknown");
			return;
		}
		if (original.cancelled) {
			reply.fail(TRANSACTION_CANCELLED, "transaction already cancelled");
			return;
		}
		Card card = cards.get(original.cardKey);
		long before = card == null ? 0 : card.balance;
		switch (original.type) {
		case "ACTIVATE":
			if (card.active && card.balance != original.amount) {
				reply.fail(CARD_ALREADY_USED, "card already used");
				return;
			}
			card.active = false;
			card.balance = 0;
			break;
		case "DEACTIVATE":
			card.active = true;
			card.balance = original.amount;
			break;
		case "REDEEM":
			if (!checkActive(card, reply)) {
				return;
			}
			card.balance += original.amount;
			break;
		default:
			// an e-PIN sale: the PIN is void from now on
		}
		original.cancelled = true;
		if (card != null) {
			reply.balance(before, card.balance);
		}
	}

	private boolean checkActive(Card card, Reply reply) {
		if (card == null) {
			reply.fail(CARD_UNKNOWN, "card unknown");
			return false;
		}
		if (!card.active) {
			reply.fail(CARD_NOT_ACTIVE, "card not active");
			return false;
		}
		return true;
	}

	private void record(String transactionId, String type, String cardKey, long amount) {
		Transaction transaction = new Transaction();
		transaction.type = type;
		transaction.cardKey = cardKey;
		transaction.amount = amount;
		transactions.put(transactionId, transaction);
	}

	private static Element child(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Element element = child(parent, name);
		return element == null ? null : element.getTextContent();
	}

	private static Element add(Element parent, String name, String text) {
		Element element = parent.getOwnerDocument().createElement(name);
		if (text != null) {
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}
}
