/*
 * Stand-in for the cryptovision SE-API version 3 (com.cryptovision.SEAPI_v3.TSE), a vendor library
 * that no registry serves. It is an in-memory German fiscal security element: one device per
 * config file name (null names the default device), shared by every handle that getInstance hands
 * out, so the v2 API (com.cryptovision.SEAPI.TSE, which hands on to this class) and this one see
 * the same device. The device walks the life cycle notInitialized -> noTime -> active ->
 * deactivated/disabled, keeps PINs and PUKs for the users "Admin" and "TimeAdmin", registered
 * clients, open transactions, a signature counter, log messages signed with its own ECDSA P-256 key
 * (ecdsa-plain-SHA256) and exports them with its self-signed certificate as ustar TAR archives.
 * The firmware id it reports comes from the system property seapi.firmwareId.
 */
package com.cryptovision.SEAPI_v3;

import com.cryptovision.SEAPI_v3.exceptions.ErrorIdNotFound;
import com.cryptovision.SEAPI_v3.exceptions.ErrorNoERS;
import com.cryptovision.SEAPI_v3.exceptions.ErrorNoTransaction;
import com.cryptovision.SEAPI_v3.exceptions.ErrorSeApiDeactivated;
import com.cryptovision.SEAPI_v3.exceptions.ErrorSeApiNotDeactivated;
import com.cryptovision.SEAPI_v3.exceptions.ErrorSeApiNotInitialized;
import com.cryptovision.SEAPI_v3.exceptions.ErrorSecureElementDisabled;
import com.cryptovision.SEAPI_v3.exceptions.ErrorStartTransactionFailed;
import com.cryptovision.SEAPI_v3.exceptions.ErrorStorageFailure;
import com.cryptovision.SEAPI_v3.exceptions.ErrorTSECommandDataInvalid;
import com.cryptovision.SEAPI_v3.exceptions.ErrorTSECommunicationError;
import com.cryptovision.SEAPI_v3.exceptions.ErrorTimeNotSet;
import com.cryptovision.SEAPI_v3.exceptions.ErrorTooManyRecords;
import com.cryptovision.SEAPI_v3.exceptions.ErrorTransactionNumberNotFound;
import com.cryptovision.SEAPI_v3.exceptions.ErrorUnexportedStoredData;
import com.cryptovision.SEAPI_v3.exceptions.ErrorUserIdNotManaged;
import com.cryptovision.SEAPI_v3.exceptions.ErrorUserNotAuthenticated;
import com.cryptovision.SEAPI_v3.exceptions.ErrorUserNotAuthorized;
import com.cryptovision.SEAPI_v3.exceptions.GetInstanceException;
import com.cryptovision.SEAPI_v3.exceptions.SEException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The whole secure element lives in process memory, unlike the hardware element the vendor library
 * drives. Each config path maps to one Device in the static DEVICES map, with the null path filed
 * under the empty string. Each Device generates its own P-256 key and a self-signed certificate
 * when first asked for. Every handle shares that Device's PINs, clients, transactions and logs
 * until the JVM exits, and none of this state is written anywhere.
 */
public class TSE {

	public enum LCS {
		unknown, notInitialized, noTime, active, deactivated, disabled
	}

	public enum AuthenticationResult {
		ok, failed, pinIsBlocked, unknownUserId, error
	}

	public enum SyncVariants {
		noInput, utcTime, generalizedTime, unixTime
	}

	public static class StartTransactionResult {
		public long transactionNumber;
		public long logTime;
		public byte[] serialNumber;
		public long signatureCounter;
		public byte[] signatureValue;
	}

	public static class UpdateTransactionResult {
		public long logTime;
		public byte[] serialNumber;
		public long signatureCounter;
		public byte[] signatureValue;
	}

	public static class FinishTransactionResult {
		public long logTime;
		public byte[] serialNumber;
		public long signatureCounter;
		public byte[] signatureValue;
	}

	public static class AuthenticateUserResult {
		public AuthenticationResult authenticationResult;
		public short remainingRetries;
	}

	public static class UnblockUserResult {
		public AuthenticationResult authenticationResult;
	}

	public static final String FIRMWARE_PROPERTY = "seapi.firmwareId";
	static final String DEFAULT_FIRMWARE = "SE-API stand-in firmware 2.0";
	static final long MAX_CLIENTS = 100;
	static final long MAX_OPEN_TRANSACTIONS = 64;
	/**
	 * A fixed capacity of 8 GiB rather than the size of real storage; getAvailableLogMemory
	 * subtracts only the bytes of the stored log messages from it.
	 */
	static final long TOTAL_LOG_MEMORY = 8L << 30;
	static final int TIME_SYNC_INTERVAL = 86400;
	static final short PIN_RETRIES = 3;
	/** SEQUENCE { OID 0.4.0.127.0.7.1.1.4.1.3 } = ecdsa-plain-SHA256 */
	static final byte[] SIGNATURE_ALGORITHM = Der.seq(Der.oid("0.4.0.127.0.7.1.1.4.1.3"));
	private static final String ADMIN = "Admin";
	private static final String TIME_ADMIN = "TimeAdmin";
	private static final Map<String, Device> DEVICES = new HashMap<>();

	private static final class User {
		byte[] pin;
		byte[] puk;
		short retries = PIN_RETRIES;
		boolean loggedIn;
	}

	private static final class Log {
		String operation;
		String clientId;
		long transactionNumber;
		long signatureCounter;
		long logTime;
		byte[] message;
	}

	/** The state of one secure element. */
	private static final class Device {
		final KeyPair keyPair;
		final byte[] publicKey;
		final byte[] serial;
		final byte[] certificate;
		final long notAfter;
		final Map<String, User> users = new HashMap<>();
		final Set<String> clients = new LinkedHashSet<>();
		final Map<Long, String> openTransactions = new LinkedHashMap<>();
		final List<Log> logs = new ArrayList<>();
		boolean initialized;
		boolean deactivated;
		boolean disabled;
		boolean timeSet;
		long timeOffset;
		long lastTimeUpdate;
		long transactionCounter;
		long signatureCounter;
		int exportedUpTo;
		byte[] lastLogMessage = new byte[0];

		Device() throws GeneralSecurityException {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp256r1"));
			keyPair = generator.generateKeyPair();
			byte[] encoded = keyPair.getPublic().getEncoded();
			// the uncompressed point 04||X||Y closes the SubjectPublicKeyInfo
			publicKey = Arrays.copyOfRange(encoded, encoded.length - 65, encoded.length);
			serial = MessageDigest.getInstance("SHA-256").digest(publicKey);
			users.put(ADMIN, new User());
			users.put(TIME_ADMIN, new User());
			long now = System.currentTimeMillis() / 1000;
			notAfter = now + 5L * 365 * 86400;
			byte[] name = Der.seq(Der.tlv(0x31, Der.seq(Der.oid("2.5.4.3"),
					Der.utf8("TSE stand-in " + HexFormat.of().formatHex(serial, 0, 8)))));
			byte[] ecdsaWithSha256 = Der.seq(Der.oid("1.2.840.10045.4.3.2"));
			byte[] tbs = Der.seq(Der.tlv(0xA0, Der.integer(2)), Der.tlv(0x02, new BigInteger(1, Arrays.copyOf(serial, 8)).toByteArray()),
					ecdsaWithSha256, name, Der.seq(utcTime(now), utcTime(notAfter)), name, encoded);
			Signature signer = Signature.getInstance("SHA256withECDSA");
			signer.initSign(keyPair.getPrivate());
			signer.update(tbs);
			certificate = Der.seq(tbs, ecdsaWithSha256, Der.tlv(0x03, new byte[] { 0 }, signer.sign()));
		}

		long time() {
			return System.currentTimeMillis() / 1000 + timeOffset;
		}

		boolean timeValid() {
			return timeSet && System.currentTimeMillis() / 1000 - lastTimeUpdate <= TIME_SYNC_INTERVAL;
		}
	}

	private final Device device;
	private final String firmwareId;
	private boolean closed;

	private TSE(Device device, String firmwareId) {
		this.device = device;
		this.firmwareId = firmwareId;
	}

	/** The handle of the device that the config file names; null names the default device. */
	public static TSE getInstance(String configFile) throws SEException {
		// The config file is only checked for readability and is never opened or parsed. The
		// vendor library reads its connection settings from this file, so a wrong but readable
		// file still yields a working device here.
		if (configFile != null && !new File(configFile).canRead()) {
			throw new GetInstanceException("Cannot read the config file " + configFile);
		}
		Device device;
		synchronized (DEVICES) {
			device = DEVICES.get(configFile == null ? "" : configFile);
			if (device == null) {
				try {
					device = new Device();
				} catch (GeneralSecurityException e) {
					throw new GetInstanceException("Cannot create the device key: " + e);
				}
				DEVICES.put(configFile == null ? "" : configFile, device);
			}
		}
		// The firmware id comes from the seapi.firmwareId system property, or the fixed default,
		// rather than from the device. It is read once per getInstance, so two handles to the same
		// device can report different ids.
		return new TSE(device, System.getProperty(FIRMWARE_PROPERTY, DEFAULT_FIRMWARE));
	}

	/**
	 * open does no I/O and connects to nothing. It only fails on a handle that close has already
	 * marked, and after a close no call reopens the handle.
	 */
	public synchronized void open() throws SEException {
		if (closed) {
			throw new ErrorTSECommunicationError("The TSE handle is closed");
		}
	}

	public synchronized void close() throws SEException {
		closed = true;
	}

	private synchronized Device device() throws SEException {
		if (closed) {
			throw new ErrorTSECommunicationError("The TSE handle is closed");
		}
		return device;
	}

	public String getFirmwareId() throws SEException {
		device();
		return firmwareId;
	}

	public String getImplementationVersionString() throws SEException {
		device();
		return "SE-API stand-in 3.0";
	}

	public byte[] getImplementationVersion() throws SEException {
		return getImplementationVersionString().getBytes(StandardCharsets.US_ASCII);
	}

	public LCS getLifeCycleState() throws SEException {
		Device d = device();
		synchronized (d) {
			if (d.disabled) {
				return LCS.disabled;
			}
			if (!d.initialized) {
				return LCS.notInitialized;
			}
			if (d.deactivated) {
				return LCS.deactivated;
			}
			return d.timeValid() ? LCS.active : LCS.noTime;
		}
	}

	/** Transport states of Admin PIN, Admin PUK, TimeAdmin PIN, TimeAdmin PUK: true while unset. */
	public boolean[] getPinStatus() throws SEException {
		Device d = device();
		synchronized (d) {
			User admin = d.users.get(ADMIN);
			User timeAdmin = d.users.get(TIME_ADMIN);
			return new boolean[] { admin.pin == null, admin.puk == null, timeAdmin.pin == null, timeAdmin.puk == null };
		}
	}

	public void initializePuk(String userId, byte[] puk) throws SEException {
		Device d = device();
		synchronized (d) {
			User user = user(d, userId);
			if (user.puk != null) {
				throw new ErrorTSECommandDataInvalid("The PUK of " + userId + " is already set");
			}
			if (puk == null || puk.length != 10) {
				throw new ErrorTSECommandDataInvalid("A PUK has 10 bytes");
			}
			user.puk = puk.clone();
		}
	}

	/** Checks the PUK and sets the new PIN, whether or not the PIN was blocked. */
	public UnblockUserResult unblockUser(String userId, byte[] puk, byte[] newPin) throws SEException {
		Device d = device();
		UnblockUserResult result = new UnblockUserResult();
		synchronized (d) {
			User user = d.users.get(userId);
			if (user == null) {
				result.authenticationResult = AuthenticationResult.unknownUserId;
			} else if (user.puk == null || newPin == null || newPin.length == 0) {
				result.authenticationResult = AuthenticationResult.error;
			} else if (!Arrays.equals(user.puk, puk)) {
				result.authenticationResult = AuthenticationResult.failed;
			} else {
				user.pin = newPin.clone();
				user.retries = PIN_RETRIES;
				result.authenticationResult = AuthenticationResult.ok;
			}
		}
		return result;
	}

	public AuthenticateUserResult authenticateUser(String userId, byte[] pin) throws SEException {
		Device d = device();
		AuthenticateUserResult result = new AuthenticateUserResult();
		synchronized (d) {
			User user = d.users.get(userId);
			if (user == null) {
				result.authenticationResult = AuthenticationResult.unknownUserId;
				return result;
			}
			if (user.pin == null) {
				result.authenticationResult = AuthenticationResult.error;
			} else if (user.retries == 0) {
				result.authenticationResult = AuthenticationResult.pinIsBlocked;
			} else if (Arrays.equals(user.pin, pin)) {
				user.retries = PIN_RETRIES;
				user.loggedIn = true;
				result.authenticationResult = AuthenticationResult.ok;
			} else {
				user.retries--;
				result.authenticationResult = user.retries == 0 ? AuthenticationResult.pinIsBlocked
						: AuthenticationResult.failed;
			}
			result.remainingRetries = user.retries;
		}
		return result;
	}

	public void logOut(String userId) throws SEException {
		Device d = device();
		synchronized (d) {
			User user = user(d, userId);
			if (!user.loggedIn) {
				throw new ErrorUserNotAuthenticated(userId + " is not logged in");
			}
			user.loggedIn = false;
		}
	}

	public void initialize() throws SEException {
		Device d = device();
		synchronized (d) {
			requireUser(d, ADMIN);
			notDisabled(d);
			if (d.initialized) {
				throw new ErrorTSECommandDataInvalid("The TSE is already initialized");
			}
			d.initialized = true;
		}
	}

	public void updateTime(long unixTime) throws SEException {
		Device d = device();
		synchronized (d) {
			requireUser(d, TIME_ADMIN, ADMIN);
			initialized(d);
			long now = System.currentTimeMillis() / 1000;
			d.timeOffset = unixTime - now;
			d.lastTimeUpdate = now;
			d.timeSet = true;
		}
	}

	public void registerClient(String clientId) throws SEException {
		Device d = device();
		synchronized (d) {
			requireUser(d, ADMIN);
			initialized(d);
			if (clientId == null || clientId.isEmpty() || clientId.length() > 30) {
				throw new ErrorTSECommandDataInvalid("A client id has 1 to 30 characters");
			}
			if (!d.clients.contains(clientId) && d.clients.size() >= MAX_CLIENTS) {
				throw new ErrorTSECommandDataInvalid("No more clients can be registered");
			}
			d.clients.add(clientId);
		}
	}

	public String[] listClients() throws SEException {
		Device d = device();
		synchronized (d) {
			return d.clients.toArray(new String[0]);
		}
	}

	public byte[] getERSMappings() throws SEException {
		Device d = device();
		synchronized (d) {
			ByteArrayOutputStream mappings = new ByteArrayOutputStream();
			for (String client : d.clients) {
				mappings.writeBytes(Der.seq(Der.utf8(client), Der.octets(d.serial)));
			}
			return Der.seq(mappings.toByteArray());
		}
	}

	/** Deactivates the TSE: no transaction can be logged until unlockTransactionLogging. */
	public void lockTransactionLogging() throws SEException {
		Device d = device();
		synchronized (d) {
			requireUser(d, ADMIN);
			initialized(d);
			if (d.deactivated) {
				throw new ErrorSeApiDeactivated("The TSE is already deactivated");
			}
			d.deactivated = true;
		}
	}

	public void unlockTransactionLogging() throws SEException {
		Device d = device();
		synchronized (d) {
			requireUser(d, ADMIN);
			if (!d.deactivated || d.disabled || !d.initialized) {
				throw new ErrorSeApiNotDeactivated("The TSE is not deactivated");
			}
			d.deactivated = false;
		}
	}

	/** Puts the TSE out of service for good. */
	public void disableSecureElement() throws SEException {
		Device d = device();
		synchronized (d) {
			notDisabled(d);
			d.disabled = true;
		}
	}

	public StartTransactionResult startTransaction(String clientId, byte[] processData, String processType,
			byte[] additionalData) throws SEException {
		Device d = device();
		synchronized (d) {
			ready(d, clientId);
			if (d.openTransactions.size() >= MAX_OPEN_TRANSACTIONS) {
				throw new ErrorStartTransactionFailed("The maximum of " + MAX_OPEN_TRANSACTIONS + " open transactions is reached");
			}
			long number = ++d.transactionCounter;
			d.openTransactions.put(number, clientId);
			Log log = log(d, "StartTransaction", clientId, processData, processType, additionalData, number);
			StartTransactionResult result = new StartTransactionResult();
			result.transactionNumber = number;
			result.logTime = log.logTime;
			result.serialNumber = d.serial.clone();
			result.signatureCounter = log.signatureCounter;
			result.signatureValue = signatureOf(log);
			return result;
		}
	}

	public UpdateTransactionResult updateTransaction(String clientId, long transactionNumber, byte[] processData,
			String processType) throws SEException {
		Device d = device();
		synchronized (d) {
			ready(d, clientId);
			openTransaction(d, clientId, transactionNumber);
			Log log = log(d, "UpdateTransaction", clientId, processData, processType, null, transactionNumber);
			UpdateTransactionResult result = new UpdateTransactionResult();
			result.logTime = log.logTime;
			result.serialNumber = d.serial.clone();
			result.signatureCounter = log.signatureCounter;
			result.signatureValue = signatureOf(log);
			return result;
		}
	}

	public FinishTransactionResult finishTransaction(String clientId, long transactionNumber, byte[] processData,
			String processType, byte[] additionalData) throws SEException {
		Device d = device();
		synchronized (d) {
			ready(d, clientId);
			openTransaction(d, clientId, transactionNumber);
			d.openTransactions.remove(transactionNumber);
			Log log = log(d, "FinishTransaction", clientId, processData, processType, additionalData, transactionNumber);
			FinishTransactionResult result = new FinishTransactionResult();
			result.logTime = log.logTime;
			result.serialNumber = d.serial.clone();
			result.signatureCounter = log.signatureCounter;
			result.signatureValue = signatureOf(log);
			return result;
		}
	}

	public long[] getOpenTransactions() throws SEException {
		Device d = device();
		synchronized (d) {
			return d.openTransactions.keySet().stream().mapToLong(Long::longValue).toArray();
		}
	}

	/** The last log message: the DER SEQUENCE of the signed fields followed by the signature. */
	public byte[] readLogMessage() throws SEException {
		Device d = device();
		synchronized (d) {
			return d.lastLogMessage.clone();
		}
	}

	public void exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
			Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords, String fileName)
			throws SEException, IOException {
		byte[] data = exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate,
				endDate, maximumNumberRecords);
		try (OutputStream out = new FileOutputStream(fileName)) {
			out.write(data);
		}
	}

	public void exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
			Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords, OutputStream stream)
			throws SEException, IOException {
		stream.write(exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate,
				endDate, maximumNumberRecords));
	}

	/**
	 * A TAR of the certificate and the log messages that pass every given filter (null leaves a
	 * filter out). An export without any filter marks all stored data as exported.
	 */
	public byte[] exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
			Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords) throws SEException {
		Device d = device();
		synchronized (d) {
			if (clientId != null && !d.clients.contains(clientId)) {
				throw new ErrorIdNotFound("Unknown client id " + clientId);
			}
			List<Log> selected = new ArrayList<>();
			for (Log log : d.logs) {
				if ((clientId == null || clientId.equals(log.clientId))
						&& (transactionNumber == null || log.transactionNumber == transactionNumber)
						&& (startTransactionNumber == null || log.transactionNumber >= startTransactionNumber)
						&& (endTransactionNumber == null || log.transactionNumber <= endTransactionNumber)
						&& (startDate == null || log.logTime >= startDate) && (endDate == null || log.logTime <= endDate)) {
					selected.add(log);
				}
			}
			if (selected.isEmpty() && (transactionNumber != null || startTransactionNumber != null || endTransactionNumber != null)) {
				throw new ErrorTransactionNumberNotFound("No transaction in the given numbers");
			}
			if (maximumNumberRecords != null && selected.size() > maximumNumberRecords) {
				throw new ErrorTooManyRecords(selected.size() + " records match, more than " + maximumNumberRecords);
			}
			if (clientId == null && transactionNumber == null && startTransactionNumber == null
					&& endTransactionNumber == null && startDate == null && endDate == null && maximumNumberRecords == null) {
				d.exportedUpTo = d.logs.size();
			}
			return tar(d, selected);
		}
	}

	/** A TAR of the log messages signed after the given signature counter, at most the given number. */
	public void exportMoreData(Long previousSignatureCounter, Long maximumNumberRecords, OutputStream stream)
			throws SEException, IOException {
		Device d = device();
		byte[] data;
		synchronized (d) {
			List<Log> selected = new ArrayList<>();
			for (Log log : d.logs) {
				if ((previousSignatureCounter == null || log.signatureCounter > previousSignatureCounter)
						&& (maximumNumberRecords == null || selected.size() < maximumNumberRecords)) {
					selected.add(log);
				}
			}
			data = tar(d, selected);
		}
		stream.write(data);
	}

	public byte[] exportCertificates() throws SEException {
		Device d = device();
		return tar(d, List.of());
	}

	public byte[] getCertificate() throws SEException {
		return device().certificate.clone();
	}

	public long getCertificateExpirationDate() throws SEException {
		return device().notAfter;
	}

	/** SEQUENCE { SEQUENCE { OCTET STRING key serial number } } */
	public byte[] exportSerialNumbers() throws SEException {
		return Der.seq(Der.seq(Der.octets(device().serial)));
	}

	/** The public key as the uncompressed point 04||X||Y. */
	public byte[] exportPublicKey() throws SEException {
		return device().publicKey.clone();
	}

	public byte[] getSignatureAlgorithm() throws SEException {
		device();
		return SIGNATURE_ALGORITHM.clone();
	}

	/** Deletes the stored log messages once all of them have been exported. */
	public void deleteStoredData() throws SEException {
		Device d = device();
		synchronized (d) {
			requireUser(d, ADMIN);
			if (d.exportedUpTo < d.logs.size()) {
				throw new ErrorUnexportedStoredData((d.logs.size() - d.exportedUpTo) + " log messages are not exported");
			}
			d.logs.clear();
			d.exportedUpTo = 0;
		}
	}

	public long getMaxNumberOfClients() throws SEException {
		device();
		return MAX_CLIENTS;
	}

	public long getCurrentNumberOfClients() throws SEException {
		Device d = device();
		synchronized (d) {
			return d.clients.size();
		}
	}

	public long getMaxNumberOfTransactions() throws SEException {
		device();
		return MAX_OPEN_TRANSACTIONS;
	}

	public long getCurrentNumberOfTransactions() throws SEException {
		Device d = device();
		synchronized (d) {
			return d.openTransactions.size();
		}
	}

	public long getTransactionCounter() throws SEException {
		Device d = device();
		synchronized (d) {
			return d.transactionCounter;
		}
	}

	public long getSignatureCounter() throws SEException {
		Device d = device();
		synchronized (d) {
			return d.signatureCounter;
		}
	}

	public long getTotalLogMemory() throws SEException {
		device();
		return TOTAL_LOG_MEMORY;
	}

	public long getAvailableLogMemory() throws SEException {
		Device d = device();
		synchronized (d) {
			return TOTAL_LOG_MEMORY - d.logs.stream().mapToLong(log -> log.message.length).sum();
		}
	}

	/** Rises with the signatures written, one step per million. */
	public int getWearIndicator() throws SEException {
		Device d = device();
		synchronized (d) {
			// The wear figure is derived from the signature counter, not read from storage
			// hardware. It is 0 until one million signatures and reaches its cap of 255 at 255
			// million.
			return (int) Math.min(255, d.signatureCounter / 1_000_000);
		}
	}

	/** Seconds after the last updateTime until the TSE falls back to noTime. */
	public int getTimeSyncInterval() throws SEException {
		device();
		return TIME_SYNC_INTERVAL;
	}

	public SyncVariants getTimeSyncVariant() throws SEException {
		device();
		// Always unixTime, so updateTime takes plain seconds. The device clock is this process's
		// clock plus the offset stored by the last updateTime.
		return SyncVariants.unixTime;
	}

	private static User user(Device d, String userId) throws SEException {
		User user = d.users.get(userId);
		if (user == null) {
			throw new ErrorUserIdNotManaged("Unknown user " + userId);
		}
		return user;
	}

	private static void requireUser(Device d, String... userIds) throws SEException {
		for (String userId : userIds) {
			if (d.users.get(userId).loggedIn) {
				return;
			}
		}
		for (User user : d.users.values()) {
			if (user.loggedIn) {
				throw new ErrorUserNotAuthorized(String.join(" or ", userIds) + " must be logged in");
			}
		}
		throw new ErrorUserNotAuthenticated(String.join(" or ", userIds) + " must be logged in");
	}

	private static void notDisabled(Device d) throws SEException {
		if (d.disabled) {
			throw new ErrorSecureElementDisabled("The TSE is disabled");
		}
	}

	private static void initialized(Device d) throws SEException {
		notDisabled(d);
		if (!d.initialized) {
			throw new ErrorSeApiNotInitialized("The TSE is not initialized");
		}
	}

	private static void ready(Device d, String clientId) throws SEException {
		initialized(d);
		if (d.deactivated) {
			throw new ErrorSeApiDeactivated("The TSE is deactivated");
		}
		if (!d.timeValid()) {
			throw new ErrorTimeNotSet("The time of the TSE is not set");
		}
		if (!d.clients.contains(clientId)) {
			throw new ErrorNoERS("The client " + clientId + " is not registered");
		}
	}

	private static void openTransaction(Device d, String clientId, long transactionNumber) throws SEException {
		if (!clientId.equals(d.openTransactions.get(transactionNumber))) {
			throw new ErrorNoTransaction("No open transaction " + transactionNumber + " of client " + clientId);
		}
	}

	/**
	 * Signs a transaction log message: the signature (ecdsa-plain-SHA256) covers the concatenated
	 * DER fields from the version to the log time; the message is their SEQUENCE with the
	 * signature appended as OCTET STRING.
	 */
	private static Log log(Device d, String operation, String clientId, byte[] processData, String processType,
			byte[] additionalData, long transactionNumber) throws SEException {
		Log log = new Log();
		log.operation = operation;
		log.clientId = clientId;
		log.transactionNumber = transactionNumber;
		log.signatureCounter = d.signatureCounter + 1;
		log.logTime = d.time();
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		signed.writeBytes(Der.integer(2));
		signed.writeBytes(Der.oid("0.4.0.127.0.7.3.7.1.1"));
		signed.writeBytes(Der.tlv(0x80, operation.getBytes(StandardCharsets.US_ASCII)));
		signed.writeBytes(Der.tlv(0x81, clientId.getBytes(StandardCharsets.UTF_8)));
		signed.writeBytes(Der.tlv(0x82, processData == null ? new byte[0] : processData));
		signed.writeBytes(Der.tlv(0x83, processType == null ? new byte[0] : processType.getBytes(StandardCharsets.UTF_8)));
		if (additionalData != null && additionalData.length > 0) {
			signed.writeBytes(Der.tlv(0x84, additionalData));
		}
		signed.writeBytes(Der.tlv(0x85, BigInteger.valueOf(transactionNumber).toByteArray()));
		signed.writeBytes(Der.octets(d.serial));
		signed.writeBytes(SIGNATURE_ALGORITHM);
		signed.writeBytes(Der.integer(log.signatureCounter));
		signed.writeBytes(Der.integer(log.logTime));
		byte[] signature;
		try {
			Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
			signer.initSign(d.keyPair.getPrivate());
			signer.update(signed.toByteArray());
			signature = signer.sign();
		} catch (GeneralSecurityException e) {
			throw new ErrorStorageFailure("Signing failed: " + e);
		}
		log.message = Der.seq(signed.toByteArray(), Der.octets(signature));
		d.signatureCounter = log.signatureCounter;
		d.logs.add(log);
		d.lastLogMessage = log.message;
		return log;
	}

	private static byte[] signatureOf(Log log) {
		return Arrays.copyOfRange(log.message, log.message.length - 64, log.message.length);
	}

	private static byte[] tar(Device d, List<Log> logs) {
		Tar tar = new Tar();
		long now = d.time();
		tar.add(HexFormat.of().formatHex(d.serial) + "_X509.cer", d.certificate, now);
		for (Log log : logs) {
			tar.add("Unixt_" + log.logTime + "_Sig-" + log.signatureCounter + "_Log-Tra_No-" + log.transactionNumber
					+ "_" + log.operation.replace("Transaction", "") + "_Client-" + log.clientId + ".log", log.message,
					log.logTime);
		}
		return tar.toByteArray();
	}

	private static byte[] utcTime(long unixTime) {
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return Der.tlv(0x17, format.format(new Date(unixTime * 1000)).getBytes(StandardCharsets.US_ASCII));
	}
}
