/*
 * Wraps one TSE device handle of the SE-API version 2 in a single shared adapter and passes every
 * call on, logging each call at debug level; the sibling of TSEAdapterCryptovision_V3 for devices
 * with a V1 firmware. Every method gets the handle through getTSE, which creates it from the
 * inherited configFile path the first time it is needed and opens it once. The status and
 * transaction calls catch ErrorTSECommunicationError, throw away the handle and repeat the call
 * once on a newly built one. The calls that name a key take its 32-byte serial number.
 */
package net.pelnono.pos.tse;

import com.cryptovision.SEAPI.TSE;
import com.cryptovision.SEAPI.exceptions.ErrorTSECommunicationError;
import com.cryptovision.SEAPI.exceptions.SEException;

import java.io.IOException;
import java.io.OutputStream;

import net.pelnono.pos.tse.common.TSEAdapterCryptovisionBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TSEAdapterCryptovision extends TSEAdapterCryptovisionBase {

	/**
	 * Created eagerly when the class loads; the private constructor leaves this as the only
	 * instance.
	 */
	private static final TSEAdapterCryptovision TSE_ADAPTER_INSTANCE = new TSEAdapterCryptovision();
	protected static final Logger LOGGER = LoggerFactory.getLogger(TSEAdapterCryptovision.class);
	/**
	 * The handle and its flag are static and shared; every public method is synchronized on the
	 * one instance, and getTSE and dropTSE run only inside them, so both fields change under that
	 * lock.
	 */
	private static TSE tse = null;
	/**
	 * Tracks whether the cached handle has been opened; dropTSE and close reset it together with
	 * tse.
	 */
	private static boolean isOpen = false;

	private TSEAdapterCryptovision() {
	}

	public static TSEAdapterCryptovision getInstance() {
		return TSE_ADAPTER_INSTANCE;
	}

	/**
	 * Creates the handle from configFile if none is cached and opens it if it is not yet open; a
	 * failure in either step is logged and passed on, an Error or a checked exception that is
	 * neither an SEException nor an IOException wrapped in an IOException.
	 */
	private TSE getTSE() throws SEException, IOException {
		// A failed getInstance leaves tse null, so the following call tries again to create the
		// handle from configFile.
		if (tse == null) {
			// configFile is read only here, so changing it has no effect on a handle already
			// cached, only on the next one built after dropTSE or close.
			LOGGER.debug("Try to instantiate TSE instance from config file {} ...", configFile);
			try {
				tse = TSE.getInstance(configFile);
			} catch (Error | Exception e) {
				LOGGER.error("TSE instantiation failed!", e);
				// rethrow itself throws an SEException, IOException or RuntimeException; only for
				// an Error or another checked exception does it return the wrapping IOException
				// that is thrown here, and the throw keyword lets the compiler see that the block
				// ends.
				throw rethrow(e);
			}
		}
		// On every call after the first the handle is cached, and only isOpen decides whether
		// open() runs.
		if (tse != null && !isOpen) {
			LOGGER.debug("Try to open TSE ...");
			try {
				tse.open();
				// Set only after open() returns, so an exception from open() keeps the handle
				// marked closed and the next call opens it again.
				isOpen = true;
			} catch (Error | Exception e) {
				LOGGER.error("TSE open() failed!", e);
				throw rethrow(e);
			}
		}
		return tse;
	}

	/**
	 * Returns an IOException so callers can write throw rethrow(e); a NoClassDefFoundError raised
	 * by getInstance, for example, reaches the caller as an IOException with that error as its
	 * cause.
	 */
	private static IOException rethrow(final Throwable e) throws SEException, IOException {
		if (e instanceof SEException) {
			throw (SEException) e;
		}
		if (e instanceof IOException) {
			throw (IOException) e;
		}
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		return new IOException(e);
	}

	/**
	 * Closes the cached handle if it is open, ignoring a failure, and forgets it.
	 */
	private void dropTSE() {
		// A handle that was created but never opened is not closed, only forgotten; a close
		// failure is logged at warn and swallowed so that the retry can go on.
		if (tse != null && isOpen) {
			try {
				tse.close();
			} catch (Error | Exception e) {
				LOGGER.warn("TSE close() failed!", e);
			}
		}
		// Clearing both fields makes the next getTSE build and open a new handle from configFile.
		tse = null;
		isOpen = false;
	}

	/**
	 * True when the firmware id contains one of the four substrings that identify a V1 firmware.
	 */
	public synchronized boolean isFirmwareV1() throws SEException, IOException {
		// Goes through getTSE like every other call, so the firmware check also creates and opens
		// the handle.
		String implVersion = getTSE().getFirmwareId();
		LOGGER.info("Firmware check result: {}", implVersion);
		// firmware ids that identify a V1 firmware
		if (implVersion != null && (implVersion.contains("966416") || implVersion.contains("240346") || implVersion.contains("793041") || implVersion.contains("425545"))) {
			return true;
		}

		// Also reached when the firmware id is null.
		return false;
	}

	public synchronized String getImplementationVersionString() throws SEException, IOException {
		LOGGER.debug("Call getImplementationVersionString ...");
		return getTSE().getImplementationVersionString();
	}

	public synchronized TSE.LCS getLifeCycleState() throws SEException, IOException {
		try {
			LOGGER.debug("Call getLifeCycleState() ...");
			return getTSE().getLifeCycleState();
		} catch (ErrorTSECommunicationError e) {
			dropTSE();
			return getTSE().getLifeCycleState();
		}
	}

	public synchronized boolean[] getPinStatus() throws SEException, IOException {
		try {
			LOGGER.debug("Call getPinStatus() ...");
			return getTSE().getPinStatus();
		} catch (ErrorTSECommunicationError e) {
			dropTSE();
			return getTSE().getPinStatus();
		}
	}

	/**
	 * Sets the PINs and PUKs of Admin and TimeAdmin in one call; all four are logged as ***.
	 */
	public synchronized void initializePinValues(byte[] adminPin, byte[] adminPuk, byte[] timeAdminPin,
			byte[] timeAdminPuk) throws SEException, IOException {
		LOGGER.debug("Call initializePinValues(***,***,***,***) ...");
		getTSE().initializePinValues(adminPin, adminPuk, timeAdminPin, timeAdminPuk);
	}

	/**
	 * Calls without a catch, like this one, pass a communication error straight on and keep the
	 * cached handle.
	 */
	public synchronized void initialize() throws SEException, IOException {
		LOGGER.debug("Call initialize() ...");
		getTSE().initialize();
	}

	public synchronized void activateTSE() throws SEException, IOException {
		LOGGER.debug("Call activateTSE() ...");
		getTSE().activateTSE();
	}

	public synchronized void deactivateTSE() throws SEException, IOException {
		LOGGER.debug("Call deactivateTSE() ...");
		getTSE().deactivateTSE();
	}

	/**
	 * Only the client id is logged, not the key serial number.
	 */
	public synchronized void mapERStoKey(String clientId, byte[] serialNumberKey) throws SEException, IOException {
		LOGGER.debug("Call mapERStoKey({}) ...", clientId);
		getTSE().mapERStoKey(clientId, serialNumberKey);
	}

	public synchronized void updateTime(long unixTime) throws SEException, IOException {
		LOGGER.debug("Call updateTime({}) ...", unixTime);
		getTSE().updateTime(unixTime);
	}

	public synchronized void disableSecureElement() throws SEException, IOException {
		LOGGER.debug("Call disableSecureElement() ...");
		getTSE().disableSecureElement();
	}

	public synchronized TSE.StartTransactionResult startTransaction(String clientId, byte[] processData,
			String processType, byte[] additionalData) throws SEException, IOException {
		try {
			LOGGER.debug("Call startTransaction({},{},{},{})", clientId, processData, processType, additionalData);
			return getTSE().startTransaction(clientId, processData, processType, additionalData);
		} catch (ErrorTSECommunicationError e) {
			dropTSE();
			return getTSE().startTransaction(clientId, processData, processType, additionalData);
		}
	}

	public synchronized TSE.UpdateTransactionResult updateTransaction(String clientId, long transactionNumber,
			byte[] processData, String processType) throws SEException, IOException {
		try {
			LOGGER.debug("Call updateTransaction({},{},{},{})", clientId, transactionNumber, processData, processType);
			return getTSE().updateTransaction(clientId, transactionNumber, processData, processType);
		} catch (ErrorTSECommunicationError e) {
			dropTSE();
			return getTSE().updateTransaction(clientId, transactionNumber, processData, processType);
		}
	}

	public synchronized TSE.FinishTransactionResult finishTransaction(String clientId, long transactionNumber,
			byte[] processData, String processType, byte[] additionalData) throws SEException, IOException {
		try {
			LOGGER.debug("Call finishTransaction({},{},{},{},{})", clientId, transactionNumber, processData,
					processType, additionalData);
			return getTSE().finishTransaction(clientId, transactionNumber, processData, processType, additionalData);
		} catch (ErrorTSECommunicationError e) {
			dropTSE();
			return getTSE().finishTransaction(clientId, transactionNumber, processData, processType, additionalData);
		}
	}

	public synchronized long[] getOpenTransactions() throws SEException, IOException {
		LOGGER.debug("Call getOpenTransactions()");
		return getTSE().getOpenTransactions();
	}

	/**
	 * Writes the export to the named file; the Long filters are passed on as given, nulls
	 * included.
	 */
	public synchronized void exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
			Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords, String fileName)
			throws SEException, IOException {
		LOGGER.debug("Call exportData({},{},{},{},{},{},{},{})", clientId, transactionNumber, startTransactionNumber,
				endTransactionNumber, startDate, endDate, maximumNumberRecords, fileName);
		getTSE().exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate,
				endDate, maximumNumberRecords, fileName);
	}

	/**
	 * Same export written to the given stream; the stream is left out of the log line.
	 */
	public synchronized void exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
			Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords, OutputStream stream)
			throws SEException, IOException {
		LOGGER.debug("Call exportData({},{},{},{},{},{},{},stream)", clientId, transactionNumber,
				startTransactionNumber, endTransactionNumber, startDate, endDate, maximumNumberRecords);
		getTSE().exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate,
				endDate, maximumNumberRecords, stream);
	}

	/**
	 * Same export returned in memory as a byte array.
	 */
	public synchronized byte[] exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
			Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords) throws SEException, IOException {
		LOGGER.debug("Call exportData({},{},{},{},{},{},{})", clientId, transactionNumber, startTransactionNumber,
				endTransactionNumber, startDate, endDate, maximumNumberRecords);
		return getTSE().exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber,
				startDate, endDate, maximumNumberRecords);
	}

	/**
	 * The key bytes are logged only as the word key.
	 */
	public synchronized void exportMoreData(byte[] serialNumberKey, Long previousSignatureCounter,
			Long maximumNumberRecords, OutputStream stream) throws SEException, IOException {
		LOGGER.debug("Call exportMoreData(key,{},{},stream)", previousSignatureCounter, maximumNumberRecords);
		getTSE().exportMoreData(serialNumberKey, previousSignatureCounter, maximumNumberRecords, stream);
	}

	public synchronized byte[] exportCertificates() throws SEException, IOException {
		LOGGER.debug("Call exportCertificates()");
		return getTSE().exportCertificates();
	}

	public synchronized long getCertificateExpirationDate(byte[] serialNumberKey) throws SEException, IOException {
		LOGGER.debug("Call getCertificateExpirationDate(key)");
		return getTSE().getCertificateExpirationDate(serialNumberKey);
	}

	public synchronized byte[] getERSMappings() throws SEException, IOException {
		LOGGER.debug("Call getERSMappings()");
		return getTSE().getERSMappings();
	}

	public synchronized byte[] readLogMessage() throws SEException, IOException {
		LOGGER.debug("Call readLogMessage()");
		return getTSE().readLogMessage();
	}

	public synchronized byte[] exportSerialNumbers() throws SEException, IOException {
		LOGGER.debug("Call exportSerialNumbers()");
		return getTSE().exportSerialNumbers();
	}

	public synchronized long getMaxNumberOfClients() throws SEException, IOException {
		LOGGER.debug("Call getMaxNumberOfClients()");
		return getTSE().getMaxNumberOfClients();
	}

	public synchronized long getCurrentNumberOfClients() throws SEException, IOException {
		LOGGER.debug("Call getCurrentNumberOfClients()");
		return getTSE().getCurrentNumberOfClients();
	}

	public synchronized long getMaxNumberOfTransactions() throws SEException, IOException {
		LOGGER.debug("Call getMaxNumberOfTransactions()");
		return getTSE().getMaxNumberOfTransactions();
	}

	public synchronized long getCurrentNumberOfTransactions() throws SEException, IOException {
		LOGGER.debug("Call getCurrentNumberOfTransactions()");
		return getTSE().getCurrentNumberOfTransactions();
	}

	public synchronized long getTransactionCounter() throws SEException, IOException {
		LOGGER.debug("Call getTransactionCounter()");
		return getTSE().getTransactionCounter();
	}

	public synchronized long getTotalLogMemory() throws SEException, IOException {
		LOGGER.debug("Call getTotalLogMemory()");
		return getTSE().getTotalLogMemory();
	}

	public synchronized long getAvailableLogMemory() throws SEException, IOException {
		LOGGER.debug("Call getAvailableLogMemory()");
		return getTSE().getAvailableLogMemory();
	}

	public synchronized int getWearIndicator() throws SEException, IOException {
		LOGGER.debug("Call getWearIndicator()");
		return getTSE().getWearIndicator();
	}

	public synchronized long getSignatureCounter(byte[] serialNumberKey) throws SEException, IOException {
		LOGGER.debug("Call getSignatureCounter(key)");
		return getTSE().getSignatureCounter(serialNumberKey);
	}

	public synchronized byte[] exportPublicKey(byte[] serialNumberKey) throws SEException, IOException {
		LOGGER.debug("Call exportPublicKey(key)");
		return getTSE().exportPublicKey(serialNumberKey);
	}

	public synchronized byte[] getSignatureAlgorithm() throws SEException, IOException {
		LOGGER.debug("Call getSignatureAlgorithm()");
		return getTSE().getSignatureAlgorithm();
	}

	public synchronized int getTimeSyncInterval() throws SEException, IOException {
		LOGGER.debug("Call getTimeSyncInterval()");
		return getTSE().getTimeSyncInterval();
	}

	public synchronized TSE.SyncVariants getTimeSyncVariant() throws SEException, IOException {
		LOGGER.debug("Call getTimeSyncVariant()");
		return getTSE().getTimeSyncVariant();
	}

	public synchronized void deleteStoredData() throws SEException, IOException {
		LOGGER.debug("Call deleteStoredData()");
		getTSE().deleteStoredData();
	}

	/**
	 * The PIN is masked in the log; only the user id appears.
	 */
	public synchronized TSE.AuthenticateUserResult authenticateUser(String userId, byte[] pin) throws SEException, IOException {
		LOGGER.debug("Call authenticateUser({},***)", userId);
		return getTSE().authenticateUser(userId, pin);
	}

	public synchronized void logOut(String userId) throws SEException, IOException {
		LOGGER.debug("Call logOut({})", userId);
		getTSE().logOut(userId);
	}

	/**
	 * The PUK and the new PIN are both masked in the log.
	 */
	public synchronized TSE.UnblockUserResult unblockUser(String userId, byte[] puk, byte[] newPin) throws SEException, IOException {
		LOGGER.debug("Call unblockUser({},***,***)", userId);
		return getTSE().unblockUser(userId, puk, newPin);
	}

	/**
	 * Unlike dropTSE, this passes a failure of tse.close() to the caller, but the finally block
	 * still forgets the handle, so the next call builds a new one from configFile; a handle that
	 * was never opened is discarded without closing.
	 */
	public synchronized void close() throws IOException, SEException {
		LOGGER.debug("Call close()");
		try {
			if (tse != null && isOpen) {
				tse.close();
			}
		} finally {
			tse = null;
			isOpen = false;
		}
	}

}
