/*
 * Stand-in for the device side of the Diebold Nixdorf TSE service: what the service keeps itself
 * (its admin PIN, time-admin PIN and PUK with the defaults 12345 and 000000, the description, the
 * default client, which client each open transaction belongs to, the export awaiting its removal)
 * in front of a secure element. The secure element is the SE-API stand-in's TSE
 * (com.cryptovision.SEAPI_v3.TSE from stubs/seapi): it registers the clients, keeps the
 * transactions, counts and signs, holds the key and its certificate and exports TAR archives. The
 * service logs in to it once with credentials of its own and sets its time before each logging.
 * Written from the requests that TSEClientDieboldNixdorf sends.
 */
package net.pelnono.pos.stubs.dieboldtse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.cryptovision.SEAPI_v3.TSE;
import com.cryptovision.SEAPI_v3.exceptions.SEException;

public class TseDevice {

	public static final String SIGNATURE_ALGORITHM = "ecdsa-plain-SHA256";

	public static final int ERROR_WRONG_PIN = 30;
	public static final int ERROR_NOT_INITIALIZED = -5018;
	public static final int ERROR_NO_DESCRIPTION = -5024;
	public static final int ERROR_DISABLED = -5019;
	public static final int ERROR_EXPORT_REMOVE = -5030;

	/** A refused request: the code and text go into the reply's Code and Desc. */
	public static class TseError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		TseError(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	private static final byte[] SE_PUK = "7397310542".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] SE_PIN = "73973".getBytes(StandardCharsets.US_ASCII);

	/** The secure element is picked by its config file name, so each service gets a file of its own. */
	private final Path configFile;
	private final TSE se;

	private String adminPin = "12345";
	private String timeAdminPin = "12345";
	private String puk = "000000";
	private String description;
	private String defaultClientId;
	/** open transactions: number to client */
	private final Map<Long, String> openTransactions = new TreeMap<>();
	private int exportedForRemovalSize = -1;

	public TseDevice() throws IOException, SEException {
		configFile = Files.createTempFile("diebold-tse", ".cfg");
		se = TSE.getInstance(configFile.toString());
		se.open();
		se.initializePuk("Admin", SE_PUK);
		se.unblockUser("Admin", SE_PUK, SE_PIN);
		se.authenticateUser("Admin", SE_PIN);
	}

	public void close() throws IOException, SEException {
		se.close();
		Files.deleteIfExists(configFile);
	}

	public byte[] getPublicKey() throws SEException {
		return se.exportPublicKey();
	}

	/** The key's serial number closes the SEQUENCE of serial numbers. */
	public byte[] getSerialNumber() throws SEException {
		byte[] serialNumbers = se.exportSerialNumbers();
		return Arrays.copyOfRange(serialNumbers, serialNumbers.length - 32, serialNumbers.length);
	}

	public String getCertificatesPem() throws SEException {
		return "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(se.getCertificate())
				+ "\n-----END CERTIFICATE-----\n";
	}

	public Instant getCertificateExpiry() throws SEException {
		return Instant.ofEpochSecond(se.getCertificateExpirationDate());
	}

	public String getTimeFormat() throws SEException {
		return se.getTimeSyncVariant().name();
	}

	public boolean isInitialized() throws SEException {
		return se.getLifeCycleState() != TSE.LCS.notInitialized;
	}

	public boolean isDisabled() throws SEException {
		return se.getLifeCycleState() == TSE.LCS.disabled;
	}

	public synchronized String getDescription() {
		return description;
	}

	public List<String> getClients() throws SEException {
		return Arrays.asList(se.listClients());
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

	public TSE getSecureElement() {
		return se;
	}

	public synchronized void checkAdminPin(String pin) throws TseError {
		checkPin(adminPin, pin);
	}

	private static void checkPin(String expected, String given) throws TseError {
		if (!expected.equals(given)) {
			throw new TseError(ERROR_WRONG_PIN, "Wrong password");
		}
	}

	public void checkInitialized() throws TseError, SEException {
		if (!isInitialized()) {
			throw new TseError(ERROR_NOT_INITIALIZED, "The TSE is not initialized");
		}
		if (isDisabled()) {
			throw new TseError(ERROR_DISABLED, "The TSE is deinitialized");
		}
	}

	public synchronized void initialize(String newDescription, String pin) throws TseError, SEException {
		checkPin(adminPin, pin);
		if ((newDescription == null || newDescription.isEmpty()) && description == null) {
			throw new TseError(ERROR_NO_DESCRIPTION, "The description of the TSE is not set");
		}
		if (newDescription != null && !newDescription.isEmpty()) {
			description = newDescription;
		}
		se.initialize();
	}

	public synchronized void deinitialize(String pin) throws TseError, SEException {
		checkPin(adminPin, pin);
		checkInitialized();
		se.disableSecureElement();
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
	public synchronized void registerClient(String clientId, String pin) throws TseError, SEException {
		checkPin(adminPin, pin);
		checkInitialized();
		String client = clientId != null ? clientId : defaultClientId;
		if (client != null) {
			se.registerClient(client);
		}
	}

	public synchronized TSE.StartTransactionResult startTransaction(String clientId, String processType,
			byte[] processData, String pin) throws TseError, SEException {
		checkInitialized();
		checkPin(timeAdminPin, pin);
		String client = clientId != null ? clientId : defaultClientId;
		se.updateTime(Instant.now().getEpochSecond());
		TSE.StartTransactionResult result = se.startTransaction(client, processData, processType, null);
		openTransactions.put(result.transactionNumber, client);
		return result;
	}

	public synchronized TSE.UpdateTransactionResult updateTransaction(String clientId, long number,
			String processType, byte[] processData, String pin) throws TseError, SEException {
		checkInitialized();
		checkPin(timeAdminPin, pin);
		se.updateTime(Instant.now().getEpochSecond());
		return se.updateTransaction(clientId != null ? clientId : defaultClientId, number, processData, processType);
	}

	public synchronized TSE.FinishTransactionResult finishTransaction(String clientId, long number,
			String processType, byte[] processData, String pin) throws TseError, SEException {
		checkInitialized();
		checkPin(timeAdminPin, pin);
		se.updateTime(Instant.now().getEpochSecond());
		TSE.FinishTransactionResult result = se.finishTransaction(clientId != null ? clientId : defaultClientId,
				number, processData, processType, null);
		openTransactions.remove(number);
		return result;
	}

	/**
	 * Exports as a TAR archive; null leaves a filter out. With remove set, the size of the export
	 * is kept so that a confirmation with that size deletes the stored data.
	 */
	public synchronized byte[] export(String clientId, Long startTransactionNumber, Long endTransactionNumber,
			Long startDate, Long endDate, boolean remove, String pin) throws TseError, SEException {
		if (remove) {
			checkPin(adminPin, pin);
		}
		byte[] result = se.exportData(clientId, null, startTransactionNumber, endTransactionNumber, startDate, endDate,
				null);
		exportedForRemovalSize = remove ? result.length : -1;
		return result;
	}

	public synchronized void removeExported(int numberOfBytes, String pin) throws TseError, SEException {
		checkPin(adminPin, pin);
		if (exportedForRemovalSize < 0 || numberOfBytes != exportedForRemovalSize) {
			throw new TseError(ERROR_EXPORT_REMOVE, "No export of " + numberOfBytes + " bytes to remove");
		}
		se.deleteStoredData();
		exportedForRemovalSize = -1;
	}
}
