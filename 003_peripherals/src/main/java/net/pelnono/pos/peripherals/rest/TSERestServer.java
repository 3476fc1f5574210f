/*
 * Exposes a TSE signing device over HTTP under /tse. Each endpoint forwards to the shared adapter
 * returned by TSEAdapterCryptovision.getInstance() and returns its result as the response body.
 * Request data arrives as strings: PINs and PUKs become bytes in the platform charset, binary
 * payloads are Base64-decoded, and library result objects are copied into the project's own result
 * classes. Some endpoints chain others in a fixed order, such as authenticating a user, running a
 * restricted operation and then logging out, or walking the device from uninitialized to active in
 * prepareForLogging. throwError turns any exception into an HTTP 500 whose headers carry the
 * message, class name and a readable description.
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

import net.obsee.pos.tse.TSEAdapterCryptovision;
import net.pelnono.pos.tse.common.exceptions.ErrorTSEResponseDataInvalid;
import net.pelnono.pos.tse.common.exceptions.ErrorTooManyOpenTransactions;
import net.pelnono.pos.tse.common.exceptions.InvalidLengthException;
import net.pelnono.pos.tse.common.exceptions.InvalidPinStateException;
import net.pelnono.pos.tse.common.resultclasses.FinishTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.GetOpenTransactionsResult;
import net.pelnono.pos.tse.common.resultclasses.LifeCycleState;
import net.pelnono.pos.tse.common.resultclasses.StartTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.UpdateTransactionResult;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.Base64Utils;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds no fields, and every call reaches the same adapter singleton. The order of calls across
 * endpoints, such as authenticateUser before a restricted operation and logOut after it, is
 * therefore left to the client.
 */
@Controller
@RestController
@RequestMapping("/tse")
public class TSERestServer
{
	@GetMapping(path = "/getImplementationVersion")
	public String getImplementationVersion() throws SEException, IOException
	{
		return TSEAdapterCryptovision.getInstance().getImplementationVersionString();
	}
	
	/**
	 * Has no URL mapping, so only Java callers use it. It converts the adapter's lifecycle enum to
	 * the project's LifeCycleState through its ordinal cast to a byte. This relies on both enums
	 * listing their states in the same order: the adapter value at position 2 becomes whatever
	 * LifeCycleState.from maps byte 2 to.
	 */
	public LifeCycleState getLifeCycleState() throws SEException, IOException, ErrorTSEResponseDataInvalid
	{
		return LifeCycleState.from( (byte)TSEAdapterCryptovision.getInstance().getLifeCycleState().ordinal());
	}
	
	/**
	 * Sends the state as its ordinal int, so clients depend on the order of the LifeCycleState
	 * constants; reordering them changes the numbers on the wire.
	 */
	@GetMapping(path = "/getLifeCycleState")
	public int getLifeCycleStateOrdinal() throws SEException, IOException, ErrorTSEResponseDataInvalid
	{
		return getLifeCycleState().ordinal();
	}
	
	/**
	 * Returns the adapter's flag array as is. initializePinValues and prepareForLogging read
	 * element 0, and only a true value there lets PIN initialization go ahead.
	 */
	@GetMapping(path = "/getPinStatus")
	public boolean[] getPinStatus() throws SEException, IOException
	{
		return TSEAdapterCryptovision.getInstance().getPinStatus();
	}

	/**
	 * Checks lengths first and the PIN state second, so a wrong length is reported even on a
	 * device whose PINs are already set.
	 */
	@PostMapping(path = "/initializePinValues")
	public void initializePinValues(@RequestParam(name = "adminPIN", required = true) String adminPIN,
			@RequestParam(name = "adminPUK", required = true) String adminPUK,
			@RequestParam(name = "timePIN", required = true) String timePIN,
			@RequestParam(name = "timePUK", required = true) String timePUK) throws SEException, IOException, InvalidLengthException, InvalidPinStateException
	{
		// String.getBytes uses the platform default charset, so the length rule below counts
		// bytes, not characters. An 8-letter ASCII PIN passes, while a PIN containing a character
		// that encodes to two bytes is over 8 and is rejected.
		byte[] decodedAdminPin = adminPIN.getBytes();
		byte[] decodedAdminPuk = adminPUK.getBytes();
		byte[] decodedTimePin = timePIN.getBytes();
		byte[] decodedTimePuk = timePUK.getBytes();

		// Each PIN must be exactly 8 bytes and each PUK exactly 10. For example, adminPIN
		// "1234567" is 7 bytes and throws InvalidLengthException before the device is contacted.
		if (((decodedAdminPin != null) && (decodedAdminPin.length != 8)) ||
			((decodedAdminPuk != null) && (decodedAdminPuk.length != 10)) ||
			((decodedTimePin != null) && (decodedTimePin.length != 8)) ||
			((decodedTimePuk != null) && (decodedTimePuk.length != 10))
		)
		{
			throw new InvalidLengthException("The PINs must consist of exactly 8 characters/bytes! The PUKs must consist of exactly 10 characters/bytes");
		}
		else if (TSEAdapterCryptovision.getInstance().getPinStatus()[0] == false)
		{
			throw new InvalidPinStateException("The PINs/PUKs are already set. For resetting them, first deactivate the TSE.");
		}
		else
		{
			TSEAdapterCryptovision.getInstance().initializePinValues(decodedAdminPin, decodedAdminPuk, decodedTimePin, decodedTimePuk);
		}
	}

	/**
	 * prepareForLogging authenticates Admin before calling this.
	 */
	@PostMapping(path = "/initialize")
	public void initialize() throws SEException, IOException
	{
		TSEAdapterCryptovision.getInstance().initialize();
	}

	/**
	 * Moves the device forward one stage at a time and re-reads the lifecycle state after each
	 * step, so one call can run the whole path. For a fresh device with clientId "K1", it sets
	 * PINs if allowed, logs in Admin and initializes. Once the state reads noTime, it logs in
	 * TimeAdmin and sets the clock. Once the state is active, it logs in Admin again and registers
	 * "K1". An already active device with an empty clientId is left unchanged.
	 */
	@PostMapping(path = "/prepareForLogging")
	public void prepareForLogging(@RequestParam(name = "adminPIN", required = true) String adminPIN,
			@RequestParam(name = "adminPUK", required = true) String adminPUK,
			@RequestParam(name = "timePIN", required = true) String timePIN,
			@RequestParam(name = "timePUK", required = true) String timePUK,
			@RequestParam(name = "clientId", defaultValue = "") String clientId) throws SEException, IOException, InvalidLengthException, InvalidPinStateException, ErrorTSEResponseDataInvalid
	{
		// Each flag is set only after authenticateUser returns, so the finally block logs out just
		// the users this call logged in. If an authentication throws, that user is not logged out.
		boolean adminLoggedIn = false;
		boolean timeAdminLoggedIn = false;
		
		String adminUser = "Admin";
		String timeUser = "TimeAdmin";

		try
		{
			LifeCycleState lifecycleState = getLifeCycleState();

			if (lifecycleState == LifeCycleState.notInitialized)
			{
				// PINs are set only while the first status flag is true. A device that already has
				// PINs but is still uninitialized skips straight to logging in with the given
				// admin PIN.
				if (getPinStatus()[0])
				{
					initializePinValues(adminPIN, adminPUK, timePIN, timePUK);
				}

				authenticateUser(adminUser, adminPIN);
				adminLoggedIn = true;
			
				initialize();
				// Re-read so the noTime branch below can run in the same call right after
				// initialization.
				lifecycleState = getLifeCycleState();
			}

			if (lifecycleState == LifeCycleState.noTime)
			{
				authenticateUser(timeUser, timePIN);
				timeAdminLoggedIn = true;
				updateTime();
				// Re-read so registration below can happen as soon as the clock is set.
				lifecycleState = getLifeCycleState();
			}

			// An empty clientId, which is the default when the parameter is absent, skips
			// registration; so does any state other than active.
			if (clientId != null && !clientId.equals("") && (lifecycleState == LifeCycleState.active))
			{
				// Admin may already be logged in from the initialization branch. It is
				// authenticated again here but logged out only once in the finally block.
				authenticateUser(adminUser, adminPIN);
				adminLoggedIn = true;
				registerPOS(clientId);
			}
		}
		finally
		{
			// Runs even when a step throws, so a failure partway through still logs out the users
			// logged in so far.
			if (adminLoggedIn)
			{
				logOut(adminUser);
			}
		
			if (timeAdminLoggedIn)
			{
				logOut(timeUser);
			}
		}
	}
	
	/**
	 * The Admin login wraps the call, and logOut is reached only when deactivateTSE returns
	 * normally.
	 */
	@PostMapping(path = "/deactivateTSE")
	public void deactivateTSE(@RequestParam(name = "adminPIN", required = true) String adminPIN) throws SEException, IOException
	{
		String adminUser = "Admin";
		
		authenticateUser(adminUser, adminPIN);
		TSEAdapterCryptovision.getInstance().deactivateTSE();
		logOut(adminUser);
	}
	
	/**
	 * Uses the same login, call and logout order as deactivateTSE.
	 */
	@PostMapping(path = "/activateTSE")
	public void activateTSE(@RequestParam(name = "adminPIN", required = true) String adminPIN) throws SEException, IOException
	{
		String adminUser = "Admin";
		
		authenticateUser(adminUser, adminPIN);
		TSEAdapterCryptovision.getInstance().activateTSE();
		logOut(adminUser);
	}

	/**
	 * Maps the given client ID to this device's own 32-byte serial number from getSerialNumber, so
	 * clients never send the key themselves.
	 */
	@PostMapping(path = "/registerPOS")
	public void registerPOS(
			@RequestParam(name = "clientId", required = true) String clientId) throws SEException, IOException
	{
		byte[] serialNumber = getSerialNumber();
		TSEAdapterCryptovision.getInstance().mapERStoKey(clientId, serialNumber);
	}
	
	@GetMapping(path = "/getSerialNumber")
	public byte[] getSerialNumber() throws SEException, IOException
	{
		// The adapter returns its serial numbers in one DER-encoded structure, and only the bytes
		// at offsets 6 to 37 are kept. Arrays.copyOfRange pads with zeros when the export is
		// shorter than 38 bytes, so the result is always 32 bytes long.
		byte[] serialNumbersInASN1 = TSEAdapterCryptovision.getInstance().exportSerialNumbers();
		
		// the serial number is taken as the 32 bytes following the 6-byte header of the DER encoded structure
		byte[] serialNumber = Arrays.copyOfRange(serialNumbersInASN1, 6, 38);
		
		// registerPOS, getCertificateExpirationDate and getSignatureCounter all use this value as
		// the key of this device.
		return serialNumber;
	}

	@PostMapping(path = "/updateTime")
	public void updateTime() throws SEException, IOException
	{
		// Sends whole seconds since the Unix epoch. Integer division drops the milliseconds, so
		// 5999 ms becomes 5 s.
		TSEAdapterCryptovision.getInstance().updateTime(System.currentTimeMillis() / 1000);
	}

	@PostMapping(path = "/disableSecureElement")
	public void disableSecureElement() throws SEException, IOException
	{
		TSEAdapterCryptovision.getInstance().disableSecureElement();
	}

	/**
	 * Binary inputs arrive Base64-encoded. A missing additionalDataInBase64 defaults to "", which
	 * decodes to an empty array rather than null.
	 */
	@PostMapping(path = "/startTransaction")
	public StartTransactionResult startTransaction(
			@RequestParam(name = "clientId", required = true) String clientId,
			@RequestParam(name = "processDataInBase64", required = true) String processDataInBase64,
			@RequestParam(name = "processType", required = true) String processType,
			@RequestParam(name = "additionalDataInBase64", defaultValue = "") String additionalDataInBase64) throws SEException, IOException, ErrorTooManyOpenTransactions
	{
		StartTransactionResult result = null;
		
		try
		{
			byte[] processData = Base64Utils.decodeFromString(processDataInBase64);
			byte[] additionalData = Base64Utils.decodeFromString(additionalDataInBase64);
			
			TSE.StartTransactionResult originalResult = TSEAdapterCryptovision.getInstance().startTransaction(clientId, processData, processType, additionalData);
			// Copies the library result field by field into the project's class, including the
			// transaction number that later update and finish calls need.
			result = new StartTransactionResult(originalResult.logTime, originalResult.serialNumber, originalResult.signatureCounter, originalResult.signatureValue, originalResult.transactionNumber);
			
			return result;
		}
		catch(ErrorStartTransactionFailed e)
		{
			// A failed start is reclassified by asking the device for its transaction counts. If
			// the current count is at or above the maximum, for example 10 of 10, the client gets
			// ErrorTooManyOpenTransactions with the original message; otherwise the original
			// exception is rethrown. If either count query throws, its exception replaces the
			// original one.
			if(getCurrentNumberOfTransactions() >= getMaxNumberOfTransactions())
			{
				throw new ErrorTooManyOpenTransactions(e.getMessage());
			}
			else
			{
				throw e;
			}
		}
	}
	
	/**
	 * Takes the transactionNumber returned by startTransaction. It returns the same log and
	 * signature fields as startTransaction, minus the transaction number.
	 */
	@PostMapping(path = "/updateTransaction")
	public UpdateTransactionResult updateTransaction(
			@RequestParam(name = "clientId", required = true) String clientId,
			@RequestParam(name = "transactionNumber", required = true) long transactionNumber,
			@RequestParam(name = "processDataInBase64", required = true) String processDataInBase64,
			@RequestParam(name = "processType", required = true) String processType) throws SEException, IOException
	{
		byte[] processData = Base64Utils.decodeFromString(processDataInBase64);
			
		TSE.UpdateTransactionResult originalResult = TSEAdapterCryptovision.getInstance().updateTransaction(clientId, transactionNumber, processData, processType);
			
		return new UpdateTransactionResult(originalResult.logTime, originalResult.serialNumber, originalResult.signatureCounter, originalResult.signatureValue);
	}

	@PostMapping(path = "/finishTransaction")
	public FinishTransactionResult finishTransaction(
			@RequestParam(name = "clientId", required = true) String clientId,
			@RequestParam(name = "transactionNumber", required = true) long transactionNumber,
			@RequestParam(name = "processDataInBase64", required = true) String processDataInBase64,
			@RequestParam(name = "processType", required = true) String processType) throws SEException, IOException
	{
		byte[] processData = Base64Utils.decodeFromString(processDataInBase64);
			
		// Passes null as the last adapter argument. Like updateTransaction, it copies the four log
		// and signature fields into the project's result class.
		TSE.FinishTransactionResult originalResult = TSEAdapterCryptovision.getInstance().finishTransaction(clientId, transactionNumber, processData, processType, null);
			
		return new FinishTransactionResult(originalResult.logTime, originalResult.serialNumber, originalResult.signatureCounter, originalResult.signatureValue);
	}

	@GetMapping(path = "/getOpenTransactions")
	public GetOpenTransactionsResult getOpenTransactions() throws SEException, IOException
	{
		return new GetOpenTransactionsResult(TSEAdapterCryptovision.getInstance().getOpenTransactions());
	}

	/**
	 * Treats an empty clientId and zero numbers as unset and turns them into null, so sending 0
	 * for a filter means no filter on that field. deleteStoredDataAfterRequiredExportsToFile
	 * relies on this to export everything.
	 */
	@PostMapping(path = "/exportDataToFile")
	public void exportData(
			@RequestParam(name = "clientId", required = false) String clientId,
			@RequestParam(name = "transactionNumber", required = false) Long transactionNumber,
			@RequestParam(name = "startTransactionNumber", required = false) Long startTransactionNumber,
			@RequestParam(name = "endTransactionNumber", required = false) Long endTransactionNumber,
			@RequestParam(name = "startDate", required = false) Long startDate,
			@RequestParam(name = "endDate", required = false) Long endDate,
			@RequestParam(name = "maximumNumberRecords", required = false) Long maximumNumberRecords,
			@RequestParam(name = "fileName", required = true) String fileName) throws SEException, IOException
	{
		// Trimming happens before the suffix check, so "  log " becomes "log.tar".
		fileName = fileName.trim();
		
		if(clientId != null && clientId.equals(""))
		{
			clientId = null;
		}
		
		if(transactionNumber != null && transactionNumber == 0)
		{
			transactionNumber = null;
		}
		
		if(startTransactionNumber != null && startTransactionNumber == 0)
		{
			startTransactionNumber = null;
		}
		
		if(endTransactionNumber != null && endTransactionNumber == 0)
		{
			endTransactionNumber = null;
		}
		
		if(startDate != null && startDate == 0)
		{
			startDate = null;
		}
		
		if(endDate != null && endDate == 0)
		{
			endDate = null;
		}
		
		if(maximumNumberRecords != null && maximumNumberRecords == 0)
		{
			maximumNumberRecords = null;
		}
		
		// The suffix check is case-sensitive, so "data.TAR" becomes "data.TAR.tar".
		if(fileName.endsWith(".tar") == false)
		{
			fileName = fileName + ".tar";
		}
		
		TSEAdapterCryptovision.getInstance().exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate, endDate, maximumNumberRecords, fileName);
	}

	/**
	 * Unlike the file and Base64 exports, the filters are passed on exactly as received, so 0 or
	 * an empty clientId is not turned into null here. Spring supplies the OutputStream argument as
	 * the response body stream, so the export is written straight into the HTTP response.
	 */
	@PostMapping(path = "/exportDataToStream")
	public void exportData(
			@RequestParam(name = "clientId", required = false) String clientId,
			@RequestParam(name = "transactionNumber", required = false) Long transactionNumber,
			@RequestParam(name = "startTransactionNumber", required = false) Long startTransactionNumber,
			@RequestParam(name = "endTransactionNumber", required = false) Long endTransactionNumber,
			@RequestParam(name = "startDate", required = false) Long startDate,
			@RequestParam(name = "endDate", required = false) Long endDate,
			@RequestParam(name = "maximumNumberRecords", required = false) Long maximumNumberRecords,
			OutputStream stream) throws SEException, IOException
	{
		TSEAdapterCryptovision.getInstance().exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate, endDate, maximumNumberRecords, stream);
	}

	/**
	 * Applies the same empty-or-zero-to-null rule as the file export, then returns the whole
	 * export Base64-encoded from memory. deleteStoredDataAfterRequiredExports calls it with every
	 * filter unset.
	 */
	@PostMapping(path = "/exportData")
	public String exportData(
			@RequestParam(name = "clientId", required = false) String clientId,
			@RequestParam(name = "transactionNumber", required = false) Long transactionNumber,
			@RequestParam(name = "startTransactionNumber", required = false) Long startTransactionNumber,
			@RequestParam(name = "endTransactionNumber", required = false) Long endTransactionNumber,
			@RequestParam(name = "startDate", required = false) Long startDate,
			@RequestParam(name = "endDate", required = false) Long endDate,
			@RequestParam(name = "maximumNumberRecords", required = false) Long maximumNumberRecords) throws SEException, IOException
	{
		if(clientId != null && clientId.equals(""))
		{
			clientId = null;
		}
		
		if(transactionNumber != null && transactionNumber == 0)
		{
			transactionNumber = null;
		}
		
		if(startTransactionNumber != null && startTransactionNumber == 0)
		{
			startTransactionNumber = null;
		}
		
		if(endTransactionNumber != null && endTransactionNumber == 0)
		{
			endTransactionNumber = null;
		}
		
		if(startDate != null && startDate == 0)
		{
			startDate = null;
		}
		
		if(endDate != null && endDate == 0)
		{
			endDate = null;
		}
		
		if(maximumNumberRecords != null && maximumNumberRecords == 0)
		{
			maximumNumberRecords = null;
		}
		
		byte[] result = TSEAdapterCryptovision.getInstance().exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate, endDate, maximumNumberRecords);
		// Base64 makes the text about a third larger than the data; every 3 bytes become 4
		// characters.
		return Base64Utils.encodeToString(result);
	}


	/**
	 * Continues an export for the given key after previousSignatureCounter and writes into the
	 * response stream like exportDataToStream. No filter normalization is applied.
	 */
	@PostMapping(path = "/exportMoreData")
	public void exportMoreData(
			@RequestParam(name = "serialNumberKey", required = true) byte[] serialNumberKey,
			@RequestParam(name = "previousSignatureCounter", required = true) Long previousSignatureCounter,
			@RequestParam(name = "maximumNumberRecords", required = false) Long maximumNumberRecords,
			OutputStream stream) throws SEException, IOException
	{
		TSEAdapterCryptovision.getInstance().exportMoreData(serialNumberKey, previousSignatureCounter, maximumNumberRecords, stream);
	}

	@PostMapping(path = "/exportCertificates")
	public byte[] exportCertificates() throws SEException, IOException
	{
		return TSEAdapterCryptovision.getInstance().exportCertificates();
	}
	
	/**
	 * Looks up the certificate of this device's own key, found through getSerialNumber.
	 */
	@GetMapping(path = "/getCertificateExpirationDate")
	public long getCertificateExpirationDate() throws SEException, IOException
	{
		byte[] serialNumberKey = getSerialNumber();
		
		return TSEAdapterCryptovision.getInstance().getCertificateExpirationDate(serialNumberKey);
	}
	
	@GetMapping(path = "/getERSMappings")
	public byte[] getERSMappings() throws SEException, IOException
	{
		return TSEAdapterCryptovision.getInstance().getERSMappings();
	}

	@GetMapping(path = "/readLogMessage")
	public byte[] readLogMessage() throws SEException, IOException
	{
		byte[] logMessage = TSEAdapterCryptovision.getInstance().readLogMessage();
		return logMessage;
	}

	@GetMapping(path = "/exportSerialNumbers")
	public byte[] exportSerialNumbers() throws SEException, IOException
	{
		return TSEAdapterCryptovision.getInstance().exportSerialNumbers();
	}

	@GetMapping(path = "/getMaxNumberOfClients")
	public long getMaxNumberOfClients() throws SEException, IOException
	{
		return TSEAdapterCryptovision.getInstance().getMaxNumberOfClients();
	}

	@GetMapping(path = "/getCurrentNumberOfClients")
	public long getCurrentNumberOfClients() throws SEException, IOException
	{
		return TSEAdapterCryptovision.getInstance().getCurrentNumberOfClients();
	}

	/**
	 * startTransaction compares this value with getCurrentNumberOfTransactions when a start fails.
	 */
	@GetMapping(path = "/getMaxNumberOfTransactions")
	public long getMaxNumberOfTransactions() throws SEException, IOException
	{
		return TSEAdapterCryptovision.getInstance().getMaxNumberOfTransactions();
	}

	@GetMapping(path = "/getCurrentNumberOfTransactions")
	public long getCurrentNumberOfTransactions() throws SEException, IOException
	{
		return TSEAdapterCryptovision.getInstance().getCurrentNumberOfTransactions();
	}

	@GetMapping(path = "/getTransactionCounter")
	public long getTransactionCounter() throws SEException, IOException
	{
		return TSEAdapterCryptovision.getInstance().getTransactionCounter();
	}

	@GetMapping(path = "/getTotalLogMemory")
	public long getTotalLogMemory() throws SEException, IOException
	{
		return TSEAdapterCryptovision.getInstance().getTotalLogMemory();
	}

	@GetMapping(path = "/getAvailableLogMemory")
	public long getAvailableLogMemory() throws SEException, IOException
	{
		return TSEAdapterCryptovision.getInstance().getAvailableLogMemory();
	}

	@GetMapping(path = "/getWearIndicator")
	public int getWearIndicator() throws SEException, IOException
	{
		return TSEAdapterCryptovision.getInstance().getWearIndicator();
	}

	/**
	 * Reads the counter of this device's own key, found through getSerialNumber, the same way
	 * getCertificateExpirationDate does.
	 */
	@GetMapping(path = "/getSignatureCounter")
	public long getSignatureCounter() throws SEException, IOException
	{
		byte[] serialNumberKey = getSerialNumber();
		
		return TSEAdapterCryptovision.getInstance().getSignatureCounter(serialNumberKey);
	}

	/**
	 * Unlike getSignatureCounter, this takes the key from the caller as Base64, so the caller
	 * chooses which key is queried.
	 */
	@PostMapping(path = "/exportPublicKey")
	public byte[] exportPublicKey(@RequestParam(name = "serialNumberKeyBase64", required = true) String serialNumberKeyBase64) throws SEException, IOException
	{
		byte[] serialNumberKey = Base64Utils.decodeFromString(serialNumberKeyBase64);
		
		return TSEAdapterCryptovision.getInstance().exportPublicKey(serialNumberKey);
	}
	
	@GetMapping(path = "/getSignatureAlgorithm")
	public byte[] getSignatureAlgorithm() throws SEException, IOException
	{
		return TSEAdapterCryptovision.getInstance().getSignatureAlgorithm();
	}
	
	/**
	 * Parses the adapter's DER bytes by hand. It returns a name only when the data is exactly one
	 * SEQUENCE holding one OBJECT IDENTIFIER whose dotted form contains the fixed prefix. Any
	 * other shape, a length mismatch or an unknown suffix yields "".
	 */
	@GetMapping(path = "/getSignatureAlgorithmString")
	public String getSignatureAlgorithmString() throws SEException, IOException
	{
		String result = "";
		
		byte[] encodedSigAlgo = TSEAdapterCryptovision.getInstance().getSignatureAlgorithm();
		
		// Each length check compares a single length byte with the bytes that remain. Any extra
		// content after the identifier makes the lengths disagree, and the method returns "".
		if (encodedSigAlgo.length > 1)
		{
			byte sequenceByte = encodedSigAlgo[0];
			
			if (sequenceByte == 0x30)
			{
				byte lengthByte = encodedSigAlgo[1];
				// Example: bytes 30 0C 06 0A 04 00 7F 00 07 01 01 04 01 03 give a 12-byte sequence
				// that matches length 0x0C, then a 10-byte identifier that matches 0x0A.
				byte[] encodedSequence = Arrays.copyOfRange(encodedSigAlgo, 2, encodedSigAlgo.length);
				
				if ((encodedSequence.length == lengthByte) && (lengthByte > 1))
				{
					byte objectIdentifierByte = encodedSequence[0];
					
					if (objectIdentifierByte == 0x06)
					{
						byte lengthByte2 = encodedSequence[1];
						byte[] encodedAlgoNumber = Arrays.copyOfRange(encodedSequence, 2, encodedSequence.length);
						
						if ((encodedAlgoNumber.length == lengthByte2) && (lengthByte2 > 1))
						{
							// Each identifier byte is written as its signed decimal value, joined
							// by dots, so the example gives "4.0.127.0.7.1.1.4.1.3".
							String algoNumber = Byte.toString(encodedAlgoNumber[0]);
							
							for(int i = 1; i < encodedAlgoNumber.length; i++)
							{
								algoNumber += ("." + Byte.toString(encodedAlgoNumber[i]));
							}
							
							// split takes a regular expression. With the prefix at the start, the
							// example splits into "" and "1.3", so element 1 holds the suffix that
							// picks the name.
							String[] algoNumberParts = algoNumber.split("4.0.127.0.7.1.1.4.");
							
							if(algoNumberParts.length > 1)
							{
								// The example suffix "1.3" returns "ecdsa-plain-SHA256". Suffixes
								// starting with 1 give ecdsa names and those starting with 4 give
								// ecsdsa names.
								String algoLastPart = algoNumberParts[1];
								
								// ECDSA algorithms
								if(algoLastPart.equals("1.2"))
								{
									return "ecdsa-plain-SHA224";
								}
								else if(algoLastPart.equals("1.3"))
								{
									return "ecdsa-plain-SHA256";
								}
								else if(algoLastPart.equals("1.4"))
								{
									return "ecdsa-plain-SHA384";
								}
								else if(algoLastPart.equals("1.5"))
								{
									return "ecdsa-plain-SHA512";
								}
								else if(algoLastPart.equals("1.8"))
								{
									return "ecdsa-plain-SHA3-224";
								}
								else if(algoLastPart.equals("1.9"))
								{
									return "ecdsa-plain-SHA3-256";
								}
								else if(algoLastPart.equals("1.10"))
								{
									return "ecdsa-plain-SHA3-384";
								}
								else if(algoLastPart.equals("1.11"))
								{
									return "ecdsa-plain-SHA3-512";
								}

								// ECSDSA algorithms
								else if(algoLastPart.equals("4.1"))
								{
									return "ecsdsa-plain-SHA224";
								}
								else if(algoLastPart.equals("4.2"))
								{
									return "ecsdsa-plain-SHA256";
								}
								else if(algoLastPart.equals("4.3"))
								{
									return "ecsdsa-plain-SHA384";
								}
								else if(algoLastPart.equals("4.4"))
								{
									return "ecsdsa-plain-SHA512";
								}
								else if(algoLastPart.equals("4.5"))
								{
									return "ecsdsa-plain-SHA3-224";
								}
								else if(algoLastPart.equals("4.6"))
								{
									return "ecsdsa-plain-SHA3-256";
								}
								else if(algoLastPart.equals("4.7"))
								{
									return "ecsdsa-plain-SHA3-384";
								}
								else if(algoLastPart.equals("4.8"))
								{
									return "ecsdsa-plain-SHA3-512";
								}
							}
						}
					}
				}
			}
		}
		
		// Still "" at this point, so an unrecognized algorithm is reported as an empty string
		// rather than as an error.
		return result;
	}

	@GetMapping(path = "/getTimeSyncInterval")
	public int getTimeSyncInterval() throws SEException, IOException
	{
		return TSEAdapterCryptovision.getInstance().getTimeSyncInterval();
	}

	@GetMapping(path = "/getTimeSyncVariant")
	public String getTimeSyncVariant() throws SEException, IOException
	{
		return TSEAdapterCryptovision.getInstance().getTimeSyncVariant().toString();
	}
	
	/**
	 * The finally block logs Admin out even when deletion fails. If authentication itself throws,
	 * logOut is not attempted.
	 */
	@PostMapping(path = "/deleteStoredData")
	public void deleteStoredData(@RequestParam(name = "adminPin", required = true) String adminPin) throws SEException, IOException
	{
		authenticateUser("Admin", adminPin);
		try
		{
			TSEAdapterCryptovision.getInstance().deleteStoredData();
		}
		finally
		{
			logOut("Admin");
		}
	}

	/**
	 * Passes "" and zeros, which exportData turns into null, so the whole unfiltered log is
	 * written to exportFile, with .tar added if absent, before deletion. If the export throws,
	 * nothing is deleted, and Admin is still logged out.
	 */
	@PostMapping(path = "/deleteStoredDataAfterRequiredExportsToFile")
	public void deleteStoredDataAfterRequiredExportsToFile(@RequestParam(name = "adminPin", required = true) String adminPin,
														   @RequestParam(name = "exportFile", required = true) String exportFile
														  ) throws SEException, IOException
	{
		authenticateUser("Admin", adminPin);
		try
		{
			exportData("", 0L, 0L, 0L, 0L, 0L, 0L, exportFile);
			TSEAdapterCryptovision.getInstance().deleteStoredData();
		}
		finally
		{
			logOut("Admin");
		}
	}
		
	/**
	 * Follows the same export-then-delete order as the file variant, but keeps the export in
	 * memory. The Base64 text is returned only after deleteStoredData and logOut finish without
	 * throwing.
	 */
	@PostMapping(path = "/deleteStoredDataAfterRequiredExports")
	public String deleteStoredDataAfterRequiredExports(@RequestParam(name = "adminPin", required = true) String adminPin) throws SEException, IOException
	{
		authenticateUser("Admin", adminPin);
		String exportedData;
		try
		{
			exportedData = exportData("", 0L, 0L, 0L, 0L, 0L, 0L);
			TSEAdapterCryptovision.getInstance().deleteStoredData();
		}
		finally
		{
			logOut("Admin");
		}
		
		return exportedData;
	}

	@PostMapping(path = "/authenticateUser")
	public TSE.AuthenticateUserResult authenticateUser(
			@RequestParam(name = "userId", required = true) String userId,
			@RequestParam(name = "pin", required = true) String pin) throws SEException, IOException
	{
		// The PIN becomes bytes in the platform default charset, the same encoding
		// initializePinValues uses. A PIN with non-ASCII characters therefore matches only when
		// both run under the same charset.
		return TSEAdapterCryptovision.getInstance().authenticateUser(userId, pin.getBytes());
	}
	
	/**
	 * Gives clients the position of authenticationResult in its enum, so they depend on that
	 * enum's order.
	 */
	@PostMapping(path = "/getAuthenticateUserOrdinal")
	public int getAuthenticateUserOrdinal(
			@RequestParam(name = "userId", required = true) String userId,
			@RequestParam(name = "pin", required = true) String pin) throws SEException, IOException
	{
		return authenticateUser(userId, pin).authenticationResult.ordinal();
	}

	@PostMapping(path = "/logOut")
	public void logOut(@RequestParam(name = "userId", required = true) String userId) throws SEException, IOException
	{
		TSEAdapterCryptovision.getInstance().logOut(userId);
	}

	@PostMapping(path = "/unblockUser")
	public String unblockUser(@RequestParam(name = "userId", required = true) String userId,
					 @RequestParam(name = "puk", required = true) String puk,
					 @RequestParam(name = "newPin", required = true) String newPin) throws SEException, IOException
	{
		// PUK and new PIN are encoded in the platform charset like other PINs. The result goes
		// back as the toString of the authentication result, not its ordinal.
		return TSEAdapterCryptovision.getInstance().unblockUser(userId, puk.getBytes(), newPin.getBytes()).authenticationResult.toString();
	}

	@PostMapping(path = "/close")
	public void close() throws IOException, SEException
	{
		TSEAdapterCryptovision.getInstance().close();
	}

	/**
	 * Handles every Exception thrown by this controller's handlers and replies 500 with no body.
	 * The details travel only in three custom headers, so clients must read the headers, not the
	 * body.
	 */
	@ExceptionHandler(value = java.lang.Exception.class)
	public ResponseEntity<Object> throwError(Exception exception)
	{
		HttpHeaders headers = new HttpHeaders();
		headers.add("OriginalExceptionMessage", exception.getMessage());
		headers.add("OriginalExceptionType", exception.getClass().getName());
		headers.add("ExceptionDescription", getExceptionDescription(exception));

		ResponseEntity<Object> responseEntity = new ResponseEntity<Object>(headers, HttpStatus.INTERNAL_SERVER_ERROR);
		
		return responseEntity;
	}

	/**
	 * Tests the types in order and the first match wins, so a type listed below one of its own
	 * supertypes would never reach its own text. Any unmatched type gets the generic message at
	 * the end.
	 */
	public String getExceptionDescription(Exception exception)
	{
		String result;

		if(exception instanceof GetInstanceException)
			result = "The TSE seems not to be available.";

		else if(exception instanceof MissingServletRequestParameterException)
			result = "A parameter that is needed for calls of this webservice operation was not present.";
		
		else if(exception instanceof ErrorTSECommunicationError)
			result = "A general error in communicating with the TSE occured.";
		
		else if(exception instanceof ErrorSeApiNotInitialized)
			result = "The TSE must be initialized before its first use. Call the function 'initialize' as an authenticated admin.";
		
		else if(exception instanceof ErrorSecureElementDisabled)
			result = "The TSE has been disabled.";
		
		else if(exception instanceof ErrorSeApiNotDeactivated)
			result = "The TSE cannot be activated, because it is already active (or disabled or not initialized).";
						
		else if(exception instanceof ErrorTimeNotSet)
			result = "The date and time of the TSE must be set before its first use. Call the function 'updateTime' as an authenticated time admin.";
		
		else if(exception instanceof ErrorNoERS)
			result = "A cash register for the given client ID has not been registered to the TSE.";
		
		else if(exception instanceof ErrorNoTransaction)
			result = "There is no open transaction for the passed transaction ID.";

		else if(exception instanceof ErrorSeApiDeactivated)
			result = "The TSE is currently deactivated. Call the function 'activateTSE' to reactivate it.";

		else if(exception instanceof ErrorStartTransactionFailed)
			result = "There tranaction start could not be logged.";

		else if(exception instanceof ErrorUpdateTransactionFailed)
			result = "There tranaction update could not be logged.";

		else if(exception instanceof ErrorFinishTransactionFailed)
			result = "There tranaction finish could not be logged.";

		else if(exception instanceof ErrorIdNotFound)
			result = "There client ID that was passed to the web service is unknown.";

		else if(exception instanceof ErrorStorageFailure)
			result = "There was a problem with the data export. A possible reason is that no data to be exported exists.";

		else if(exception instanceof ErrorTooManyOpenTransactions)
			result = "There are too many open transactions in the TSE. Close some of the open transactions by calling 'finishTransaction' before starting new transactions. Too see which transactions are currently open, call 'getOpenTransactions'.";

		else if(exception instanceof ErrorTooManyRecords)
			result = "The number of records that match the filter criteria is greater than the committed maximum number of records to export. For this reason the export was cancelled.";

		else if(exception instanceof ErrorTransactionNumberNotFound)
			result = "There were no transactions found in the committed interval of transaction numbers.";

		else if(exception instanceof ErrorUnexportedStoredData)
			result = "The TSE could not delete the data, because there exists stored data that has not been exported. First export all data using a call of 'exportData' or 'exportDataToFile' (without filter parameters).";

		else if(exception instanceof ErrorUserIdNotManaged)
			result = "The TSE could not identify the user who tried to authenticate.";

		else if(exception instanceof ErrorUserNotAuthenticated)
			result = "The TSE was called with a request for a restricted function. User authentication in advance is necessary.";

		else if(exception instanceof ErrorUserNotAuthorized)
			result = "The TSE was called with a request for a restricted function. The currently authenticated user(s) has/have no sufficient rights for this operation.";

		else if(exception instanceof InvalidLengthException)
			result = "Invalid PIN and/or PUK length: The PINs must consist of exactly 8 characters/bytes! The PUKs must consist of exactly 10 characters/bytes";

		else if(exception instanceof InvalidPinStateException)
			result = "Error: The PINs/PUKs are already set. Re-setting them is not possible.";

		else if(exception instanceof ErrorTSECommandDataInvalid)
			result = "A unspecified error in communicating with the TSE occured, related to the committed parameters.";

		else
			result = "An unknown error occured. Also check the original exception.";
		
		return result;
	}
}
