/*
 * Wraps one TSE device handle in a single shared adapter and passes every call on to the vendor
 * TSE API, logging each call at debug level. Every method gets the handle through getTSE. That
 * method creates the TSE from the inherited configFile path the first time it is needed, opens it
 * once, and keeps both facts in static fields. changeTSEConfig replaces the path and drops the
 * cached handle, so the next call builds a new one. Nearly all methods are synchronized on the
 * singleton, so only one call reaches the device at a time. A few transaction and status calls
 * catch ErrorTSECommunicationError, throw away the handle and repeat the call exactly once on a
 * newly built one.
 */
package net.pelnono.pos.tse_v3;

import com.cryptovision.SEAPI_v3.TSE;
import com.cryptovision.SEAPI_v3.exceptions.ErrorTSECommunicationError;
import com.cryptovision.SEAPI_v3.exceptions.SEException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import net.pelnono.pos.tse.common.TSEAdapterCryptovisionBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TSEAdapterCryptovision_V3 extends TSEAdapterCryptovisionBase {

	/**
	 * The class is final and the constructor is private, so this is the only instance and
	 * getInstance always returns it.
	 */
	private static final TSEAdapterCryptovision_V3 TSE_ADAPTER_INSTANCE = new TSEAdapterCryptovision_V3();
	protected static final Logger LOGGER = LoggerFactory.getLogger(TSEAdapterCryptovision_V3.class);
	/**
	 * This field is static, so every caller shares it. Null means the next getTSE call must build
	 * it again from configFile. It is set to null after a communication error in the retrying
	 * methods, after an accepted config change and after close.
	 */
	private static TSE tse = null;
	/**
	 * Set to true only after tse.open() returns, and getTSE skips open() while it is true.
	 */
	private static boolean isOpen = false;

	private TSEAdapterCryptovision_V3() {
	}

	public static TSEAdapterCryptovision_V3 getInstance() {
		return TSE_ADAPTER_INSTANCE;
	}

	/**
	 * Builds the handle in two guarded steps: create it from configFile if none is cached, then
	 * open it if it is not yet open. Any Error or Exception in either step is logged and passed on
	 * to the caller; an Error or a checked exception that is neither an SEException nor an
	 * IOException is wrapped in an IOException.
	 */
	private TSE getTSE() throws SEException, IOException {
		if (tse == null) {
			isOpen = false;
			LOGGER.debug("Try to instantiate TSE instance from config file {} ...", configFile);
			try {
				// If getInstance throws, tse stays null, so the next call tries to create it again
				// from the same configFile.
				tse = TSE.getInstance(configFile);
			} catch(Error | Exception e) {
				LOGGER.error("TSE instantiation failed!", e);
				throw rethrow(e);
			}
		}
		if (tse != null && !isOpen) {
			LOGGER.debug("Try to open TSE ...");
			try {
				tse.open();
				// Set only once open() succeeds, so a failed open is tried again on the next call,
				// on the same cached instance.
				isOpen = true;
			} catch(Error | Exception e) {
				LOGGER.error("TSE open() failed!", e);
				throw rethrow(e);
			}
		}
		return tse;
	}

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
		if (tse != null && isOpen) {
			try {
				tse.close();
			} catch (Error | Exception e) {
				LOGGER.warn("TSE close() failed!", e);
			}
		}
		tse = null;
		isOpen = false;
	}
	
	/**
	 * Reads the firmware id and returns true when it contains any of the four listed substrings. A
	 * null id returns false. Without a match the result is also false, for example an id that
	 * contains none of them.
	 */
	@SuppressWarnings("deprecation")
	public synchronized boolean isFirmwareV1() throws SEException, IOException {
		String implVersion = getTSE().getFirmwareId();
		LOGGER.info("Firmware check result: {}", implVersion);
		// firmware ids that identify a V1 firmware
		if (implVersion != null && (implVersion.contains("966416") || implVersion.contains("240346") || implVersion.contains("793041") || implVersion.contains("425545"))) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only a path to an existing file is accepted. For a missing file, configFile and the cached
	 * handle stay as they were, and no error is raised or returned. When the path is accepted, the
	 * handle is dropped, and the new file is first read on the next getTSE call.
	 */
	public synchronized void changeTSEConfig(final String configFileName) {
		LOGGER.debug("calling changeTSEConfig ({}) ...", configFileName);
		final File file = new File(configFileName);
		if (file.exists()) {
			configFile = configFileName;
			tse = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	public synchronized String getImplementationVersionString() throws SEException, IOException {
		LOGGER.debug("Call getImplementationVersionString ...");
		return getTSE().getImplementationVersionString();
	}

	public synchronized byte[] getImplementationVersion() throws SEException, IOException {
		LOGGER.debug("Call getImplementationVersion ...");
		return getTSE().getImplementationVersion();
	}

	/**
	 * On ErrorTSECommunicationError the cached handle is discarded and the same query runs once
	 * more on a handle rebuilt from configFile. If the second attempt fails, with a communication
	 * error or anything else, that exception goes to the caller.
	 */
	public synchronized com.cryptovision.SEAPI_v3.TSE.LCS getLifeCycleState() throws SEException, IOException {
		try {
			LOGGER.debug("Call getLifeCycleState() ...");
			return getTSE().getLifeCycleState();
		} catch (ErrorTSECommunicationError e) {
			dropTSE();
			return getTSE().getLifeCycleState();
		}
	}

	/**
	 * Uses the same single-retry pattern as getLifeCycleState; the boolean array comes back as the
	 * TSE returns it.
	 */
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
	 * Retries once after a communication error, like the status queries. The PUK is logged as ***
	 * and only userId appears in the log.
	 */
	public synchronized void initializePUK(String userId, byte[] puk) throws SEException, IOException {
		try {
			LOGGER.debug("Call initializePuk({},***) ...", userId);
			getTSE().initializePuk(userId, puk);
		} catch (ErrorTSECommunicationError e) {
			dropTSE();
			getTSE().initializePuk(userId, puk);
		}
	}

	/**
	 * No retry here: any SEException, including a communication error, reaches the caller
	 * directly, and the cached handle is kept.
	 */
	public synchronized void initialize() throws SEException, IOException {
		LOGGER.debug("Call initialize() ...");
		getTSE().initialize();
	}

	public synchronized void lockTransactionLogging() throws SEException, IOException {
		LOGGER.debug("Call lockTransactionLogging() ...");
		getTSE().lockTransactionLogging();
	}

	public synchronized void unlockTransactionLogging() throws SEException, IOException {
		LOGGER.debug("Call unlockTransactionLogging() ...");
		getTSE().unlockTransactionLogging();
	}

	public synchronized void registerClient(String clientId) throws SEException, IOException {
		LOGGER.debug("Call registerClient({}) ...", clientId);
		getTSE().registerClient(clientId);
	}

	public synchronized void updateTime(long unixTime) throws SEException, IOException {
		LOGGER.debug("Call updateTime({}) ...", unixTime);
		getTSE().updateTime(unixTime);
	}

	public synchronized void disableSecureElement() throws SEException, IOException {
		LOGGER.debug("Call disableSecureElement() ...");
		getTSE().disableSecureElement();
	}

	/**
	 * After a communication error the start is sent again, once, with the same four arguments on a
	 * rebuilt handle. The result of the first attempt is not inspected, so the caller always gets
	 * the result of whichever attempt completed.
	 */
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

	/**
	 * Uses the same single-retry pattern as startTransaction, repeating the update with an
	 * unchanged transactionNumber and clientId.
	 */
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

	/**
	 * If the first finish attempt hits a communication error, it is repeated once with identical
	 * arguments on a rebuilt handle.
	 */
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

	/**
	 * No retry on communication error here, which holds for every method below, since none of them
	 * has the catch block.
	 */
	public synchronized long[] getOpenTransactions() throws SEException, IOException {
		LOGGER.debug("Call getOpenTransactions()");
		return getTSE().getOpenTransactions();
	}

	/**
	 * Writes the export to the named file. The filter arguments are boxed Long values and are
	 * passed on unchanged, nulls included.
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
	 * Takes the same filter arguments as the file overload, but the export goes to the caller's
	 * stream. This method never closes that stream itself.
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
	 * Returns the export as a byte array instead of writing it to a file or stream; the filters
	 * are passed through unchanged.
	 */
	public synchronized byte[] exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
			Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords) throws SEException, IOException {
			LOGGER.debug("Call exportData({},{},{},{},{},{},{})", clientId, transactionNumber, startTransactionNumber,
					endTransactionNumber, startDate, endDate, maximumNumberRecords);
			return getTSE().exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber,
					startDate, endDate, maximumNumberRecords);
	}

	/**
	 * Passes the continuation arguments unchanged to the stream form of exportMoreData, without a
	 * retry.
	 */
	public synchronized void exportMoreData(Long previousSignatureCounter, Long maximumNumberRecords,
			OutputStream stream) throws SEException, IOException {
		LOGGER.debug("Call exportMoreData({},{},stream)", previousSignatureCounter, maximumNumberRecords);
		getTSE().exportMoreData(previousSignatureCounter, maximumNumberRecords, stream);
	}

	public synchronized byte[] exportCertificates() throws SEException, IOException {
		LOGGER.debug("Call exportCertificates()");
		return getTSE().exportCertificates();
	}

	public synchronized byte[] getCertificate() throws SEException, IOException {
		LOGGER.debug("Call getCertificate()");
		return getTSE().getCertificate();
	}

	public synchronized long getCertificateExpirationDate() throws SEException, IOException {
		LOGGER.debug("Call getCertificateExpirationDate()");
		return getTSE().getCertificateExpirationDate();
	}

	public synchronized String[] listClients() throws SEException, IOException {
		LOGGER.debug("Call listClients()");
		return getTSE().listClients();
	}

	/**
	 * Marked deprecated here as well, so callers still see the warning that the suppression hides
	 * inside this method.
	 */
	@Deprecated
	@SuppressWarnings("deprecation")
	public synchronized byte[] getERSMappings() throws SEException, IOException {
		LOGGER.debug("Call getERSMappings()");
		return getTSE().getERSMappings();
	}

	@SuppressWarnings("deprecation")
	public synchronized byte[] readLogMessage() throws SEException, IOException {
		LOGGER.debug("Call readLogMessage()");
		return getTSE().readLogMessage();
	}

	@SuppressWarnings("deprecation")
	public synchronized byte[] exportSerialNumbers() throws SEException, IOException {
		LOGGER.debug("Call exportSerialNumbers()");
		return getTSE().exportSerialNumbers();
	}

	/**
	 * The capacity and counter getters from here on forward directly to the TSE. The adapter keeps
	 * none of their values, so each call asks the handle again.
	 */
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

	public synchronized long getSignatureCounter() throws SEException, IOException {
		LOGGER.debug("Call getSignatureCounter()");
		return getTSE().getSignatureCounter();
	}

	public synchronized byte[] exportPublicKey() throws SEException, IOException {
		LOGGER.debug("Call exportPublicKey()");
		return getTSE().exportPublicKey();
	}

	public synchronized byte[] getSignatureAlgorithm() throws SEException, IOException {
		LOGGER.debug("Call getSignatureAlgorithm()"); 
		return getTSE().getSignatureAlgorithm();
	}

	public synchronized int getTimeSyncInterval() throws SEException, IOException {
		LOGGER.debug("Call getTimeSyncInterval()"); 
		return getTSE().getTimeSyncInterval();
	}

	public synchronized com.cryptovision.SEAPI_v3.TSE.SyncVariants getTimeSyncVariant() throws SEException, IOException {
		LOGGER.debug("Call getTimeSyncVariant()");
		return getTSE().getTimeSyncVariant();
	}

	/**
	 * Passed on without a retry; a failure reaches the caller with the cached handle kept.
	 */
	public synchronized void deleteStoredData() throws SEException, IOException {
		LOGGER.debug("Call deleteStoredData()");
		getTSE().deleteStoredData();
	}

	/**
	 * The PIN is logged as *** while userId is logged, and the TSE result object is returned as it
	 * is.
	 */
	@SuppressWarnings("deprecation")
	public synchronized TSE.AuthenticateUserResult authenticateUser(String userId, byte[] pin) throws SEException, IOException {
		LOGGER.debug("Call authenticateUser({},***)", userId);
		return getTSE().authenticateUser(userId, pin);
	}

	public synchronized void logOut(String userId) throws SEException, IOException {
		LOGGER.debug("Call logOut({})", userId);
		getTSE().logOut(userId);
	}

	/**
	 * Both the PUK and the new PIN are logged as ***; only userId is written in clear.
	 */
	@SuppressWarnings("deprecation")
	public synchronized TSE.UnblockUserResult unblockUser(String userId, byte[] puk, byte[] newPin) throws SEException, IOException {
		LOGGER.debug("Call unblockUser({},***,***)", userId);
		return getTSE().unblockUser(userId, puk, newPin);
	}

	/**
	 * Closes the cached handle if it is open and forgets it, so the next call creates and opens a
	 * new one from configFile.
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
