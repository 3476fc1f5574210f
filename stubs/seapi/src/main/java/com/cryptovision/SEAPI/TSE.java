/*
 * Stand-in for the cryptovision SE-API version 2 (com.cryptovision.SEAPI.TSE), a vendor library that
 * no registry serves. It hands every call on to the version 3 stand-in (com.cryptovision.SEAPI_v3.TSE)
 * for the same config file, so both API versions drive one device. The version 2 calls that name a
 * key by its serial number check it against the device key; errors come back as the classes of the
 * same name in com.cryptovision.SEAPI.exceptions.
 */
package com.cryptovision.SEAPI;

import com.cryptovision.SEAPI.exceptions.ErrorIdNotFound;
import com.cryptovision.SEAPI.exceptions.SEException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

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

	private interface Call<T> {
		T run() throws com.cryptovision.SEAPI_v3.exceptions.SEException, IOException;
	}

	private final com.cryptovision.SEAPI_v3.TSE tse;

	private TSE(com.cryptovision.SEAPI_v3.TSE tse) {
		this.tse = tse;
	}

	public static TSE getInstance(String configFile) throws SEException, IOException {
		return new TSE(call(() -> com.cryptovision.SEAPI_v3.TSE.getInstance(configFile)));
	}

	/** Runs a version 3 call and turns its error into the version 2 class of the same name. */
	private static <T> T call(Call<T> call) throws SEException, IOException {
		try {
			return call.run();
		} catch (com.cryptovision.SEAPI_v3.exceptions.SEException e) {
			SEException v2;
			try {
				v2 = (SEException) Class.forName(SEException.class.getPackageName() + "." + e.getClass().getSimpleName())
						.getConstructor(String.class).newInstance(e.getMessage());
			} catch (ReflectiveOperationException notMapped) {
				v2 = new SEException(e.getMessage());
			}
			v2.initCause(e);
			throw v2;
		}
	}

	private void checkKey(byte[] serialNumberKey) throws SEException, IOException {
		byte[] serialNumbers = call(tse::exportSerialNumbers);
		// Only the 32 bytes at offsets 6 to 37 of the exported serial numbers are compared, so
		// this stub knows one key. Any other value throws ErrorIdNotFound, and the v3 call that
		// follows a match takes no key, so the argument has no other effect.
		if (!Arrays.equals(serialNumberKey, Arrays.copyOfRange(serialNumbers, 6, 38))) {
			throw new ErrorIdNotFound("No key with this serial number");
		}
	}

	public void open() throws SEException, IOException {
		call(() -> {
			tse.open();
			return null;
		});
	}

	public void close() throws SEException, IOException {
		call(() -> {
			tse.close();
			return null;
		});
	}

	public String getFirmwareId() throws SEException, IOException {
		return call(tse::getFirmwareId);
	}

	public String getImplementationVersionString() throws SEException, IOException {
		return call(tse::getImplementationVersionString);
	}

	public LCS getLifeCycleState() throws SEException, IOException {
		return LCS.valueOf(call(tse::getLifeCycleState).name());
	}

	public boolean[] getPinStatus() throws SEException, IOException {
		return call(tse::getPinStatus);
	}

	/** Sets the PUKs and then the PINs of Admin and TimeAdmin. */
	public void initializePinValues(byte[] adminPin, byte[] adminPuk, byte[] timeAdminPin, byte[] timeAdminPuk)
			throws SEException, IOException {
		// The single v2 call runs here as four v3 calls, the PUKs first, because each PIN is set
		// by unblocking its user with the new PUK. An error stops the sequence at the call that
		// fails.
		call(() -> {
			tse.initializePuk("Admin", adminPuk);
			tse.initializePuk("TimeAdmin", timeAdminPuk);
			tse.unblockUser("Admin", adminPuk, adminPin);
			tse.unblockUser("TimeAdmin", timeAdminPuk, timeAdminPin);
			return null;
		});
	}

	public void initialize() throws SEException, IOException {
		call(() -> {
			tse.initialize();
			return null;
		});
	}

	public void activateTSE() throws SEException, IOException {
		call(() -> {
			tse.unlockTransactionLogging();
			return null;
		});
	}

	public void deactivateTSE() throws SEException, IOException {
		call(() -> {
			tse.lockTransactionLogging();
			return null;
		});
	}

	/** Registers the client for the key with the given serial number. */
	public void mapERStoKey(String clientId, byte[] serialNumberKey) throws SEException, IOException {
		checkKey(serialNumberKey);
		call(() -> {
			tse.registerClient(clientId);
			return null;
		});
	}

	public byte[] getERSMappings() throws SEException, IOException {
		return call(tse::getERSMappings);
	}

	public void updateTime(long unixTime) throws SEException, IOException {
		call(() -> {
			tse.updateTime(unixTime);
			return null;
		});
	}

	public void disableSecureElement() throws SEException, IOException {
		call(() -> {
			tse.disableSecureElement();
			return null;
		});
	}

	public StartTransactionResult startTransaction(String clientId, byte[] processData, String processType,
			byte[] additionalData) throws SEException, IOException {
		com.cryptovision.SEAPI_v3.TSE.StartTransactionResult v3 = call(
				() -> tse.startTransaction(clientId, processData, processType, additionalData));
		StartTransactionResult result = new StartTransactionResult();
		result.transactionNumber = v3.transactionNumber;
		result.logTime = v3.logTime;
		result.serialNumber = v3.serialNumber;
		result.signatureCounter = v3.signatureCounter;
		result.signatureValue = v3.signatureValue;
		return result;
	}

	public UpdateTransactionResult updateTransaction(String clientId, long transactionNumber, byte[] processData,
			String processType) throws SEException, IOException {
		com.cryptovision.SEAPI_v3.TSE.UpdateTransactionResult v3 = call(
				() -> tse.updateTransaction(clientId, transactionNumber, processData, processType));
		UpdateTransactionResult result = new UpdateTransactionResult();
		result.logTime = v3.logTime;
		result.serialNumber = v3.serialNumber;
		result.signatureCounter = v3.signatureCounter;
		result.signatureValue = v3.signatureValue;
		return result;
	}

	public FinishTransactionResult finishTransaction(String clientId, long transactionNumber, byte[] processData,
			String processType, byte[] additionalData) throws SEException, IOException {
		com.cryptovision.SEAPI_v3.TSE.FinishTransactionResult v3 = call(
				() -> tse.finishTransaction(clientId, transactionNumber, processData, processType, additionalData));
		FinishTransactionResult result = new FinishTransactionResult();
		result.logTime = v3.logTime;
		result.serialNumber = v3.serialNumber;
		result.signatureCounter = v3.signatureCounter;
		result.signatureValue = v3.signatureValue;
		return result;
	}

	public long[] getOpenTransactions() throws SEException, IOException {
		return call(tse::getOpenTransactions);
	}

	public void exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
			Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords, String fileName)
			throws SEException, IOException {
		call(() -> {
			tse.exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate, endDate,
					maximumNumberRecords, fileName);
			return null;
		});
	}

	public void exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
			Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords, OutputStream stream)
			throws SEException, IOException {
		call(() -> {
			tse.exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate, endDate,
					maximumNumberRecords, stream);
			return null;
		});
	}

	public byte[] exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
			Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords)
			throws SEException, IOException {
		return call(() -> tse.exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber,
				startDate, endDate, maximumNumberRecords));
	}

	public void exportMoreData(byte[] serialNumberKey, Long previousSignatureCounter, Long maximumNumberRecords,
			OutputStream stream) throws SEException, IOException {
		checkKey(serialNumberKey);
		call(() -> {
			tse.exportMoreData(previousSignatureCounter, maximumNumberRecords, stream);
			return null;
		});
	}

	public byte[] exportCertificates() throws SEException, IOException {
		return call(tse::exportCertificates);
	}

	public long getCertificateExpirationDate(byte[] serialNumberKey) throws SEException, IOException {
		checkKey(serialNumberKey);
		return call(tse::getCertificateExpirationDate);
	}

	public byte[] readLogMessage() throws SEException, IOException {
		return call(tse::readLogMessage);
	}

	public byte[] exportSerialNumbers() throws SEException, IOException {
		return call(tse::exportSerialNumbers);
	}

	public long getMaxNumberOfClients() throws SEException, IOException {
		return call(tse::getMaxNumberOfClients);
	}

	public long getCurrentNumberOfClients() throws SEException, IOException {
		return call(tse::getCurrentNumberOfClients);
	}

	public long getMaxNumberOfTransactions() throws SEException, IOException {
		return call(tse::getMaxNumberOfTransactions);
	}

	public long getCurrentNumberOfTransactions() throws SEException, IOException {
		return call(tse::getCurrentNumberOfTransactions);
	}

	public long getTransactionCounter() throws SEException, IOException {
		return call(tse::getTransactionCounter);
	}

	public long getTotalLogMemory() throws SEException, IOException {
		return call(tse::getTotalLogMemory);
	}

	public long getAvailableLogMemory() throws SEException, IOException {
		return call(tse::getAvailableLogMemory);
	}

	public int getWearIndicator() throws SEException, IOException {
		return call(tse::getWearIndicator);
	}

	public long getSignatureCounter(byte[] serialNumberKey) throws SEException, IOException {
		checkKey(serialNumberKey);
		return call(tse::getSignatureCounter);
	}

	public byte[] exportPublicKey(byte[] serialNumberKey) throws SEException, IOException {
		checkKey(serialNumberKey);
		return call(tse::exportPublicKey);
	}

	public byte[] getSignatureAlgorithm() throws SEException, IOException {
		return call(tse::getSignatureAlgorithm);
	}

	public int getTimeSyncInterval() throws SEException, IOException {
		return call(tse::getTimeSyncInterval);
	}

	public SyncVariants getTimeSyncVariant() throws SEException, IOException {
		return SyncVariants.valueOf(call(tse::getTimeSyncVariant).name());
	}

	public void deleteStoredData() throws SEException, IOException {
		call(() -> {
			tse.deleteStoredData();
			return null;
		});
	}

	public AuthenticateUserResult authenticateUser(String userId, byte[] pin) throws SEException, IOException {
		com.cryptovision.SEAPI_v3.TSE.AuthenticateUserResult v3 = call(() -> tse.authenticateUser(userId, pin));
		AuthenticateUserResult result = new AuthenticateUserResult();
		result.authenticationResult = AuthenticationResult.valueOf(v3.authenticationResult.name());
		result.remainingRetries = v3.remainingRetries;
		return result;
	}

	public void logOut(String userId) throws SEException, IOException {
		call(() -> {
			tse.logOut(userId);
			return null;
		});
	}

	public UnblockUserResult unblockUser(String userId, byte[] puk, byte[] newPin) throws SEException, IOException {
		UnblockUserResult result = new UnblockUserResult();
		result.authenticationResult = AuthenticationResult
				.valueOf(call(() -> tse.unblockUser(userId, puk, newPin)).authenticationResult.name());
		return result;
	}
}
