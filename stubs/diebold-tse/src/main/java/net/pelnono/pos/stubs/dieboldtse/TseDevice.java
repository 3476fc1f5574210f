/*
 * Stand-in for the security element behind the Diebold Nixdorf TSE service: keeps the PINs and
 * the PUK, the registered clients, the open transactions, the transaction and signature counters
 * and the log messages. Each log message is signed with a P-256 key made at start (plain ECDSA over
 * SHA-256); the key's certificate is self-signed. Exports are TAR archives of the log messages and
 * the certificate. Written from the requests that TSEClientDieboldNixdorf sends.
 */
package net.pelnono.pos.stubs.dieboldtse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class TseDevice {

	public static final String SIGNATURE_ALGORITHM = "ecdsa-plain-SHA256";
	public static final String TIME_FORMAT = "utcTime";
	public static final int MAX_CLIENTS = 16;
	public static final int MAX_OPEN_TRANSACTIONS = 512;

	/** A refused request: the code and text go into the reply's Code and Desc. */
	public static class TseError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		TseError(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	public static final int ERROR_WRONG_PIN = 30;
	public static final int ERROR_NOT_INITIALIZED = -5018;
	public static final int ERROR_NO_DESCRIPTION = -5024;
	public static final int ERROR_DISABLED = -5019;
	public static final int ERROR_CLIENT_NOT_REGISTERED = -5012;
	public static final int ERROR_TRANSACTION_UNKNOWN = -5013;
	public static final int ERROR_LIMIT_REACHED = -5014;
	public static final int ERROR_EXPORT_REMOVE = -5030;

	public static class LogMessage {
		final String fileName;
		final byte[] content;
		final Instant time;
		final String clientId;
		final long transactionNumber;

		LogMessage(String fileName, byte[] content, Instant time, String clientId, long transactionNumber) {
			this.fileName = fileName;
			this.content = content;
			this.time = time;
			this.clientId = clientId;
			this.transactionNumber = transactionNumber;
		}
	}

	/** What a signing step gives back: the counter, the signature and the log time. */
	public static class Signed {
		public final long signatureCounter;
		public final byte[] signature;
		public final Instant logTime;

		Signed(long signatureCounter, byte[] signature, Instant logTime) {
			this.signatureCounter = signatureCounter;
			this.signature = signature;
			this.logTime = logTime;
		}
	}

	private final KeyPair keyPair;
	private final byte[] publicKey;
	private final byte[] serialNumber;
	private final byte[] certificate;
	private final Instant certificateExpiry;

	private String adminPin = "12345";
	private String timeAdminPin = "12345";
	private String puk = "000000";
	private String description;
	private boolean initialized;
	private boolean disabled;
	private String defaultClientId;
	private final Set<String> clients = new LinkedHashSet<>();
	/** open transactions: number to client */
	private final Map<Long, String> openTransactions = new TreeMap<>();
	private long transactionCounter;
	private long signatureCounter;
	private final List<LogMessage> log = new ArrayList<>();
	private List<LogMessage> exportedForRemoval;
	private int exportedForRemovalSize = -1;

	public TseDevice() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		keyPair = generator.generateKeyPair();
		byte[] encoded = keyPair.getPublic().getEncoded();
		// the uncompressed point 04|X|Y closes the X.509 encoding of a P-256 key
		publicKey = Arrays.copyOfRange(encoded, encoded.length - 65, encoded.length);
		serialNumber = MessageDigest.getInstance("SHA-256").digest(publicKey);
		Instant now = Instant.now();
		certificateExpiry = now.plus(5 * 365, ChronoUnit.DAYS);
		X500Name subject = new X500Name("CN=TSE " + hex(serialNumber).substring(0, 16) + ",O=TSE stand-in");
		try {
			certificate = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now.toEpochMilli()),
					Date.from(now.minus(1, ChronoUnit.DAYS)), Date.from(certificateExpiry), subject, keyPair.getPublic())
							.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())).getEncoded();
		} catch (Exception e) {
			throw new GeneralSecurityException("The certificate could not be made", e);
		}
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public byte[] getSerialNumber() {
		return serialNumber;
	}

	public String getCertificatesPem() {
		return "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate)
				+ "\n-----END CERTIFICATE-----\n";
	}

	public Instant getCertificateExpiry() {
		return certificateExpiry;
	}

	public synchronized boolean isInitialized() {
		return initialized;
	}

	public synchronized boolean isDisabled() {
		return disabled;
	}

	public synchronized String getDescription() {
		return description;
	}

	public synchronized List<String> getClients() {
		return new ArrayList<>(clients);
	}

	public synchronized List<Long> getOpenTransactions(String clientId) {
		List<Long> result = new ArrayList<>();
		openTransactions.forEach((number, client) -> {
			if (client.equals(clientId)) {
				result.add(number);
			}
		});
		return result;
	}

	public synchronized int getNumberOfOpenTransactions() {
		return openTransactions.size();
	}

	public synchronized long getSignatureCounter() {
		return signatureCounter;
	}

	public synchronized int getLogSize() {
		return log.stream().mapToInt(m -> m.content.length).sum();
	}

	public synchronized void checkAdminPin(String pin) throws TseError {
		checkPin(adminPin, pin);
	}

	private static void checkPin(String expected, String given) throws TseError {
		if (!expected.equals(given)) {
			throw new TseError(ERROR_WRONG_PIN, "Wrong password");
		}
	}

	public synchronized void checkInitialized() throws TseError {
		if (!initialized) {
			throw new TseError(ERROR_NOT_INITIALIZED, "The TSE is not initialized");
		}
		if (disabled) {
			throw new TseError(ERROR_DISABLED, "The TSE is deinitialized");
		}
	}

	public synchronized void initialize(String newDescription, String pin) throws TseError {
		checkPin(adminPin, pin);
		if ((newDescription == null || newDescription.isEmpty()) && description == null) {
			throw new TseError(ERROR_NO_DESCRIPTION, "The description of the TSE is not set");
		}
		if (newDescription != null && !newDescription.isEmpty()) {
			description = newDescription;
		}
		initialized = true;
		sign("Initialize", null, 0, "", new byte[0]);
	}

	public synchronized void deinitialize(String pin) throws TseError {
		checkPin(adminPin, pin);
		checkInitialized();
		sign("Deinitialize", null, 0, "", new byte[0]);
		disabled = true;
	}

	/** userId "01" is the admin, "02" the time admin */
	public synchronized void changePin(String userId, String oldPin, String newPin) throws TseError {
		checkPin("02".equals(userId) ? timeAdminPin : adminPin, oldPin);
		setPin(userId, newPin);
	}

	public synchronized void unblockUser(String userId, String givenPuk, String newPin) throws TseError {
		checkPin(puk, givenPuk);
		setPin(userId, newPin);
	}

	private void setPin(String userId, String newPin) {
		if ("02".equals(userId)) {
			timeAdminPin = newPin;
		} else {
			adminPin = newPin;
		}
	}

	public synchronized void changePuk(String oldPuk, String newPuk) throws TseError {
		checkPin(puk, oldPuk);
		puk = newPuk;
	}

	public synchronized void setDefaultClientId(String clientId) {
		if (clientId != null) {
			defaultClientId = clientId;
		}
	}

	/** Without a client ID the default client is registered. */
	public synchronized void registerClient(String clientId, String pin) throws TseError {
		checkPin(adminPin, pin);
		checkInitialized();
		String client = clientId != null ? clientId : defaultClientId;
		if (client == null || clients.contains(client)) {
			return;
		}
		if (clients.size() >= MAX_CLIENTS) {
			throw new TseError(ERROR_LIMIT_REACHED, "Too many clients");
		}
		clients.add(client);
	}

	private String registeredClient(String clientId) throws TseError {
		String client = clientId != null ? clientId : defaultClientId;
		if (client == null || !clients.contains(client)) {
			throw new TseError(ERROR_CLIENT_NOT_REGISTERED, "The client " + client + " is not registered");
		}
		return client;
	}

	public synchronized long startTransaction(String clientId, String processType, byte[] processData, String pin,
			Signed[] signed) throws TseError {
		checkInitialized();
		checkPin(timeAdminPin, pin);
		String client = registeredClient(clientId);
		if (openTransactions.size() >= MAX_OPEN_TRANSACTIONS) {
			throw new TseError(ERROR_LIMIT_REACHED, "Too many open transactions");
		}
		long number = ++transactionCounter;
		openTransactions.put(number, client);
		signed[0] = sign("StartTransaction", client, number, processType, processData);
		return number;
	}

	/** Update and finish: finishing closes the transaction. */
	public synchronized Signed logTransaction(boolean finish, String clientId, long number, String processType,
			byte[] processData, String pin) throws TseError {
		checkInitialized();
		checkPin(timeAdminPin, pin);
		String client = registeredClient(clientId);
		if (!client.equals(openTransactions.get(number))) {
			throw new TseError(ERROR_TRANSACTION_UNKNOWN, "No open transaction " + number + " for client " + client);
		}
		if (finish) {
			openTransactions.remove(number);
		}
		return sign(finish ? "FinishTransaction" : "UpdateTransaction", client, number, processType, processData);
	}

	/**
	 * Signs a log message and keeps it. The signed text is
	 * operation;client;transaction;process type;process data (Base64);signature counter;log time (Unix);serial (hex).
	 */
	private Signed sign(String operation, String client, long transaction, String processType, byte[] processData) {
		Instant logTime = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		long counter = ++signatureCounter;
		String text = String.join(";", operation, client == null ? "" : client, Long.toString(transaction),
				processType == null ? "" : processType,
				Base64.getEncoder().encodeToString(processData == null ? new byte[0] : processData),
				Long.toString(counter), Long.toString(logTime.getEpochSecond()), hex(serialNumber));
		byte[] signature;
		try {
			Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
			signer.initSign(keyPair.getPrivate());
			signer.update(text.getBytes(StandardCharsets.UTF_8));
			signature = signer.sign();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		String type = transaction > 0 ? "Log-Tra_No-" + transaction + "_" + operation.replace("Transaction", "")
				+ "_Client-" + client : "Log-Sys_" + operation;
		String fileName = "Unixt_" + logTime.getEpochSecond() + "_Sig-" + counter + "_" + type + ".log";
		byte[] content = (text + "\n" + Base64.getEncoder().encodeToString(signature) + "\n")
				.getBytes(StandardCharsets.UTF_8);
		log.add(new LogMessage(fileName, content, logTime, client, transaction));
		return new Signed(counter, signature, logTime);
	}

	/**
	 * Exports the log messages that pass the filter, with the certificate, as a TAR archive. With
	 * remove set, the export is kept so that a later confirmation with its size deletes its messages.
	 */
	public synchronized byte[] export(Predicate<LogMessage> filter, boolean remove, String pin) throws TseError {
		if (remove) {
			checkPin(adminPin, pin);
		}
		List<LogMessage> selected = new ArrayList<>();
		ByteArrayOutputStream tar = new ByteArrayOutputStream();
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(tar)) {
			out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			for (LogMessage message : log) {
				if (filter.test(message)) {
					selected.add(message);
					addEntry(out, message.fileName, message.content, message.time);
				}
			}
			addEntry(out, hex(serialNumber) + "_X509.cer", certificate, Instant.now());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		byte[] result = tar.toByteArray();
		if (remove) {
			exportedForRemoval = selected;
			exportedForRemovalSize = result.length;
		}
		return result;
	}

	private static void addEntry(TarArchiveOutputStream out, String name, byte[] content, Instant time)
			throws IOException {
		TarArchiveEntry entry = new TarArchiveEntry(name);
		entry.setSize(content.length);
		entry.setModTime(Date.from(time));
		out.putArchiveEntry(entry);
		out.write(content);
		out.closeArchiveEntry();
	}

	/** Deletes the messages of the last export made for removal once its full size is confirmed. */
	public synchronized void removeExported(int numberOfBytes, String pin) throws TseError {
		checkPin(adminPin, pin);
		if (exportedForRemoval == null || numberOfBytes != exportedForRemovalSize) {
			throw new TseError(ERROR_EXPORT_REMOVE, "No export of " + numberOfBytes + " bytes to remove");
		}
		log.removeAll(exportedForRemoval);
		exportedForRemoval = null;
		exportedForRemovalSize = -1;
	}

	public static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
