/*
 * Exposes the TSE adapter's operations as plain methods. Each method fetches the shared
 * TSEAdapterCryptovision singleton and returns early with a neutral value (null, -1, an empty
 * array or nothing) when it is absent. Otherwise it forwards the call, converting Base64 text to
 * bytes and adapter results to the common result classes. prepareForLogging walks the device from
 * notInitialized through noTime to active, logging in Admin or TimeAdmin before each step and out
 * at the end. Admin-guarded operations follow the same order: authenticate, act, logOut.
 * getExceptionDescription turns thrown adapter and custom exceptions into readable messages.
 */
package net.pelnono.pos.peripherals.rest;

import com.cryptovision.SEAPI.TSE;
import com.cryptovision.SEAPI.exceptions.ErrorFinishTransactionFailed;
import com.cryptovision.SEAPI.exceptions.ErrorIdNotFound;
import com.cryptovision.SEAPI.exceptions.ErrorNoERS;
import com.cryptovision.SEAPI.exceptions.ErrorNoTransaction;
import com.cryptovision.SEAPI.exceptions.ErrorSeApiDeactivated;
import com.cryptovision.SEAPI.exceptions.ErrorSeApiNotDeactivated;
import com.cryptovision.SEAPI.exceptions.ErrorSeApiNotInitialized;
import com.cryptovision.SEAPI.exceptions.ErrorSecureElementDisabled;
import com.cryptovision.SEAPI.exceptions.ErrorStartTransactionFailed;
import com.cryptovision.SEAPI.exceptions.ErrorStorageFailure;
import com.cryptovision.SEAPI.exceptions.ErrorTSECommandDataInvalid;
import com.cryptovision.SEAPI.exceptions.ErrorTSECommunicationError;
import com.cryptovision.SEAPI.exceptions.ErrorTimeNotSet;
import com.cryptovision.SEAPI.exceptions.ErrorTooManyRecords;
import com.cryptovision.SEAPI.exceptions.ErrorTransactionNumberNotFound;
import com.cryptovision.SEAPI.exceptions.ErrorUnexportedStoredData;
import com.cryptovision.SEAPI.exceptions.ErrorUpdateTransactionFailed;
import com.cryptovision.SEAPI.exceptions.ErrorUserIdNotManaged;
import com.cryptovision.SEAPI.exceptions.ErrorUserNotAuthenticated;
import com.cryptovision.SEAPI.exceptions.ErrorUserNotAuthorized;
import com.cryptovision.SEAPI.exceptions.GetInstanceException;
import com.cryptovision.SEAPI.exceptions.SEException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import net.pelnono.pos.tse.TSEAdapterCryptovision;
import net.pelnono.pos.tse.common.exceptions.ErrorTSEResponseDataInvalid;
import net.pelnono.pos.tse.common.exceptions.ErrorTooManyOpenTransactions;
import net.pelnono.pos.tse.common.exceptions.InvalidLengthException;
import net.pelnono.pos.tse.common.exceptions.InvalidPinStateException;
import net.pelnono.pos.tse.common.resultclasses.FinishTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.GetOpenTransactionsResult;
import net.pelnono.pos.tse.common.resultclasses.LifeCycleState;
import net.pelnono.pos.tse.common.resultclasses.StartTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.UpdateTransactionResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Base64Utils;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * Holds no state of its own: every call reads TSEAdapterCryptovision.getInstance() afresh, so
 * every instance of this controller works against whatever that static accessor returns at the
 * moment of the call.
 */
public class TSEController_v2 {

	protected static final Logger LOGGER = LoggerFactory.getLogger(TSEController_v2.class);

	public TSEController_v2() {
		LOGGER.info("instantiated");
	}

	public boolean isFirmwareV1() throws SEException, IOException {
		TSEAdapterCryptovision instance = TSEAdapterCryptovision.getInstance();
		if (instance == null) {
			return false;
		}
		return instance.isFirmwareV1();
	}

	/**
	 * Logs each stage, so a missing adapter shows up in the log. When getInstance yields null the
	 * method returns a descriptive text instead of a version, so callers always get a String and
	 * cannot treat every result as a real version.
	 */
	public String getImplementationVersion() throws SEException, IOException {
		LOGGER.info("Try to get TSE implementation version.");

		TSEAdapterCryptovision instance = TSEAdapterCryptovision.getInstance();
		if (instance != null) {
			LOGGER.info("Got TSE instance.");
			String implVersion = instance.getImplementationVersionString();
			LOGGER.info("Got the following TSE implementation version: " + implVersion);

			return implVersion;
		} else {
			return TSEAdapterCryptovision.class.getSimpleName() + " instance == null!";
		}
	}

	/**
	 * Converts between the adapter's enum and the common LifeCycleState by position. The adapter
	 * constant's ordinal is narrowed to a byte and handed to LifeCycleState.from, so both enums
	 * must list their states in the same order. Returns null when no adapter is available.
	 */
	public LifeCycleState getLifeCycleState() throws SEException, IOException, ErrorTSEResponseDataInvalid {
		if (TSEAdapterCryptovision.getInstance() != null) {
			return LifeCycleState.from((byte) TSEAdapterCryptovision.getInstance().getLifeCycleState().ordinal());
		}
		return null;
	}

	/**
	 * Returns the common enum's ordinal, or -1 both when there is no adapter and when
	 * getLifeCycleState yields null. Ordinals start at 0, so -1 never collides with a real state.
	 */
	public int getLifeCycleStateOrdinal() throws SEException, IOException, ErrorTSEResponseDataInvalid {
		if (TSEAdapterCryptovision.getInstance() != null) {
			LifeCycleState lcs = getLifeCycleState();
			if (lcs != null) {
				return lcs.ordinal();
			}
		}
		return -1;
	}

	/**
	 * Starts from an empty array, so callers without an adapter get length 0 rather than null. A
	 * caller that reads element 0 must first make sure an adapter exists, as prepareForLogging
	 * does with its early return.
	 */
	public boolean[] getPinStatus() throws SEException, IOException {
		boolean[] result = new boolean[] {};

		TSEAdapterCryptovision inst = TSEAdapterCryptovision.getInstance();
		if (inst != null) {
			result = inst.getPinStatus();
		}

		return result;
	}

	/**
	 * Each string is turned into bytes with the platform default charset, so the length rules
	 * count bytes, not characters, and a non-ASCII character may count as more than one. For
	 * example, an admin PIN of 8 ASCII digits passes, while a 7-digit PIN throws
	 * InvalidLengthException before the device is touched.
	 */
	public void initializePinValues(String adminPIN, String adminPUK, String timePIN, String timePUK)
			throws SEException, IOException, InvalidLengthException, InvalidPinStateException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return;
		}

		byte[] decodedAdminPin = adminPIN.getBytes();
		byte[] decodedAdminPuk = adminPUK.getBytes();
		byte[] decodedTimePin = timePIN.getBytes();
		byte[] decodedTimePuk = timePUK.getBytes();
		// All four lengths are checked before anything is sent, so a single wrong value rejects
		// the whole set and nothing is stored on the device.
		if ((decodedAdminPin != null && decodedAdminPin.length != 8)
				|| (decodedAdminPuk != null && decodedAdminPuk.length != 10)
				|| (decodedTimePin != null && decodedTimePin.length != 8)
				|| (decodedTimePuk != null && decodedTimePuk.length != 10)) {
			throw new InvalidLengthException(
					"The PINs must consist of exactly 8 characters/bytes! The PUKs must consist of exactly 10 characters/bytes");
		}

		// Element 0 of the PIN status must be true for the values to be set; false is taken to
		// mean the credentials are already present. prepareForLogging tests the same element
		// before calling this method, so during setup this throw is not reached.
		if (!TSEAdapterCryptovision.getInstance().getPinStatus()[0]) {
			throw new InvalidPinStateException(
					"The PINs/PUKs are already set. For resetting them, first deactivate the TSE.");
		}

		TSEAdapterCryptovision.getInstance().initializePinValues(decodedAdminPin, decodedAdminPuk, decodedTimePin,
				decodedTimePuk);
	}

	/**
	 * The device expects an authenticated admin here; prepareForLogging calls this right after
	 * authenticating Admin and before re-reading the life cycle state.
	 */
	public void initialize() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return;
		}

		TSEAdapterCryptovision.getInstance().initialize();
	}

	/**
	 * Brings the device to a usable state in one call. Each block re-reads the life cycle state,
	 * so the next block sees the state the previous step produced, and a device that is already
	 * active skips straight to client registration. The two flags record which users were logged
	 * in, so only those are logged out. The logouts also run when a step throws; the exception
	 * still propagates after them.
	 */
	public void prepareForLogging(String adminPIN, String adminPUK, String timePIN, String timePUK, String clientId)
			throws SEException, IOException, InvalidLengthException, InvalidPinStateException, ErrorTSEResponseDataInvalid {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return;
		}

		boolean adminLoggedIn = false;
		boolean timeAdminLoggedIn = false;
		// These user ids are passed verbatim to the adapter; deactivateTSE, activateTSE and the
		// delete methods use the same "Admin" literal.
		String adminUser = "Admin";
		String timeUser = "TimeAdmin";

		LifeCycleState lifecycleState = getLifeCycleState();

		try {
			// Example: a fresh device reports notInitialized, gets its PINs if still unset, is
			// initialized under Admin, and is then re-read. If it now reports noTime, the next block
			// handles that in the same call.
			if (lifecycleState == LifeCycleState.notInitialized) {
				if (getPinStatus()[0]) {
					// Initialize PIN values only if they are not already set:
					initializePinValues(adminPIN, adminPUK, timePIN, timePUK);
				}
				// initialize needs Admin to be logged in. The flag is set right after authentication,
				// so the final logout matches even if later steps change nothing.
				authenticateUser(adminUser, adminPIN);
				adminLoggedIn = true;
				initialize();
				lifecycleState = getLifeCycleState();
			}

			if (lifecycleState == LifeCycleState.noTime) {
				// The clock is set by TimeAdmin, which is a different user from Admin, so a second
				// login with the time PIN is needed.
				authenticateUser(timeUser, timePIN);
				timeAdminLoggedIn = true;
				updateTime();
				lifecycleState = getLifeCycleState();
			}

			// Registration happens only for a non-empty clientId and only once the state is active; a
			// null or empty id ends setup without mapping any client. Admin may authenticate a second
			// time here if the first block already did so, and the flag simply stays true.
			if (clientId != null && !clientId.equals("") && lifecycleState == LifeCycleState.active) {
				authenticateUser(adminUser, adminPIN);
				adminLoggedIn = true;
				registerPOS(clientId);
			}

		} finally {
			// Each user is logged out once, whichever of the blocks above ran.
			if (adminLoggedIn) {
				logOut(adminUser);
			}

			if (timeAdminLoggedIn) {
				logOut(timeUser);
			}
		}
	}

	/**
	 * Admin-guarded with the usual order of authenticate, change state, log out. If authentication
	 * or the state change throws, logOut is not reached and Admin stays logged in.
	 */
	public void deactivateTSE(String adminPIN) throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return;
		}

		String adminUser = "Admin";
		authenticateUser(adminUser, adminPIN);
		TSEAdapterCryptovision.getInstance().deactivateTSE();
		logOut(adminUser);
	}

	/**
	 * Mirror of deactivateTSE, using the same authenticate, act, logOut sequence with the admin
	 * PIN.
	 */
	public void activateTSE(String adminPIN) throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return;
		}

		String adminUser = "Admin";
		authenticateUser(adminUser, adminPIN);
		TSEAdapterCryptovision.getInstance().activateTSE();
		logOut(adminUser);
	}

	/**
	 * Binds the client id to the key identified by the 32-byte serial number that getSerialNumber
	 * reads. prepareForLogging calls this only after Admin has authenticated.
	 */
	public void registerPOS(String clientId) throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return;
		}

		byte[] serialNumber = getSerialNumber();
		TSEAdapterCryptovision.getInstance().mapERStoKey(clientId, serialNumber);
	}

	// [begin] serial number

	@GetMapping(path = ("/getSerialNumber"))
	public byte[] getSerialNumber() throws SEException, IOException {
		// Returns an empty array rather than null when there is no adapter, unlike most other
		// byte-array methods here.
		if (TSEAdapterCryptovision.getInstance() == null) {
			return new byte[] {};
		}

		// The copy that follows keeps bytes 6 through 37, which is 38 - 6 = 32 bytes.
		// Arrays.copyOfRange pads with zeros if the export is shorter than 38 bytes and throws if
		// it is shorter than 6.
		byte[] serialNumbersInASN1 = TSEAdapterCryptovision.getInstance().exportSerialNumbers();

		// The serial number is taken from a fixed position inside the ASN.1 structure:
		// SEQUENCE {SEQUENCE {OCTET STRING {}}}
		byte[] serialNumber = Arrays.copyOfRange(serialNumbersInASN1, 6, 38);

		return serialNumber;
	}

	// [end] serial number

	public void updateTime() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return;
		}

		// The device clock is set in whole seconds since the epoch. Dividing currentTimeMillis by
		// 1000 truncates, so 1,700,000,000,999 ms becomes 1,700,000,000 s. prepareForLogging calls
		// this with TimeAdmin logged in.
		TSEAdapterCryptovision.getInstance().updateTime(System.currentTimeMillis() / 1000L);
	}

	public void disableSecureElement() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return;
		}

		TSEAdapterCryptovision.getInstance().disableSecureElement();
	}

	// [begin] transactions

	public StartTransactionResult startTransaction(String clientId, String processDataInBase64, String processType,
			String additionalDataInBase64) throws SEException, IOException, ErrorTooManyOpenTransactions {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return null;
		}

		StartTransactionResult result = null;
		try {
			// Both payloads arrive as Base64 text and are decoded here, so malformed text fails in
			// the decoder before the device is called. An empty string decodes to an empty array.
			byte[] processData = Base64Utils.decodeFromString(processDataInBase64);
			byte[] additionalData = Base64Utils.decodeFromString(additionalDataInBase64);

			TSE.StartTransactionResult originalResult = TSEAdapterCryptovision.getInstance().startTransaction(clientId,
					processData, processType, additionalData);

			// Copies the adapter's fields into the common result type, so callers do not depend on
			// the adapter's nested class.
			result = new StartTransactionResult(originalResult.logTime, originalResult.serialNumber,
					originalResult.signatureCounter, originalResult.signatureValue, originalResult.transactionNumber);

			return result;
		} catch (ErrorStartTransactionFailed e) {
			// A failed start is reclassified. If the open-transaction count has reached the
			// maximum (for example 10 open of 10 allowed), it becomes ErrorTooManyOpenTransactions
			// with the same message; otherwise the original exception is rethrown. Both counts are
			// read only after the failure, so they reflect the state at that moment.
			if (getCurrentNumberOfTransactions() >= getMaxNumberOfTransactions()) {
				throw new ErrorTooManyOpenTransactions(e.getMessage());
			} else {
				throw e;
			}
		}

	}

	public UpdateTransactionResult updateTransaction(String clientId, long transactionNumber,
			String processDataInBase64, String processType) throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return null;
		}

		// Decodes the same way as startTransaction. Unlike startTransaction, a failure is not
		// reclassified and propagates exactly as thrown.
		byte[] processData = Base64Utils.decodeFromString(processDataInBase64);

		TSE.UpdateTransactionResult originalResult = TSEAdapterCryptovision.getInstance().updateTransaction(clientId,
				transactionNumber, processData, processType);

		return new UpdateTransactionResult(originalResult.logTime, originalResult.serialNumber,
				originalResult.signatureCounter, originalResult.signatureValue);
	}

	public FinishTransactionResult finishTransaction(String clientId, long transactionNumber,
			String processDataInBase64, String processType) throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return null;
		}

		byte[] processData = Base64Utils.decodeFromString(processDataInBase64);

		// The last argument is always null here, so no additional data is passed when a
		// transaction is finished.
		TSE.FinishTransactionResult originalResult = TSEAdapterCryptovision.getInstance().finishTransaction(clientId,
				transactionNumber, processData, processType, null);

		return new FinishTransactionResult(originalResult.logTime, originalResult.serialNumber,
				originalResult.signatureCounter, originalResult.signatureValue);
	}

	public GetOpenTransactionsResult getOpenTransactions() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return null;
		}

		return new GetOpenTransactionsResult(TSEAdapterCryptovision.getInstance().getOpenTransactions());
	}

	/**
	 * Exports to a named file after normalizing the filters. An empty clientId and any numeric
	 * filter equal to 0 become null, so 0 (or leaving it out) is the caller's way of leaving a filter
	 * unset. fileName must not be null, because trim dereferences the name.
	 */
	public void exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
			Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords, String fileName)
			throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return;
		}

		fileName = fileName.trim();

		if (clientId != null && clientId.equals("")) {
			clientId = null;
		}

		if (transactionNumber != null && transactionNumber == 0) {
			transactionNumber = null;
		}

		if (startTransactionNumber != null && startTransactionNumber == 0) {
			startTransactionNumber = null;
		}

		if (endTransactionNumber != null && endTransactionNumber == 0) {
			endTransactionNumber = null;
		}

		if (startDate != null && startDate == 0) {
			startDate = null;
		}

		if (endDate != null && endDate == 0) {
			endDate = null;
		}

		if (maximumNumberRecords != null && maximumNumberRecords == 0) {
			maximumNumberRecords = null;
		}

		// The name gets a .tar suffix when it lacks one: " export " is first trimmed to "export"
		// and then becomes "export.tar", while "data.tar" is left unchanged.
		if (!fileName.endsWith(".tar")) {
			fileName += ".tar";
		}

		TSEAdapterCryptovision.getInstance().exportData(clientId, transactionNumber, startTransactionNumber,
				endTransactionNumber, startDate, endDate, maximumNumberRecords, fileName);
	}

	/**
	 * Streaming variant: unlike the file and Base64 variants, it passes every filter through
	 * unchanged, so 0 values reach the adapter exactly as given.
	 */
	public void exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
			Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords, OutputStream stream)
			throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return;
		}

		TSEAdapterCryptovision.getInstance().exportData(clientId, transactionNumber, startTransactionNumber,
				endTransactionNumber, startDate, endDate, maximumNumberRecords, stream);
	}

	/**
	 * Returns the export as Base64 text. It applies the same 0-to-null and empty-clientId
	 * normalization as the file variant but needs no file name, and it returns null when there is
	 * no adapter.
	 */
	public String exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
			Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords)
			throws SEException, IOException {
		String result = null;
		if (TSEAdapterCryptovision.getInstance() == null) {
			return result;
		}

		if (clientId != null && clientId.equals("")) {
			clientId = null;
		}

		if (transactionNumber != null && transactionNumber == 0) {
			transactionNumber = null;
		}

		if (startTransactionNumber != null && startTransactionNumber == 0) {
			startTransactionNumber = null;
		}

		if (endTransactionNumber != null && endTransactionNumber == 0) {
			endTransactionNumber = null;
		}

		if (startDate != null && startDate == 0) {
			startDate = null;
		}

		if (endDate != null && endDate == 0) {
			endDate = null;
		}

		if (maximumNumberRecords != null && maximumNumberRecords == 0) {
			maximumNumberRecords = null;
		}

		byte[] data = TSEAdapterCryptovision.getInstance().exportData(clientId, transactionNumber,
				startTransactionNumber, endTransactionNumber, startDate, endDate, maximumNumberRecords);

		// The whole export is held in memory and then encoded, so the text is about four thirds
		// the size of the data: 3 MB of export gives roughly 4 MB of text.
		result = Base64Utils.encodeToString(data);

		return result;
	}

	/**
	 * Forwards all arguments unchanged to the adapter, with none of the 0-to-null normalization
	 * that the exportData variants apply.
	 */
	public void exportMoreData(byte[] serialNumberKey, Long previousSignatureCounter, Long maximumNumberRecords,
			OutputStream stream) throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return;
		}

		TSEAdapterCryptovision.getInstance().exportMoreData(serialNumberKey, previousSignatureCounter,
				maximumNumberRecords, stream);
	}

	// [begin] ASN.1 reading functions

	public byte[] exportCertificates() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return null;
		}

        return TSEAdapterCryptovision.getInstance().exportCertificates();
	}

	/**
	 * Reads the key serial number through getSerialNumber and passes it to the adapter to look up
	 * that key's certificate expiration; -1 marks a missing adapter.
	 */
	public long getCertificateExpirationDate() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return -1;
		}

		byte[] serialNumberKey = getSerialNumber();

		return TSEAdapterCryptovision.getInstance().getCertificateExpirationDate(serialNumberKey);
	}

	public byte[] getERSMappings() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return null;
		}

		return TSEAdapterCryptovision.getInstance().getERSMappings();
	}

	/**
	 * Mapped to a GET path; the raw bytes are returned as the adapter delivers them, with no
	 * decoding.
	 */
	@GetMapping(path = ("/readLogMessage"))
	public byte[] readLogMessage() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return null;
		}

		return TSEAdapterCryptovision.getInstance().readLogMessage();
	}

	/**
	 * Returns the full serial-number export from which getSerialNumber slices its 32 bytes.
	 */
	public byte[] exportSerialNumbers() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return null;
		}

		return TSEAdapterCryptovision.getInstance().exportSerialNumbers();
	}

	/**
	 * The count queries return -1 when there is no adapter, a value no real count can take, so
	 * callers can tell a missing device apart from zero.
	 */
	@GetMapping(path = ("/getMaxNumberOfClients"))
	public long getMaxNumberOfClients() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return -1;
		}

		return TSEAdapterCryptovision.getInstance().getMaxNumberOfClients();
	}

	public long getCurrentNumberOfClients() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return -1;
		}

		return TSEAdapterCryptovision.getInstance().getCurrentNumberOfClients();
	}

	@GetMapping(path = ("/getMaxNumberOfTransactions"))
	public long getMaxNumberOfTransactions() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return -1;
		}

		return TSEAdapterCryptovision.getInstance().getMaxNumberOfTransactions();
	}

	/**
	 * startTransaction compares this value with getMaxNumberOfTransactions to decide whether a
	 * failed start should be reported as too many open transactions.
	 */
	public long getCurrentNumberOfTransactions() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return -1;
		}

		return TSEAdapterCryptovision.getInstance().getCurrentNumberOfTransactions();
	}

	@GetMapping(path = ("/getTransactionCounter"))
	public long getTransactionCounter() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return -1;
		}

		return TSEAdapterCryptovision.getInstance().getTransactionCounter();
	}

	public long getTotalLogMemory() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return -1;
		}

		return TSEAdapterCryptovision.getInstance().getTotalLogMemory();
	}

	@GetMapping(path = ("/getAvailableLogMemory"))
	public long getAvailableLogMemory() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return -1;
		}

		return TSEAdapterCryptovision.getInstance().getAvailableLogMemory();
	}

	public int getWearIndicator() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return -1;
		}

		return TSEAdapterCryptovision.getInstance().getWearIndicator();
	}

	/**
	 * Selects the key by the same 32-byte serial number used by registerPOS and
	 * getCertificateExpirationDate, then reads that key's counter.
	 */
	public long getSignatureCounter() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return -1;
		}

		byte[] serialNumberKey = getSerialNumber();
		return TSEAdapterCryptovision.getInstance().getSignatureCounter(serialNumberKey);
	}

	/**
	 * Takes the key serial number as Base64 text from the caller, unlike getSignatureCounter,
	 * which reads it from the device itself.
	 */
	public byte[] exportPublicKey(String serialNumberKeyBase64) throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return null;
		}

		byte[] serialNumberKey = Base64Utils.decodeFromString(serialNumberKeyBase64);

		return TSEAdapterCryptovision.getInstance().exportPublicKey(serialNumberKey);
	}

	public byte[] getSignatureAlgorithm() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return null;
		}

		return TSEAdapterCryptovision.getInstance().getSignatureAlgorithm();
	}

	/**
	 * Decodes the DER algorithm identifier by hand and returns "" when any check fails. An empty
	 * result therefore means unrecognized, and null means only that there is no adapter.
	 */
	public String getSignatureAlgorithmString() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return null;
		}

		// the signature algorithm comes according to DER in the following form:
		// SEQUENCE { OBJECT IDENTIFIER value }

		String result = "";

		byte[] encodedSigAlgo = TSEAdapterCryptovision.getInstance().getSignatureAlgorithm();

		// Each nesting level checks the tag, that the content length equals the declared length
		// byte, and that there are at least two bytes before reading further. Short or malformed
		// input therefore falls through to the empty result.
		if (encodedSigAlgo.length > 1) {
			// check if first value is 30 (SEQUENCE)
			byte sequenceByte = encodedSigAlgo[0];
			if (sequenceByte == 0x30) {

				// get length information of encoded sequence
				byte lengthByte = encodedSigAlgo[1];

				// decode the content of the sequence
				byte[] encodedSequence = Arrays.copyOfRange(encodedSigAlgo, 2, encodedSigAlgo.length);

				// check, if the content fits the indicated length
				if (encodedSequence.length == lengthByte) {
					if (lengthByte > 1) {
						// check if first value is 06 (OBJECT IDENTIFIER)
						byte objectIdentifierByte = encodedSequence[0];
						if (objectIdentifierByte == 0x06) {

							// get length information of encoded object identifier
							byte lengthByte2 = encodedSequence[1];

							// decode the content of the object identifier
							byte[] encodedAlgoNumber = Arrays.copyOfRange(encodedSequence, 2, encodedSequence.length);

							// check, if the content fits the indicated length
							if (encodedAlgoNumber.length == lengthByte2) {
								// Each content byte becomes one decimal part, and the parts are
								// joined by dots, so bytes 4, 0, 127 give the text "4.0.127".
								if (lengthByte2 > 1) {
									// sum up to the one complete algorithm identification number
									String algoNumber = Byte.toString(encodedAlgoNumber[0]);
									for (int i = 1; i < encodedAlgoNumber.length; i++) {
										algoNumber += ("." + Byte.toString(encodedAlgoNumber[i]));
									}

									// strip the fixed OID prefix and get the algorithm number
									String[] algoNumberParts = algoNumber.split("4.0.127.0.7.1.1.4.");

									// interpret the algorithm number
									if (algoNumberParts.length > 1) {
										// split treats its argument as a regular expression in
										// which each dot matches any character. With the prefix at
										// the start, the text "4.0.127.0.7.1.1.4.1.3" splits into
										// "" and "1.3", and "1.3" then selects ecdsa-plain-SHA256.
										String algoLastPart = algoNumberParts[1];
										// Suffixes starting with 1 map to ecdsa variants and those
										// starting with 4 map to ecsdsa variants.
										switch (algoLastPart) {
										case "1.2":
											result = "ecdsa-plain-SHA224";
											break;
										case "1.3":
											result = "ecdsa-plain-SHA256";
											break;
										case "1.4":
											result = "ecdsa-plain-SHA384";
											break;
										case "1.5":
											result = "ecdsa-plain-SHA512";
											break;
										case "1.8":
											result = "ecdsa-plain-SHA3-224";
											break;
										case "1.9":
											result = "ecdsa-plain-SHA3-256";
											break;
										case "1.10":
											result = "ecdsa-plain-SHA3-384";
											break;
										case "1.11":
											result = "ecdsa-plain-SHA3-512";
											break;
										case "4.1":
											result = "ecsdsa-plain-SHA224";
											break;
										case "4.2":
											result = "ecsdsa-plain-SHA256";
											break;
										case "4.3":
											result = "ecsdsa-plain-SHA384";
											break;
										case "4.4":
											result = "ecsdsa-plain-SHA512";
											break;
										case "4.5":
											result = "ecsdsa-plain-SHA3-224";
											break;
										case "4.6":
											result = "ecsdsa-plain-SHA3-256";
											break;
										case "4.7":
											result = "ecsdsa-plain-SHA3-384";
											break;
										case "4.8":
											result = "ecsdsa-plain-SHA3-512";
											break;
										// An unlisted suffix keeps the empty string that result
										// was set to before decoding began.
										default:
											break;
										}
									}
								}
							}
						}
					}

				}
			}
		}

		return result;
	}

	public int getTimeSyncInterval() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return -1;
		}

		return TSEAdapterCryptovision.getInstance().getTimeSyncInterval();
	}

	// ToDo: Check which data type is the correct one.
	@GetMapping(path = ("/getTimeSyncVariant"))
	public String getTimeSyncVariant() throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return null;
		}

		// Returns the adapter's variant through toString, so callers get its text form rather than
		// the value itself.
		return TSEAdapterCryptovision.getInstance().getTimeSyncVariant().toString();
	}

	/**
	 * Deletes without exporting first. If the adapter throws ErrorUnexportedStoredData,
	 * getExceptionDescription tells the user to export all data first. The exception propagates
	 * before logOut, leaving Admin logged in.
	 */
	public void deleteStoredData(String adminPin) throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return;
		}

		authenticateUser("Admin", adminPin);

		try {
			TSEAdapterCryptovision.getInstance().deleteStoredData();
		} finally {
			logOut("Admin");
		}
	}

	/**
	 * Exports everything to a file before deleting. All filters are passed as 0 and clientId as
	 * "", which exportData turns into nulls, so no filter narrows the export. The export runs
	 * while Admin is logged in, and a failing export stops the method before deleteStoredData is
	 * called.
	 */
	public void deleteStoredDataAfterRequiredExportsToFile(String adminPin, String exportFile)
			throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return;
		}

		authenticateUser("Admin", adminPin);

		// exportData appends .tar to exportFile when the suffix is missing, so the file written
		// may not have the exact name passed in.
		try {
			exportData("", 0l, 0l, 0l, 0l, 0l, 0l, exportFile);

			TSEAdapterCryptovision.getInstance().deleteStoredData();
		} finally {
			logOut("Admin");
		}
	}

	/**
	 * Same sequence as the file variant, but the full export is returned as Base64 text after the
	 * device data has been deleted. The caller has to keep the returned string, because this
	 * method does not write it anywhere.
	 */
	public String deleteStoredDataAfterRequiredExports(String adminPin) throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return null;
		}

		authenticateUser("Admin", adminPin);

		String exportedData;
		try {
			exportedData = exportData("", 0l, 0l, 0l, 0l, 0l, 0l);

			TSEAdapterCryptovision.getInstance().deleteStoredData();
		} finally {
			logOut("Admin");
		}

		return exportedData;
	}

	/**
	 * PINs are sent as bytes in the platform default charset, matching how initializePinValues
	 * encodes them. Returns null when there is no adapter.
	 */
	public TSE.AuthenticateUserResult authenticateUser(String userId, String pin) throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return null;
		}

		return TSEAdapterCryptovision.getInstance().authenticateUser(userId, pin.getBytes());
	}

	/**
	 * Returns the ordinal of the authentication result, or -1 without an adapter. Callers that
	 * compare ordinals depend on the order of the adapter's enum.
	 */
	public int getAuthenticateUserOrdinal(String userId, String pin) throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return -1;
		}

		return authenticateUser(userId, pin).authenticationResult.ordinal();
	}

	public void logOut(String userId) throws SEException, IOException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return;
		}

		TSEAdapterCryptovision.getInstance().logOut(userId);
	}

	// ToDo: Use correct data type as return value
	public String unblockUser(String userId, String puk, String newPin) throws SEException, IOException {
		// Returns the adapter's authentication result as text. The PUK and new PIN go through the
		// same default-charset getBytes as the other credentials, and no length check is applied
		// here.
		if (TSEAdapterCryptovision.getInstance() == null) {
			return null;
		}

		return TSEAdapterCryptovision.getInstance().unblockUser(userId, puk.getBytes(), newPin.getBytes())
				.authenticationResult.toString();
	}

	public void close() throws IOException, SEException {
		if (TSEAdapterCryptovision.getInstance() == null) {
			return;
		}

		TSEAdapterCryptovision.getInstance().close();
	}

	/**
	 * Each branch tests one type with instanceof and the first match wins. Anything unlisted falls
	 * back to a generic text that appends the exception's localized message; a null message prints
	 * as "null" through string concatenation.
	 */
	public String getExceptionDescription(Exception exception) {
		String result;

		if (exception instanceof GetInstanceException) {
			result = "The TSE seems not to be available.";
		} else if (exception instanceof MissingServletRequestParameterException) {
			result = "A parameter that is needed for calls of this webservice operation was not present.";
		} else if (exception instanceof ErrorTSECommunicationError) {
			result = "A general error in communicating with the TSE occured.";
		} else if (exception instanceof ErrorSeApiNotInitialized) {
			result = "The TSE must be initialized before its first use. Call the function 'initialize' as an authenticated admin.";
		} else if (exception instanceof ErrorSecureElementDisabled) {
			result = "The TSE has been disabled.";
		} else if (exception instanceof ErrorSeApiNotDeactivated) {
			result = "The TSE cannot be activated, because it is already active (or disabled or not initialized).";
		} else if (exception instanceof ErrorTimeNotSet) {
			result = "The date and time of the TSE must be set before its first use. Call the function 'updateTime' as an authenticated time admin.";
		} else if (exception instanceof ErrorNoERS) {
			result = "A cash register for the given client ID has not been registered to the TSE.";
		} else if (exception instanceof ErrorNoTransaction) {
			result = "There is no open transaction for the passed transaction ID.";
		} else if (exception instanceof ErrorSeApiDeactivated) {
			result = "The TSE is currently deactivated. Call the function 'activateTSE' to reactivate it.";
		} else if (exception instanceof ErrorStartTransactionFailed) {
			result = "There tranaction start could not be logged.";
		} else if (exception instanceof ErrorUpdateTransactionFailed) {
			result = "There tranaction update could not be logged.";
		} else if (exception instanceof ErrorFinishTransactionFailed) {
			result = "There tranaction finish could not be logged.";
		} else if (exception instanceof ErrorIdNotFound) {
			result = "There client ID that was passed to the web service is unknown.";
		} else if (exception instanceof ErrorStorageFailure) {
			result = "There was a problem with the data export. A possible reason is that no data to be exported exists.";
		} else if (exception instanceof ErrorTooManyOpenTransactions) {
			result = "There are too many open transactions in the TSE. Close some of the open transactions by calling 'finishTransaction' before starting new transactions. Too see which transactions are currently open, call 'getOpenTransactions'.";
		} else if (exception instanceof ErrorTooManyRecords) {
			result = "The number of records that match the filter criteria is greater than the committed maximum number of records to export. For this reason the export was cancelled.";
		} else if (exception instanceof ErrorTransactionNumberNotFound) {
			result = "There were no transactions found in the committed interval of transaction numbers.";
		} else if (exception instanceof ErrorUnexportedStoredData) {
			result = "The TSE could not delete the data, because there exists stored data that has not been exported. First export all data using a call of 'exportData' or 'exportDataToFile' (without filter parameters).";
		} else if (exception instanceof ErrorUserIdNotManaged) {
			result = "The TSE could not identify the user who tried to authenticate.";
		} else if (exception instanceof ErrorUserNotAuthenticated) {
			result = "The TSE was called with a request for a restricted function. User authentication in advance is necessary.";
		} else if (exception instanceof ErrorUserNotAuthorized) {
			result = "The TSE was called with a request for a restricted function. The currently authenticated user(s) has/have no sufficient rights for this operation.";

			/**
			 * custom exceptions
			 */
		} else if (exception instanceof InvalidLengthException) {
			// These two messages correspond to the exceptions that initializePinValues throws for
			// wrong lengths and for credentials that are already set.
			result = "Invalid PIN and/or PUK length: The PINs must consist of exactly 8 characters/bytes! The PUKs must consist of exactly 10 characters/bytes";
		} else if (exception instanceof InvalidPinStateException) {
			result = "Error: The PINs/PUKs are already set. Re-setting them is not possible.";

			/**
			 * related to incorrectly committed parameters
			 */
		} else if (exception instanceof ErrorTSECommandDataInvalid) {
			result = "A unspecified error in communicating with the TSE occured, related to the committed parameters.";

			/**
			 * fall back (if exception type was not recognized)
			 */
		} else {
			result = "An unknown error occured. Also check the original exception:" + exception.getLocalizedMessage();
		}

		return result;
	}

}
