/*
 * Exposes the secure-element operations of the TSE adapter singleton as plain methods, converting
 * between caller-friendly forms (Base64 strings, zero-means-unset filters, common result classes)
 * and the adapter's own types. Every method first fetches TSEAdapterCryptovision_V3.getInstance()
 * and, when it is null, returns a neutral value (null, -1, an empty array or nothing) instead of
 * calling through. Admin-only operations follow one pattern: authenticate a user with a PIN, run
 * the adapter call, then log that user out. prepareForLogging strings the setup calls together in
 * lifecycle order, and getExceptionDescription turns the exceptions these calls raise into
 * user-facing text.
 */
package net.pelnono.pos.peripherals.rest;

import com.cryptovision.SEAPI_v3.TSE;
import com.cryptovision.SEAPI_v3.exceptions.ErrorFinishTransactionFailed;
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
import com.cryptovision.SEAPI_v3.exceptions.ErrorUpdateTransactionFailed;
import com.cryptovision.SEAPI_v3.exceptions.ErrorUserIdNotManaged;
import com.cryptovision.SEAPI_v3.exceptions.ErrorUserNotAuthenticated;
import com.cryptovision.SEAPI_v3.exceptions.ErrorUserNotAuthorized;
import com.cryptovision.SEAPI_v3.exceptions.GetInstanceException;
import com.cryptovision.SEAPI_v3.exceptions.SEException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import net.pelnono.pos.tse.common.exceptions.ErrorTooManyOpenTransactions;
import net.pelnono.pos.tse.common.exceptions.InvalidLengthException;
import net.pelnono.pos.tse.common.exceptions.InvalidPinStateException;
import net.pelnono.pos.tse.common.resultclasses.FinishTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.GetOpenTransactionsResult;
import net.pelnono.pos.tse.common.resultclasses.LifeCycleState;
import net.pelnono.pos.tse.common.resultclasses.StartTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.UpdateTransactionResult;
import net.pelnono.pos.tse_v3.TSEAdapterCryptovision_V3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Base64Utils;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * Holds no instance state: each call re-reads the adapter singleton, so the null guards are
 * evaluated per call and a missing adapter turns most methods into no-ops.
 */
public class TSEController_v3 {

	protected static final Logger LOGGER = LoggerFactory.getLogger(TSEController_v3.class);

	public TSEController_v3()
	{
		LOGGER.info("instantiated");
	}


	/**
	 * Unlike the other methods this one has no null guard, so it relies on getInstance returning
	 * an adapter.
	 */
	public boolean isFirmwareV1() throws SEException, IOException {
		TSEAdapterCryptovision_V3 instance = TSEAdapterCryptovision_V3.getInstance();
		return (instance.isFirmwareV1());
	}

	/**
	 * When no adapter exists it returns a diagnostic text instead of null, so callers always
	 * receive a non-null string.
	 */
	public String getImplementationVersion() throws Exception {
		LOGGER.info("Try to get TSE implementation version.");
		TSEAdapterCryptovision_V3 instance = TSEAdapterCryptovision_V3.getInstance();
		if (instance != null) {
			LOGGER.info("Got TSE instance.");
			String implVersion = instance.getImplementationVersionString();
			LOGGER.info("Got the following TSE implementation version: " + implVersion);
			return implVersion;
		}
		return "TSEAdapterCryptovision_V3 instance == null!";
	}

	/**
	 * The conversion goes through the adapter enum's ordinal, cast to a byte and handed to
	 * LifeCycleState.from, so the mapping is by position rather than by name; null is returned
	 * when no adapter exists.
	 */
	public LifeCycleState getLifeCycleState() throws Exception {
		LifeCycleState lifeCycleState = null;
		TSEAdapterCryptovision_V3 instance = TSEAdapterCryptovision_V3.getInstance();
		if (instance != null) {
			lifeCycleState = LifeCycleState.from((byte) TSEAdapterCryptovision_V3.getInstance().getLifeCycleState().ordinal());
		}
		return lifeCycleState;
	}

	/**
	 * Returns -1 both when no adapter exists and when the state could not be mapped; otherwise the
	 * ordinal of the common LifeCycleState, not of the adapter's enum.
	 */
	public int getLifeCycleStateOrdinal() throws Exception {
		TSEAdapterCryptovision_V3 instance = TSEAdapterCryptovision_V3.getInstance();
		if (instance == null)
			return -1;
		LifeCycleState lcs = getLifeCycleState();
		if (lcs != null)
		{
			return lcs.ordinal();
		}
		return -1;
	}

	/**
	 * Starts from an empty array so a missing adapter yields length 0; callers indexing element 0
	 * must check for an adapter first, as prepareForLogging does before reading getPinStatus()[0].
	 */
	public boolean[] getPinStatus() throws Exception {
		boolean[] result = new boolean[0];
		TSEAdapterCryptovision_V3 inst = TSEAdapterCryptovision_V3.getInstance();
		if (inst != null)
		{
			result = inst.getPinStatus();
		}
		return result;
	}


	/**
	 * Sets both PUKs and then the PINs for the Admin and TimeAdmin users in one go; a null
	 * argument throws NullPointerException at getBytes before any check runs.
	 */
	public void initializePinValues(String adminPIN, String adminPUK, String timePIN, String timePUK) throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null)
			return;

		// getBytes uses the platform default charset, so the length rule below counts bytes:
		// "12345678" passes as 8 bytes, while a PIN with a multi-byte character can fail even at 8
		// characters.
		byte[] decodedAdminPin = adminPIN.getBytes();
		byte[] decodedAdminPuk = adminPUK.getBytes();
		byte[] decodedTimePin = timePIN.getBytes();
		byte[] decodedTimePuk = timePUK.getBytes();

		// Any PIN that is not exactly 8 bytes or PUK that is not exactly 10 bytes rejects the
		// whole set before anything is written to the TSE.
		if (decodedAdminPin != null && decodedAdminPin.length != 8 || (decodedAdminPuk != null && decodedAdminPuk.length != 10)
				|| decodedTimePin != null && decodedTimePin.length != 8 || decodedTimePuk != null && decodedTimePuk.length != 10) {
			throw new InvalidLengthException("The PINs must consist of exactly 8 characters/bytes! The PUKs must consist of exactly 10 characters/bytes");
		} else if (!TSEAdapterCryptovision_V3.getInstance().getPinStatus()[0]) {
			throw new InvalidPinStateException("The PINs/PUKs are already set. For resetting them, first deactivate the TSE.");
		} else
		{
			// PUKs are written first because the unblockUser calls below take each freshly set PUK
			// to install the matching PIN.
			TSEAdapterCryptovision_V3.getInstance().initializePUK("Admin", decodedAdminPuk);
			TSEAdapterCryptovision_V3.getInstance().initializePUK("TimeAdmin", decodedTimePuk);
			TSEAdapterCryptovision_V3.getInstance().unblockUser("Admin", decodedAdminPuk, decodedAdminPin);
			TSEAdapterCryptovision_V3.getInstance().unblockUser("TimeAdmin", decodedTimePuk, decodedTimePin);
		}
	}

	public void initialize() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null)
			return;
		TSEAdapterCryptovision_V3.getInstance().initialize();
	}

	/**
	 * Walks the TSE through its lifecycle in one call: each stage re-reads the state, so a fresh
	 * TSE can go from notInitialized through noTime to active and get the client registered in a
	 * single pass.
	 */
	public void prepareForLogging(String adminPIN, String adminPUK, String timePIN, String timePUK, String clientId) throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return;
		} else {
			boolean adminLoggedIn = false;
			boolean timeAdminLoggedIn = false;
			LifeCycleState lifecycleState = getLifeCycleState();
			try {
				// On an uninitialised TSE the PINs are set only while the status still reports them
				// unset, then Admin logs in to run initialize.
				if (lifecycleState == LifeCycleState.notInitialized) {
					if (getPinStatus()[0]) {
						initializePinValues(adminPIN, adminPUK, timePIN, timePUK);
					}

					authenticateUser("Admin", adminPIN);
					adminLoggedIn = true;
					initialize();
					lifecycleState = getLifeCycleState();
				}

				// Setting the time needs the TimeAdmin session, hence the separate login with the time
				// PIN.
				if (lifecycleState == LifeCycleState.noTime) {
					authenticateUser("TimeAdmin", timePIN);
					timeAdminLoggedIn = true;
					updateTime();
					lifecycleState = getLifeCycleState();
				}

				// Registration is skipped for a null or empty clientId or when the TSE has not reached
				// active; Admin is authenticated again here because it may not have logged in during
				// the first stage.
				if (clientId != null && !clientId.equals("") && lifecycleState == LifeCycleState.active) {
					authenticateUser("Admin", adminPIN);
					adminLoggedIn = true;
					registerPOS(clientId);
				}

			} finally {
				// The flags make sure each user is logged out once, however many stages ran; the
				// logouts also run when a step throws.
				if (adminLoggedIn) {
					logOut("Admin");
				}

				if (timeAdminLoggedIn) {
					logOut("TimeAdmin");
				}
			}
		}
	}

	/**
	 * Authenticates Admin, locks transaction logging on the adapter and logs Admin out again.
	 */
	public void deactivateTSE(String adminPIN) throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null)
			return;
		authenticateUser("Admin", adminPIN);


		TSEAdapterCryptovision_V3.getInstance().lockTransactionLogging();

		logOut("Admin");
	}

	/**
	 * Mirror of deactivateTSE: the same Admin session wraps unlockTransactionLogging.
	 */
	public void activateTSE(String adminPIN) throws Exception {

		if (TSEAdapterCryptovision_V3.getInstance()== null)
			return;
		authenticateUser("Admin", adminPIN);


		TSEAdapterCryptovision_V3.getInstance().unlockTransactionLogging();

		logOut("Admin");
	}

	/**
	 * prepareForLogging calls this only after authenticating Admin; the method itself opens no
	 * session.
	 */
	public void registerPOS(String clientId) throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance()== null)
			return;
		TSEAdapterCryptovision_V3.getInstance().registerClient(clientId);
	}

	/**
	 * Takes 32 bytes, positions 6 to 37, from the exported serial numbers; Arrays.copyOfRange pads
	 * with zero bytes if the export is shorter than 38 bytes and throws if it is shorter than 6.
	 */
	public byte[] getSerialNumber() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance()== null) {
			return new byte[0];
		}
		byte[] serialNumbersInASN1 = TSEAdapterCryptovision_V3.getInstance().exportSerialNumbers();
		byte[] serialNumber = Arrays.copyOfRange(serialNumbersInASN1, 6, 38);
		return serialNumber;
	}

	/**
	 * Sends the host clock in whole seconds; integer division truncates, so 5,999 ms becomes 5.
	 */
	public void updateTime() throws Exception {
			if (TSEAdapterCryptovision_V3.getInstance() == null)
				return;
			TSEAdapterCryptovision_V3.getInstance().updateTime(System.currentTimeMillis() / 1000);
	}

	/**
	 * Mapped as a POST handler for this path; delegates straight to the adapter.
	 */
	@PostMapping(path = "/disableSecureElement")
	public void disableSecureElement() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance()== null)
			return;
		TSEAdapterCryptovision_V3.getInstance().disableSecureElement();
	}

	/**
	 * Both payloads arrive Base64-encoded and are decoded before the adapter call; the library
	 * result is copied field by field into the common StartTransactionResult.
	 */
	public StartTransactionResult startTransaction(String clientId, String processDataInBase64, String processType, String additionalDataInBase64) throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance()== null) {
			return null;
		} else {
			StartTransactionResult result = null;

			try {
				byte[] processData = Base64Utils.decodeFromString(processDataInBase64);
				byte[] additionalData = Base64Utils.decodeFromString(additionalDataInBase64);
				TSE.StartTransactionResult originalResult = TSEAdapterCryptovision_V3.getInstance().startTransaction(clientId, processData, processType, additionalData);
				result = new StartTransactionResult(originalResult.logTime, originalResult.serialNumber, originalResult.signatureCounter, originalResult.signatureValue, originalResult.transactionNumber);
				return result;
			} catch (ErrorStartTransactionFailed e) {
				if (getCurrentNumberOfTransactions() >= getMaxNumberOfTransactions()) {
					throw new ErrorTooManyOpenTransactions(e.getMessage());
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * Decodes the Base64 process data, updates the open transaction and copies the library result
	 * into the common type, which carries no transaction number.
	 */
	public UpdateTransactionResult updateTransaction(String clientId, long transactionNumber, String processDataInBase64, String processType) throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance()== null) {
			return null;
		} else {
			byte[] processData = Base64Utils.decodeFromString(processDataInBase64);
			TSE.UpdateTransactionResult originalResult = TSEAdapterCryptovision_V3.getInstance().updateTransaction(clientId, transactionNumber, processData, processType);
			return new UpdateTransactionResult(originalResult.logTime, originalResult.serialNumber, originalResult.signatureCounter, originalResult.signatureValue);
		}
	}

	/**
	 * Same flow as updateTransaction; null is passed as the adapter's last argument.
	 */
	public FinishTransactionResult finishTransaction(String clientId, long transactionNumber, String processDataInBase64, String processType) throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance()== null) {
			return null;
		} else {
			byte[] processData = Base64Utils.decodeFromString(processDataInBase64);
			TSE.FinishTransactionResult originalResult = TSEAdapterCryptovision_V3.getInstance().finishTransaction(clientId, transactionNumber, processData, processType, null);
			return new FinishTransactionResult(originalResult.logTime, originalResult.serialNumber, originalResult.signatureCounter, originalResult.signatureValue);
		}
	}

	/**
	 * Wraps the adapter's open-transaction data in the common result class.
	 */
	public GetOpenTransactionsResult getOpenTransactions() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return null;
		} else
		{
			return new GetOpenTransactionsResult(TSEAdapterCryptovision_V3.getInstance().getOpenTransactions());
		}
	}

	/**
	 * Normalises caller filters, then writes the export to a file; a null fileName throws at trim.
	 */
	public void exportData(String clientId, Long transactionNumber, Long startTransactionNumber, Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords, String fileName)
			throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
		} else {
			fileName = fileName.trim();
			// An empty client id becomes null, like the zero filters below, so "" means "all
			// clients".
			if (clientId != null && clientId.equals("")) {
				clientId = null;
			}

			// A filter left out (null) or 0 is unset, and it reaches the adapter as null.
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

			// The check is case-sensitive: "backup" becomes "backup.tar", "backup.tar" is kept,
			// and "backup.TAR" becomes "backup.TAR.tar".
			if (!fileName.endsWith(".tar")) {
				fileName = fileName + ".tar";
			}

			TSEAdapterCryptovision_V3.getInstance().exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate, endDate, maximumNumberRecords, fileName);
		}
	}

	/**
	 * Streams the export without the zero-to-null step of the other overloads, so the filters
	 * reach the adapter exactly as given.
	 */
	public void exportData(String clientId, Long transactionNumber, Long startTransactionNumber, Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords, OutputStream stream)
			throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
		} else {
			TSEAdapterCryptovision_V3.getInstance().exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate, endDate, maximumNumberRecords, stream);
		}
	}

	/**
	 * Applies the same normalisation as the file overload, then returns the exported bytes as one
	 * Base64 string, or null when no adapter exists.
	 */
	public String exportData(String clientId, Long transactionNumber, Long startTransactionNumber, Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords) throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return null;
		} else {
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

			byte[] result = TSEAdapterCryptovision_V3.getInstance().exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate, endDate, maximumNumberRecords);


			return Base64Utils.encodeToString(result);
		}
	}

	/**
	 * Passes the previous signature counter, record limit and stream through unchanged; nothing is
	 * normalised here.
	 */
	public void exportMoreData(Long previousSignatureCounter, Long maximumNumberRecords, OutputStream stream)
			throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return;
		} else {
			TSEAdapterCryptovision_V3.getInstance().exportMoreData(previousSignatureCounter, maximumNumberRecords, stream);
		}
	}

	/**
	 * Returns the adapter's certificate bytes as they are, or null without an adapter.
	 */
	public byte[] exportCertificates() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return null;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().exportCertificates();
		}
	}

	public long getCertificateExpirationDate() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return -1;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().getCertificateExpirationDate();
		}
	}

	public byte[] getERSMappings() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return null;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().getERSMappings();
		}
	}

	public byte[] readLogMessage() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return null;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().readLogMessage();
		}

	}

	public byte[] exportSerialNumbers() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return null;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().exportSerialNumbers();
		}
	}

	/**
	 * The counting getters below share one convention: -1 means no adapter, any other value comes
	 * straight from the adapter.
	 */
	public long getMaxNumberOfClients() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return -1;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().getMaxNumberOfClients();
		}
	}

	public long getCurrentNumberOfClients() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return -1;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().getCurrentNumberOfClients();
		}
	}

	public long getMaxNumberOfTransactions() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return -1;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().getMaxNumberOfTransactions();
		}
	}

	@GetMapping(path = "/getCurrentNumberOfTransactions")
	public long getCurrentNumberOfTransactions() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return -1;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().getCurrentNumberOfTransactions();
		}
	}

	public long getTransactionCounter() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return -1;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().getTransactionCounter();
		}
	}

	public long getTotalLogMemory() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return -1;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().getTotalLogMemory();
		}
	}

	public long getAvailableLogMemory() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return -1;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().getAvailableLogMemory();
		}
	}

	public int getWearIndicator() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return -1;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().getWearIndicator();
		}

	}

	public long getSignatureCounter() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return -1;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().getSignatureCounter();
		}
	}

	/**
	 * The serial-number argument is not used; the result is the same as getPublicKey.
	 */
	@Deprecated
	public byte[] exportPublicKey(String serialNumberKeyBase64) throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return null;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().exportPublicKey();
		}
	}

	public byte[] getPublicKey() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return null;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().exportPublicKey();
		}
	}

	/**
	 * Returns the raw encoded algorithm identifier; getSignatureAlgorithmString turns it into a
	 * name.
	 */
	public byte[] getSignatureAlgorithm() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return null;
		} else
		{
					return TSEAdapterCryptovision_V3.getInstance().getSignatureAlgorithm();
		}

	}

	/**
	 * Every failed check below falls through to the empty string, as does an unknown suffix, so ""
	 * means "not recognised" and null means "no adapter".
	 */
	public String getSignatureAlgorithmString() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return null;
		} else
		{
			String result = "";
			// Decodes the DER SEQUENCE holding the algorithm OID and maps the OID suffix to an algorithm name
			byte[] encodedSigAlgo = TSEAdapterCryptovision_V3.getInstance().getSignatureAlgorithm();
			if (encodedSigAlgo.length > 1)
			{
				byte sequenceByte = encodedSigAlgo[0];
				// 48 is the DER SEQUENCE tag; only a single length byte is read, and it must equal
				// the number of bytes that follow.
				if (sequenceByte == 48)
				{
					byte lengthByte = encodedSigAlgo[1];
					byte[] encodedSequence = Arrays.copyOfRange(encodedSigAlgo, 2, encodedSigAlgo.length);
					// Example: bytes 48,12,6,10,4,0,127,0,7,1,1,4,1,3 give a 12-byte sequence
					// holding a 10-byte object identifier, so both length checks pass.
					if (encodedSequence.length == lengthByte && lengthByte > 1)
					{
						byte objectIdentifierByte = encodedSequence[0];
						// 6 is the DER OBJECT IDENTIFIER tag; its own length byte is checked the
						// same way against the remaining bytes.
						if (objectIdentifierByte == 6)
						{
							byte lengthByte2 = encodedSequence[1];
							byte[] encodedAlgoNumber = Arrays.copyOfRange(encodedSequence, 2, encodedSequence.length);
							if (encodedAlgoNumber.length == lengthByte2 && lengthByte2 > 1)
							{
								// Each identifier byte is written as its signed decimal value and
								// joined with dots; for the example above this yields
								// "4.0.127.0.7.1.1.4.1.3".
								String algoNumber = Byte.toString(encodedAlgoNumber[0]);
								for (int i = 1; i < encodedAlgoNumber.length; i++)
								{
									algoNumber = algoNumber + "." + Byte.toString(encodedAlgoNumber[i]);
								}
								// Splitting on the common prefix leaves the tail in element 1: the
								// example gives "1.3", which the switch maps to
								// ecdsa-plain-SHA256; an identifier without the prefix leaves one
								// element and the method returns "".
								String[] algoNumberParts = algoNumber.split("4.0.127.0.7.1.1.4.");
								if (algoNumberParts.length > 1)
								{
									String algoLastPart = algoNumberParts[1];
									switch (algoLastPart)
									{
										case "1.2" : return "ecdsa-plain-SHA224";
										case "1.3" : return "ecdsa-plain-SHA256";
										case "1.4" : return "ecdsa-plain-SHA384";
										case "1.5" : return "ecdsa-plain-SHA512";
										case "1.8" : return "ecdsa-plain-SHA3-224";
										case "1.9" : return "ecdsa-plain-SHA3-256";
										case "1.10" : return "ecdsa-plain-SHA3-384";
										case "1.11" : return "ecdsa-plain-SHA3-512";
										case "4.1" : return "ecsdsa-plain-SHA224";
										case "4.2" : return "ecsdsa-plain-SHA256";
										case "4.3" : return "ecsdsa-plain-SHA384";
										case "4.4" : return "ecsdsa-plain-SHA512";
										case "4.5" : return "ecsdsa-plain-SHA3-224";
										case "4.6" : return "ecsdsa-plain-SHA3-256";
										case "4.7" : return "ecsdsa-plain-SHA3-384";
										case "4.8" : return "ecsdsa-plain-SHA3-512";

									}
								}
							}
						}
					}
				}
			}
			return result;
		}
	}

	/**
	 * Returns -1 without an adapter, else the adapter's interval unchanged.
	 */
	public int getTimeSyncInterval() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return -1;
		} else {
			return TSEAdapterCryptovision_V3.getInstance().getTimeSyncInterval();
		}
	}

	/**
	 * Returns the variant's toString text, or null when no adapter exists.
	 */
	public String getTimeSyncVariant() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return null;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().getTimeSyncVariant().toString();
		}
	}

	/**
	 * Deletes under an Admin session opened and closed around the call; the adapter may refuse
	 * while unexported data remains (see ErrorUnexportedStoredData in getExceptionDescription).
	 */
	public void deleteStoredData(String adminPin) throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
		} else {
			authenticateUser("Admin", adminPin);


			try {
				TSEAdapterCryptovision_V3.getInstance().deleteStoredData();
			} finally {
				logOut("Admin");
			}
		}
	}

	/**
	 * Runs an unfiltered export into the file inside the same Admin session before deleting, so
	 * the delete follows a complete export.
	 */
	public void deleteStoredDataAfterRequiredExportsToFile(String adminPin, String exportFile) throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
		} else {
			authenticateUser("Admin", adminPin);

			// The empty client id and zeros are turned into null filters by the file overload,
			// which requests everything; the file name also receives the .tar suffix there.
			try {
				exportData("", 0L, 0L, 0L, 0L, 0L, 0L, exportFile);
				TSEAdapterCryptovision_V3.getInstance().deleteStoredData();
			} finally {
				logOut("Admin");
			}
		}
	}

		/**
		 * Same sequence as the file variant but returns the full export as Base64, so the caller
		 * receives the data that is then deleted from the TSE.
		 */
		public String deleteStoredDataAfterRequiredExports(String adminPin) throws Exception {
			if (TSEAdapterCryptovision_V3.getInstance()== null) {
				return null;
			} else {
				authenticateUser("Admin", adminPin);
				String exportedData;
				try {
					exportedData = exportData("", 0L, 0L, 0L, 0L, 0L, 0L);
					TSEAdapterCryptovision_V3.getInstance().deleteStoredData();
				} finally {
					logOut("Admin");
				}
				return exportedData;
			}
		}

	/**
	 * The PIN goes to the adapter as default-charset bytes; the other methods in this class ignore
	 * the returned result and rely on exceptions for failure.
	 */
	public TSE.AuthenticateUserResult authenticateUser(String userId, String pin) throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return null;
		} else
		{
			return TSEAdapterCryptovision_V3.getInstance().authenticateUser(userId, pin.getBytes());
		}
	}

	/**
	 * Reports the authentication outcome as its enum ordinal, or -1 when no adapter exists.
	 */
	public int getAuthenticateUserOrdinal(String userId, String pin) throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return -1;
		} else
		{
			return authenticateUser(userId, pin).authenticationResult.ordinal();
		}
	}

	public void logOut(String userId) throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return;
		} else
		{
			TSEAdapterCryptovision_V3.getInstance().logOut(userId);
		}
	}

	/**
	 * Returns the authentication result of the unblock as text; PUK and new PIN are sent as
	 * default-charset bytes without the length checks of initializePinValues.
	 */
	public String unblockUser(String userId, String puk, String newPin) throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return null;
		} else {
			return TSEAdapterCryptovision_V3.getInstance().unblockUser(userId, puk.getBytes(), newPin.getBytes()).authenticationResult.toString();
		}
	}

	/**
	 * Forwards close to the adapter; later calls still go through getInstance.
	 */
	public void close() throws Exception {
		if (TSEAdapterCryptovision_V3.getInstance() == null) {
			return;
		} else {
			TSEAdapterCryptovision_V3.getInstance().close();
		}
	}

	/**
	 * The first matching instanceof test wins, so a more specific exception type must sit above
	 * any supertype of it in this chain or its message is never chosen.
	 */
	public String getExceptionDescription(Exception exception) {

		String result;
		if (exception instanceof GetInstanceException)
		{
			result = "The TSE seems not to be available.";
		} else if (exception instanceof MissingServletRequestParameterException)
		{
			result = "A parameter that is needed for calls of this webservice operation was not present.";
		} else if (exception instanceof ErrorTSECommunicationError)
		{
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
			result = "The TSE is currently deactivated. Call the function " + "'activateTSE" + "' to reactivate it.";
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
			// Covers the exception that startTransaction raises when the open-transaction count
			// has reached the TSE maximum.
			result = "There are too many open transactions in the TSE. Close some of the open transactions by calling '" + "finishTransaction' before starting new transactions. Too see which transactions are currently open, call '" + "getOpenTransactions" + "'.";
		} else if (exception instanceof ErrorTooManyRecords) {
			result = "The number of records that match the filter criteria is greater than the committed maximum number of records to export. For this reason the export was cancelled.";
		} else if (exception instanceof ErrorTransactionNumberNotFound) {
			result = "There were no transactions found in the committed interval of transaction numbers.";
		} else if (exception instanceof ErrorUnexportedStoredData) {
			result = "The TSE could not delete the data, because there exists stored data that has not been exported. First export all data using a call of '" + "exportData" + "' or '" + "exportDataToFile" + "' (without filter parameters).";
		} else if (exception instanceof ErrorUserIdNotManaged) {
			result = "The TSE could not identify the user who tried to authenticate.";
		} else if (exception instanceof ErrorUserNotAuthenticated) {
			result = "The TSE was called with a request for a restricted function. User authentication in advance is necessary.";
		} else if (exception instanceof ErrorUserNotAuthorized) {
			result = "The TSE was called with a request for a restricted function. The currently authenticated user(s) has/have no sufficient rights for this operation.";
		} else if (exception instanceof InvalidLengthException) {
			result = "Invalid PIN and/or PUK length: The PINs must consist of exactly 8 characters/bytes! The PUKs must consist of exactly 10 characters/bytes";
		} else if (exception instanceof InvalidPinStateException) {
			result = "Error: The PINs/PUKs are already set. Re-setting them is not possible.";
		} else if (exception instanceof ErrorTSECommandDataInvalid) {
			result = "A unspecified error in communicating with the TSE occured, related to the committed parameters.";
		} else {
			// Anything unlisted gets a generic text with the exception's localized message
			// appended; a null message appears as "null" through string concatenation.
			result = "An unknown error occured. Also check the original exception:" + exception.getLocalizedMessage();
		}

		return result;

	}


}
