package net.pelnono.pos.tse.client;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import net.pelnono.pos.tse.common.exceptions.ErrorTSEResponseDataInvalid;
import net.pelnono.pos.tse.common.exceptions.ErrorTimeNotSet;
import net.pelnono.pos.tse.common.exceptions.TSEClientException;
import net.pelnono.pos.tse.common.resultclasses.AuthenticationResult;
import net.pelnono.pos.tse.common.resultclasses.FinishTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.GetOpenTransactionsResult;
import net.pelnono.pos.tse.common.resultclasses.LifeCycleState;
import net.pelnono.pos.tse.common.resultclasses.StartTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.UpdateTransactionResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client implementation, which is able to communicate with the cryptovision
 * webservice to handle transactions with the TSE.
 */
public class TSEClientCryptovision extends TSEClientBase implements ITSEClient {
	private Logger LOGGER = LoggerFactory.getLogger(TSEClientCryptovision.class);

	private WebTarget baseWebtarget;

	/**
	 * Creates a new client
	 * 
	 * @param ip
	 *            the ip address of the webservice
	 * @param port
	 *            the port of the webservice
	 */
	public TSEClientCryptovision(String ip, int port) {
		Client client = ClientBuilder.newClient();
		client.register(StartTransactionMessageReader.class);
		client.register(UpdateTransactionMessageReader.class);
		client.register(FinishTransactionMessageReader.class);
		client.register(GetOpenTransactionsMessageReader.class);

		URI webserviceURI = null;
		try {
			webserviceURI = new URI("http", "", ip, port, "/tse", "", "");
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
		baseWebtarget = client.target(webserviceURI);
	}

	/**
	 * Computes the current lifecycle state of the TSE and returns the result.
	 * <p>
	 * For an empty TSE, this should return @{link LifeCycleState#prepared_for_use prepared_for_use}. Precondition: None
	 * 
	 * @return The current lifecycle state of the TSE
	 */
	public LifeCycleState getLifeCycleState() throws TSEClientException {
		LifeCycleState currentLifeCycleState = LifeCycleState.unknown;
		Response wsResponse = sendWebserviceGetRequest(null, "getLifeCycleState");
		if (wsResponse.getStatus() == Status.OK.getStatusCode()) {
			// lifecycle state response value is represented by its byte ordinal
			String lcsOrdinal = wsResponse.readEntity(String.class);
			try {
				currentLifeCycleState = LifeCycleState.from(Byte.parseByte(lcsOrdinal));
			} catch (NumberFormatException | ErrorTSEResponseDataInvalid e) {
				throw new TSEClientException("An unexpected error occured in computing the TSE lifecylce state. The result "
						+ lcsOrdinal + "could not be interpreted as a lifecycle state.", "");
			}
		}
		return currentLifeCycleState;
	}

	/**
	 * Returns a string representation of the implementation version
	 */
	@Override
	public String getImplementationVersionString() throws TSEClientException {
		String result = "";
		// get the current version for the TSE from the webserver
		Response wsResponse = sendWebserviceGetRequest(null, "getImplementationVersion");
		// if the server returns a valid response, set the result to the response entity; otherwise keep it empty
		if (wsResponse.getStatus() == Status.OK.getStatusCode()) {
			result = wsResponse.readEntity(String.class);
		}
		return result;
	}

	/**
	 * Installs the PINs and a client for the TSE
	 * <p>
	 * Postcondition: The TSE is ready for logging.
	 * 
	 * @param adminPIN
	 *            initial PIN to authorize an Admin user
	 * @param adminPUK
	 *            initial PUK to allow unblock the PIN for the Admin user
	 * @param timePIN
	 *            initial PIN to allow updating the TSE clock
	 * @param timePUK
	 *            initial PUK to allow unblock the PIN for the TimeAdmin user
	 * @param clientId
	 *            id of the first client registered with the TSE
	 */
	@Override
	public void prepareForLogging(String adminPIN, String adminPUK, String timePIN, String timePUK, String clientId) throws TSEClientException {
		sendWebservicePostRequest(new Form().param("adminPIN", adminPIN).param("adminPUK", adminPUK).param("timePIN", timePIN)
				.param("timePUK", timePUK).param("clientId", clientId), "prepareForLogging").close();
	}

	/**
	 * Deactivates the TSE
	 * <p>
	 * 
	 * @param adminPIN
	 *            PIN to authorize an Admin user
	 */
	public void deactivateTSE(String adminPIN) throws TSEClientException {
		sendWebservicePostRequest(new Form().param("adminPIN", adminPIN), "deactivateTSE").close();
	}

	/**
	 * Activates the TSE
	 * <p>
	 * 
	 * @param adminPIN
	 *            PIN to authorize an Admin user
	 */
	public void activateTSE(String adminPIN) throws TSEClientException {
		sendWebservicePostRequest(new Form().param("adminPIN", adminPIN), "activateTSE").close();
	}

	/**
	 * Deactivates the TSE and ensures that it can no longer be used for calculating signatures. Unlike
	 * {@link #deactivateTSE(String) deactivateTSE} the TSE cannot be @{link #activateTSE(String) activated} again no matter, which
	 * PIN is used.
	 * <p>
	 * 
	 * @param adminPIN
	 *            PIN to authorize an Admin user
	 */
	@Override
	public void disableSecureElement(String adminPIN) throws TSEClientException {
		sendWebservicePostRequest(new Form().param("adminPIN", adminPIN), "disableSecureElement").close();
	}

	/**
	 * Start a transaction by logging for the client
	 * <p>
	 * Precondition: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use}
	 * 
	 * @param clientId
	 *            The client id, for which the logging operation is requested, and on behalf of which the logging
	 *            operation is processed. The id is chosen by the client and must be unique with respect to the TSE
	 * @param processData
	 *            Data to be signed without additional data. The data is encoded in the format specified via
	 *            setProcessDataEncoding
	 * @param processType
	 *            Definition of protocol type and part of the security mechanism. This parameter is defined by KassenSichV
	 *            (see BSI TR-03153-1)
	 * @param additionalData
	 *            Data to be included in the signature without signing them. The data is encoded in the format specified via
	 *            setProcessDataEncoding
	 * @return log message as well as optionally logTime and signature counter
	 */
	private StartTransactionResult startTransaction(String clientId, byte[] processData, String processType, byte[] additionalData)
			throws TSEClientException {
		StartTransactionResult result = null;
		// replace null with empty array
		if (processData == null) {
			processData = new byte[] {};
		}
		// replace null with empty array
		if (additionalData == null) {
			additionalData = new byte[] {};
		}

		// prepare a set with parameters for the webservice
		Form form = new Form().param("clientId", clientId).param("processDataInBase64",
				Base64.getEncoder().encodeToString(processData)).param("processType", processType).param("additionalDataInBase64",
						Base64.getEncoder().encodeToString(additionalData));

		// send the request with the parameters to the webservice
		Response wsResponse = sendWebservicePostRequest(form, "startTransaction");
		// if the webservice returned an ok response, map the body of the response to the client result type; otherwise
		// keep null
		if (wsResponse.getStatus() == Status.OK.getStatusCode()) {
			result = wsResponse.readEntity(StartTransactionResult.class);
		}
		wsResponse.close();
		return result;
	}

	/**
	 * Logs update for the client's transaction
	 * <p>
	 * Precondition: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use}
	 * 
	 * @param clientId
	 *            The client id, for which the logging operation is requested, and on behalf of which the logging
	 *            operation is processed. The id is chosen by the client and must be unique with respect to the TSE
	 * @param transactionNumber
	 *            The client transaction number for the transaction to be updated
	 * @param processData
	 *            Data to be signed. The data is encoded in accordance with the format specified via
	 *            setProcessDataEncoding
	 * @param processType
	 *            Definition of the protocol type. It must correspond to the process type for the transaction to be
	 *            updated
	 * @return log message as well as optionally signature counter, failure count, and transaction number
	 */
	private UpdateTransactionResult updateTransaction(String clientId, long transactionNumber, byte[] processData, String processType)
			throws TSEClientException {
		UpdateTransactionResult result = null;
		// replace null with empty array
		if (processData == null) {
			processData = new byte[] {};
		}

		// prepare a set with parameters for the webservice
		Form form = new Form().param("clientId", clientId).param("transactionNumber", Long.toString(transactionNumber))
				.param("processDataInBase64", Base64.getEncoder().encodeToString(processData)).param("processType", processType);

		// send the request with the parameters to the webservice
		Response wsResponse = sendWebservicePostRequest(form, "updateTransaction");

		// if the webservice returned an ok response, map the body of the response to the client result type; otherwise
		// keep null
		if (wsResponse.getStatus() == Status.OK.getStatusCode()) {
			result = wsResponse.readEntity(UpdateTransactionResult.class);
		}
		wsResponse.close();
		return result;
	}

	/**
	 * Finishes a client transaction by logging this for the client
	 * <p>
	 * Precondition: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use}
	 * 
	 * @param clientId
	 *            The client id, for which the logging operation is requested, and on behalf of which the logging
	 *            operation is processed. The id is chosen by the client and must be unique with respect to the TSE
	 * @param transactionNumber
	 *            The client transaction number for the transaction to be finished
	 * @param processData
	 *            Data to be signed. The data is encoded in accordance with the format specified via
	 *            setProcessDataEncoding
	 * @param processType
	 *            Definition of the protocol type. It must correspond to the process type for the transaction to be
	 *            finished
	 * @return log message as well as optionally signature counter, failure count, transaction number, and signature
	 */
	private FinishTransactionResult finishTransaction(String clientId, long transactionNumber, byte[] processData, String processType)
			throws TSEClientException {
		FinishTransactionResult result = null;
		// replace null with empty array
		if (processData == null) {
			processData = new byte[] {};
		}

		// prepare a set with parameters for the webservice
		Form form = new Form().param("clientId", clientId).param("transactionNumber", Long.toString(transactionNumber))
				.param("processDataInBase64", Base64.getEncoder().encodeToString(processData)).param("processType", processType);

		// send the request with the parameters to the webservice
		Response wsResponse = sendWebservicePostRequest(form, "finishTransaction");

		// if the webservice returned an ok response, map the body of the response to the client result type; otherwise
		// keep null
		if (wsResponse.getStatus() == Status.OK.getStatusCode()) {
			result = wsResponse.readEntity(FinishTransactionResult.class);
		}
		wsResponse.close();
		return result;
	}

	/**
	 * Start a transaction by logging for the client
	 * <p>
	 * Precondition: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use}
	 * 
	 * @param timeAdminPIN
	 *            PIN for an TimeAdmin user
	 * @param clientId
	 *            The client id, for which the logging operation is requested, and on behalf of which the logging
	 *            operation is processed. The id is chosen by the client and must be unique with respect to the TSE
	 * @param processData
	 *            Data to be signed without additional data. The data is encoded in the format specified via
	 *            setProcessDataEncoding
	 * @param processType
	 *            Definition of protocol type and part of the security mechanism. This parameter is defined by KassenSichV
	 *            (see BSI TR-03153-1)
	 * @param additionalData
	 *            Data to be included in the signature without signing them. The data is encoded in the format specified via
	 *            setProcessDataEncoding
	 * @return log message as well as optionally logTime and signature counter
	 */
	private StartTransactionResult startTransactionEnsureTimeSetting(String timeAdminPIN, String clientId, byte[] processData,
			String processType, byte[] additionalData) throws TSEClientException {
		try {
			// try to start transaction
			return startTransaction(clientId, processData, processType, additionalData);
		} catch (ErrorTimeNotSet e) {
			// if the time is not set
			// use empty string to prepare the logging with account (work-around, because not all target clients
			// support empty parameters)
			prepareForLogging("", "", timeAdminPIN, "", "");
			// try to start transaction again
			return startTransaction(clientId, processData, processType, additionalData);
		}
	}

	/**
	 * Start a transaction by logging for the client
	 * <p>
	 * Precondition: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use}
	 * 
	 * @param timeAdminPIN
	 *            PIN for an TimeAdmin user
	 * @param clientId
	 *            The client id, for which the logging operation is requested, and on behalf of which the logging
	 *            operation is processed. The id is chosen by the client and must be unique with respect to the TSE
	 * @return log message as well as optionally logTime and signature counter
	 */
	@Override
	public StartTransactionResult startTransactionEnsureTimeSetting(String timeAdminPIN, String clientId) throws TSEClientException {
		return startTransactionEnsureTimeSetting(timeAdminPIN, clientId, new byte[] {}, "", new byte[] {});
	}

	/**
	 * Logs update for the client's transaction
	 * <p>
	 * Precondition: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use}
	 * 
	 * @param timeAdminPIN
	 *            PIN for an TimeAdmin user
	 * @param clientId
	 *            The client id, for which the logging operation is requested, and on behalf of which the logging
	 *            operation is processed. The id is chosen by the client and must be unique with respect to the TSE
	 * @param transactionNumber
	 *            The client transaction number for the transaction to be updated
	 * @param processData
	 *            Data to be signed. The data is encoded in accordance with the format specified via
	 *            setProcessDataEncoding
	 * @param processType
	 *            Definition of the protocol type. It must correspond to the process type for the transaction to be
	 *            updated
	 * @return log message as well as optionally signature counter, failure count, and transaction number
	 */
	@Override
	public UpdateTransactionResult updateTransactionEnsureTimeSetting(String timeAdminPIN, String clientId, long transactionNumber,
			byte[] processData, String processType) throws TSEClientException {
		try {
			// try to update the transaction
			return updateTransaction(clientId, transactionNumber, processData, processType);
		} catch (ErrorTimeNotSet e) {
			// if the time is not set
			// use empty string to prepare the logging with account (work-around, because not all target clients
			// support empty parameters)
			prepareForLogging("", "", timeAdminPIN, "", "");
			// update the transaction again
			return updateTransaction(clientId, transactionNumber, processData, processType);
		}
	}

	/**
	 * Finishes a client transaction by logging this for the client
	 * <p>
	 * Precondition: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use}
	 * 
	 * @param timeAdminPIN
	 *            PIN for an TimeAdmin user
	 * @param clientId
	 *            The client id, for which the logging operation is requested, and on behalf of which the logging
	 *            operation is processed. The id is chosen by the client and must be unique with respect to the TSE
	 * @param transactionNumber
	 *            The client transaction number for the transaction to be finished
	 * @param processData
	 *            Data to be signed. The data is encoded in accordance with the format specified via
	 *            setProcessDataEncoding
	 * @param processType
	 *            Definition of the protocol type. It must correspond to the process type for the transaction to be
	 *            finished
	 * @return log message as well as optionally signature counter, failure count, transaction number, and signature
	 */
	@Override
	public FinishTransactionResult finishTransactionEnsureTimeSetting(String timeAdminPIN, String clientId, long transactionNumber,
			byte[] processData, String processType) throws TSEClientException {
		try {
			// try to finish the transaction
			return finishTransaction(clientId, transactionNumber, processData, processType);
		} catch (ErrorTimeNotSet e) {
			// if the time is not set
			// use empty string to prepare the logging with account (work-around, because not all target clients
			// support empty parameters)
			prepareForLogging("", "", timeAdminPIN, "", "");
			// finish the transaction again
			return finishTransaction(clientId, transactionNumber, processData, processType);
		}
	}

	/**
	 * Restrict the filter to transactions specified by a transaction number. The number specifies the first transaction
	 * that should match the selection parameters. This parameter should be given when transfering meaningful TAR
	 * archives. If the export TAR facility is used to get complete export chunks for using the transaction number, you
	 * need to set this parameter to the following number. To specify the start of the export, i.e. the whole export from
	 * the beginning, this parameter has to be zero.
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use} or
	 * LifeCycleState#ready_for_use
	 * 
	 * @param clientId
	 *            if not null, an export is requested for this client id
	 * @param transactionNumber
	 *            An integer value greater or equal than zero
	 * @param startTransactionNumber
	 * @param endTransactionNumber
	 * @param startDateTime
	 * @param endDateTime
	 * @param maximumNumberRecords
	 * @param fileName
	 * @throws TSEClientException
	 */
	@Override
	public void exportData(String clientId, long transactionNumber, long startTransactionNumber, long endTransactionNumber,
			Instant startDateTime, Instant endDateTime, long maximumNumberRecords, String fileName) throws TSEClientException {
		long startTime = 0;
		if (startDateTime != null) {
			startTime = startDateTime.getEpochSecond();
		}
		long endTime = 0;
		if (endDateTime != null) {
			endTime = endDateTime.getEpochSecond();
		}

		// prepare a set with parameters for the webservice
		Form form = new Form().param("clientId", clientId).param("transactionNumber", Long.toString(transactionNumber))
				.param("startTransactionNumber", Long.toString(startTransactionNumber))
				.param("endTransactionNumber", Long.toString(endTransactionNumber)).param("startDate", Long.toString(startTime))
				.param("endDate", Long.toString(endTime)).param("maximumNumberRecords", Long.toString(maximumNumberRecords))
				.param("fileName", fileName);

		// send the request with the parameters to the webservice
		sendWebservicePostRequest(form, "exportDataToFile").close();
	}

	/**
	 * Exports all data. The data will be written to a file
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use} or
	 * LifeCycleState#ready_for_use
	 * 
	 * @throws TSEClientException
	 */
	public void exportAllData(String fileName) throws TSEClientException {
		exportData(null, 0, 0, 0, null, null, 0, fileName);
	}

	/**
	 * Restrict the filter to transactions specified by a transaction number. The number specifies the first transaction
	 * that should match the selection parameters. This parameter should be given when transfering meaningful TAR
	 * archives. If the export TAR facility is used to get complete export chunks for using the transaction number, you
	 * need to set this parameter to the following number. To specify the start of the export, i.e. the whole export from
	 * the beginning, this parameter has to be zero.
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use} or
	 * LifeCycleState#ready_for_use
	 * 
	 * @throws TSEClientException
	 */
	@Override
	public byte[] exportData(String clientId, long transactionNumber, long startTransactionNumber, long endTransactionNumber,
			Instant startDateTime, Instant endDateTime, long maximumNumberRecords) throws TSEClientException {
		long startTime = 0;
		if (startDateTime != null) {
			startTime = startDateTime.getEpochSecond();
		}
		long endTime = 0;
		if (endDateTime != null) {
			endTime = endDateTime.getEpochSecond();
		}

		// prepare a set with parameters for the webservice
		Form form = new Form().param("clientId", clientId).param("transactionNumber", Long.toString(transactionNumber))
				.param("startTransactionNumber", Long.toString(startTransactionNumber))
				.param("endTransactionNumber", Long.toString(endTransactionNumber)).param("startDate", Long.toString(startTime))
				.param("endDate", Long.toString(endTime)).param("maximumNumberRecords", Long.toString(maximumNumberRecords));

		// send the request with the parameters to the webservice
		Response response = sendWebservicePostRequest(form, "exportData");

		if (response.getStatus() == Status.OK.getStatusCode()) {
			// the exported data is returned encoded in base64 format
			String base64Result = response.readEntity(String.class);
			// now the response string is decoded back to the exported binary data
			return Base64.getDecoder().decode(base64Result);
		}
		response.close();
		return new byte[0];
	}

	/**
	 * Exports all data. The simple Job of an exportData() without any restrictions.
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use} or
	 * LifeCycleState#ready_for_use
	 * 
	 * @throws TSEClientException
	 */
	@Override
	public byte[] exportAllData() throws TSEClientException {
		return exportData(null, 0, 0, 0, null, null, 0);
	}

	@Override
	public void exportAndDeleteStoredData(String adminPIN, String fileNameForRequiredExports) throws TSEClientException {
		sendWebservicePostRequest(new Form().param("adminPin", adminPIN).param("exportFile", fileNameForRequiredExports),
				"deleteStoredDataAfterRequiredExportsToFile").close();
	}

	@Override
	public byte[] exportAndDeleteStoredData(String adminPIN) throws TSEClientException {
		Response response = sendWebservicePostRequest(new Form().param("adminPin", adminPIN), "deleteStoredDataAfterRequiredExports");

		if (response.getStatus() == Status.OK.getStatusCode()) {
			// the exported data is returned encoded in base64 format
			String base64Result = response.readEntity(String.class);
			// now the response string is decoded back to the exported binary data
			return Base64.getDecoder().decode(base64Result);
		}
		response.close();
		return new byte[0];
	}

	/**
	 * Read the TSE information which is available without administrator authentication
	 * <p>
	 * Preconditions: TSE is in state LifeCycleState#prepared_for_use prepared_for_use or LifeCycleState#ready_for_use
	 * 
	 */
	@Override
	public TSEMasterdata getTSEMasterdata() throws TSEClientException {

		TSEMasterdata result = new TSEMasterdata();

		// retrieve the serial number from the TSE - in the form of a byte array
		byte[] serialNumber = getSerialNumber();
		// set the TSE master data serial number to the byte array, converted to a string
		String serialNumberAsHex = bytesToHex(serialNumber);
		result.setSerialNumber(serialNumberAsHex);

		// the certificates exported from the TSE are TARed
		byte[] certificate = getCertificateFromTAR(getCertificates(), serialNumberAsHex);
		result.setCertificateBase64(Base64.getEncoder().encodeToString(certificate));

		// retrieve the public-key from the TSE - in the form of a byte array
		byte[] publicKey = getPublicKey(serialNumber);
		// set the TSE master data public-key to the byte array encoded in base64
		result.setPublicKeyBase64(Base64.getEncoder().encodeToString(publicKey));

		// set the TSE master data signature-algorithm to the TSE signature-algorithm
		String signatureAlgorithm = getSignatureAlgorithmString();
		result.setSignatureAlgorithm(signatureAlgorithm);
		// set the TSE master data time format to the TSE time format
		String timeFormat = getTimeFormat();
		result.setTimeFormat(timeFormat);
		result.setProcessDataEncoding(PROCESSING_DATA_ENCODING.name());
		return result;
	}

	/**
	 * Returns a health report from the TSE
	 * <p>
	 * Preconditions: TSE is in state LifeCycleState#prepared_for_use prepared_for_use or LifeCycleState#ready_for_use
	 * 
	 * @param adminPIN
	 * @param adminPUK
	 * @param timePIN
	 * @param timePUK
	 * @return
	 */
	@Override
	public String getStatusInformation(String adminPIN, String adminPUK, String timePIN, String timePUK)
			throws TSEClientException {
		// install the PINs without registering a client
		prepareForLogging(adminPIN, adminPUK, timePIN, timePUK, null);
		return getStatusInformation(adminPIN, timePIN);
	}

	/**
	 * Returns a health report from the TSE
	 * <p>
	 * Preconditions: TSE is in state LifeCycleState#initialized prepared_for_use or LifeCycleState#ready_for_use
	 * 
	 * @param adminPIN
	 * @param timePIN
	 * @return
	 * @throws TSEClientException
	 */
	@Override
	@Deprecated
	public String getStatusInformation(String adminPIN, String timePIN) throws TSEClientException {

		StringBuilder result = new StringBuilder();

		LifeCycleState status = getLifeCycleState();
		result.append("Status: " + status);
		result.append(System.lineSeparator());

		// TODO: does it really matter if the admin-PIN is blocked or not? If it is blocked, the TSE cannot be
		// initialized anymore
		AuthenticationResult adminPinState = authenticateAdmin(adminPIN);
		result.append("Admin-PIN-Status: " + adminPinState);
		result.append(System.lineSeparator());

		// does it really matter if the time admin pin is blocked, or not? if it is not set, setting the time won't work
		AuthenticationResult timePinState = authenticateTimeAdmin(timePIN);
		result.append("Time-Admin-PIN-Status: " + timePinState);
		result.append(System.lineSeparator());

		final long currentNumberOfClients = getCurrentNumberOfClients();
		result.append("Current number of clients: " + currentNumberOfClients);
		result.append(System.lineSeparator());

		final long maxNumberOfClients = getMaxNumberOfClients();
		result.append("Maximum number of clients: " + maxNumberOfClients);
		result.append(System.lineSeparator());

		final long currentNumberOfTransactions = getCurrentNumberOfTransactions();
		result.append("Open transactions: " + currentNumberOfTransactions);
		result.append(System.lineSeparator());

		final List<Long> openTransactions = getOpenTransactions(adminPIN);
		result.append("List of open transactions: " + openTransactions);
		result.append(System.lineSeparator());

		final long maxNumberOfTransactions = getMaxNumberOfTransactions();
		result.append("Maximum number of transactions: " + maxNumberOfTransactions);
		result.append(System.lineSeparator());

		final long transactionCounter = getTransactionCounter();
		result.append("Current transaction counter: " + transactionCounter);
		result.append(System.lineSeparator());

		final long signatureCounter = getSignatureCounter();
		result.append("Current signature counter: " + signatureCounter);
		result.append(System.lineSeparator());

		final long availableLogMemory = getAvailableLogMemory();
		result.append("Available log memory: " + availableLogMemory);
		result.append(System.lineSeparator());

		final long totalLogMemory = getTotalLogMemory();
		result.append("Total log memory: " + totalLogMemory);
		result.append(System.lineSeparator());

		final long wearIndicator = getWearIndicator();
		result.append("Wear indicator: " + wearIndicator);
		result.append(System.lineSeparator());

		return result.toString();
	}

	/**
	 * Retrieve the certificates
	 * <p>
	 * Preconditions: TSE is in state LifeCycleState#prepared_for_use or LifeCycleState#ready_for_use
	 * 
	 */
	@Override
	public byte[] getCertificates() throws TSEClientException {
		Response wsResponse = sendWebservicePostRequest(null, "exportCertificates");
		return wsResponse.readEntity(byte[].class);
	}

	/**
	 * Retrieve the public key of the TSE
	 * <p>
	 * Preconditions: TSE is in state LifeCycleState#prepared_for_use or LifeCycleState#ready_for_use
	 * 
	 * @param serialNumber
	 *            identifier for public signing key, which is stored on TSE
	 * @throws TSEClientException
	 */
	@Override
	public byte[] getPublicKey(byte[] serialNumber) throws TSEClientException {
		Response wsResponse = sendWebservicePostRequest(
				new Form().param("serialNumberKeyBase64", Base64.getEncoder().encodeToString(serialNumber)), "exportPublicKey");
		return wsResponse.readEntity(byte[].class);
	}

	/**
	 * Retrieve the serial number of the TSE
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use}
	 * 
	 * @throws TSEClientException
	 * 
	 */
	@Override
	public byte[] getSerialNumber() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getSerialNumber");
		return wsResponse.readEntity(byte[].class);
	}

	/**
	 * Returns the name of the signature algorithm in TR02102 notation
	 */
	@Override
	public String getSignatureAlgorithmString() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getSignatureAlgorithmString");
		return wsResponse.readEntity(String.class);
	}

	/**
	 * Returns a string value identifying the time synchronisation variant of the TSE. This is part of the TSE masterdata.
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use} or
	 * LifeCycleState#ready_for_use
	 * 
	 * @throws TSEClientException
	 * 
	 */
	@Override
	public String getTimeFormat() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getTimeSyncVariant");
		return wsResponse.readEntity(String.class);
	}

	/**
	 * Returns the expiration date of the TSE certificate as delivered by the webservice.
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use} or
	 * LifeCycleState#ready_for_use
	 * 
	 * @throws TSEClientException
	 * 
	 */
	@Override
	public String getCertificateExpirationDate() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getCertificateExpirationDate");
		return wsResponse.readEntity(String.class);
	}

	/**
	 * Retrieve the list of open transactions. A transaction is open if it contains a signature, which is neither sealed,
	 * nor the start of a transaction set leading to a finishTransaction finished transaction.
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use} or
	 * LifeCycleState#ready_for_use
	 * 
	 * @throws TSEClientException
	 * 
	 */
	@Override
	public List<Long> getOpenTransactions(String adminPIN) throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getOpenTransactions");
		GetOpenTransactionsResult result = wsResponse.readEntity(GetOpenTransactionsResult.class);
		List<Long> resultList = new ArrayList<>();
		if (result.getOpenTransactions() != null) {
			for (int i = 0; i < result.getOpenTransactions().length; i++) {
				resultList.add(Long.valueOf(result.getOpenTransactions()[i]));
			}
			return resultList;
		} else {
			return resultList;
		}
	}

	/**
	 * Returns the maximum number of clients for the TSE
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use} or
	 * LifeCycleState#ready_for_use
	 * 
	 * @throws TSEClientException
	 */
	@Override
	public long getMaxNumberOfClients() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getMaxNumberOfClients");
		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * Returns the current number of clients for the TSE
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use} or
	 * LifeCycleState#ready_for_use
	 * 
	 * @throws TSEClientException
	 */
	@Override
	public long getCurrentNumberOfClients() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getCurrentNumberOfClients");
		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * Returns the maximum number of open transactions for the TSE
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use} or
	 * LifeCycleState#ready_for_use
	 * 
	 * @throws TSEClientException
	 */
	@Override
	public long getMaxNumberOfTransactions() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getMaxNumberOfTransactions");
		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * Returns the current number of open transactions for the TSE
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use} or
	 * LifeCycleState#ready_for_use
	 * 
	 * @throws TSEClientException
	 */
	@Override
	public long getCurrentNumberOfTransactions() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getCurrentNumberOfTransactions");
		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * Returns the current transaction counter of the TSE
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use} or
	 * LifeCycleState#ready_for_use
	 * 
	 * @throws TSEClientException
	 */
	public long getTransactionCounter() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getTransactionCounter");
		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * Returns the total size of the TSE's log memory
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use} or
	 * LifeCycleState#ready_for_use
	 * 
	 * @throws TSEClientException
	 */
	public long getTotalLogMemory() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getTotalLogMemory");
		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * Returns the available memory in the TSE's log memory
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use} or
	 * LifeCycleState#ready_for_use
	 * 
	 * @throws TSEClientException
	 */
	public long getAvailableLogMemory() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getAvailableLogMemory");
		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * Returns the TSE's current signature counter. The signature counter is used to chain transactions with the already
	 * signed data.
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use} or
	 * LifeCycleState#ready_for_use
	 * 
	 * @throws TSEClientException
	 */
	public long getSignatureCounter() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getSignatureCounter");
		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * Returns the TSE's remaining lifetime for the secure elements.
	 * <p>
	 * Preconditions: TSE is in state @{link LifeCycleState#prepared_for_use prepared_for_use} or
	 * LifeCycleState#ready_for_use
	 * 
	 * @throws TSEClientException
	 */
	public int getWearIndicator() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getWearIndicator");
		return Integer.parseInt(wsResponse.readEntity(String.class));
	}

	/**
	 * Compute the authentication state of the admin.
	 * 
	 * @see #authenticateUser(String, String) authenticateUser
	 * @param pin
	 *            Admin PIN
	 * @return User authentication state
	 * @throws TSEClientException
	 */
	public AuthenticationResult authenticateAdmin(String pin) throws TSEClientException {
		return authenticateUser("Admin", pin);
	}

	/**
	 * Compute the authentication state of the time admin.
	 * 
	 * @see #authenticateUser(String, String) authenticateUser
	 * @param pin
	 *            Time Admin PIN
	 * @return User authentication state
	 * @throws TSEClientException
	 */
	public AuthenticationResult authenticateTimeAdmin(String pin) throws TSEClientException {
		return authenticateUser("TimeAdmin", pin);
	}

	/**
	 * Compute the authentication state of the given user, given an entered PIN.
	 * <p>
	 * Possible results for this call are defined in AuthenticationState.
	 * <p>
	 * Postcondition: In the case of a successful authentication, the PIN try counter may be reset.
	 * <p>
	 * Preconditions: TSE is in state LifeCycleState#prepared_for_use or LifeCycleState#ready_for_use
	 * 
	 * @param userId
	 *            User identifier (e.g., "Admin" or "TimeAdmin")
	 * @param pin
	 *            PIN to test
	 * @return User authentication state
	 * @throws TSEClientException
	 */
	private AuthenticationResult authenticateUser(String userId, String pin) throws TSEClientException {
		AuthenticationResult result = null;
		Response wsResponse = sendWebservicePostRequest(new Form().param("userId", userId).param("pin", pin),
				"getAuthenticateUserOrdinal");
		// if the webservice returned an ok response, map the body of the response to the client result type; otherwise
		// keep null
		if (wsResponse.getStatus() == Status.OK.getStatusCode()) {
			// authentication result response value is represented by its byte ordinal
			String authenticateUserResultOrdinal = wsResponse.readEntity(String.class);
			try {
				result = AuthenticationResult.from(Byte.parseByte(authenticateUserResultOrdinal));
			} catch (NumberFormatException | ErrorTSEResponseDataInvalid e) {
				throw new TSEClientException("An unexpected error occured in computing the authentication state. The result "
						+ authenticateUserResultOrdinal + "could not be interpreted as an authentication state.", "");
			}
		}
		return result;
	}

	/**
	 * Unblock an Admin PIN
	 * <p>
	 * 
	 * @param puk
	 *            Current Admin PUK
	 * @param newPin
	 *            New Admin PIN
	 * @throws TSEClientException
	 */
	@Override
	public String unblockAdmin(String puk, String newPin) throws TSEClientException {
		return unblockUser("Admin", puk, newPin);
	}

	/**
	 * Unblock an Time admin PIN
	 * <p>
	 * 
	 * @param puk
	 *            Current Time Admin PUK
	 * @param newPin
	 *            New Time Admin PIN
	 * @throws TSEClientException
	 */
	@Override
	public String unblockTimeAdmin(String puk, String newPin) throws TSEClientException {
		return unblockUser("TimeAdmin", puk, newPin);
	}

	/**
	 * Unblock a user PIN, security status must be repaired.
	 * <p>
	 * The given PUK is checked by the TSE. If the PUK comparison is successful, the try counters are reset and the
	 * respective PIN comparisons allowed again. The former PIN is set to another (random) value, and the user must run
	 * setAdminPIN or setTimeAdminPIN successfully to set a new PIN.
	 * <p>
	 * After unblocking, the user needs to change the PIN via setAdminPIN or setTimeAdminPIN successfully.
	 * <p>
	 * Precondition: TSE is in state LifeCycleState#security_environment_repaired LifeCycleState#security_environment_repaired
	 * 
	 * @param userId
	 *            User identifier (e.g., "Admin" or "TimeAdmin")
	 * @param puk
	 *            Current PUK
	 * @param newPin
	 *            New PIN
	 * @throws TSEClientException
	 */
	private String unblockUser(String userId, String puk, String newPin) throws TSEClientException {
		Response wsResponse = sendWebservicePostRequest(new Form().param("userId", userId).param("puk", puk).param("newPin", newPin),
				"unblockUser");
		// the response body of the webservice is returned as it is
		return wsResponse.readEntity(String.class);
	}

	/**
	 * Sends a HTTP GET request to the given targetName url and returns the result.
	 * 
	 * @param params
	 * @param targetName
	 * @return
	 * @throws TSEClientException
	 */
	private Response sendWebserviceGetRequest(HashMap<String, String> params, String targetName) throws TSEClientException {
		// add a new path to the base web target
		WebTarget target = this.baseWebtarget.path(targetName);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("sendWebserviceGetRequest({},{}) ...", params, target.getUri());
		}
		if (params != null) {
			// add parameters to the request
			for (String key : params.keySet()) {
				target = target.queryParam(key, params.get(key));
			}
		}
		// prepare the request
		// specify that the accept type is "application/json"
		// specify that the returned response entity should be a json object
		Invocation.Builder invocationBuilder = target.request(MediaType.APPLICATION_JSON);
		// send the request and store the response
		Response wsResponse = invocationBuilder.get();
		// in case the webservice returned the error header, the correct exception is reconstructed by the client
		// generate the exception from the response object
		if (wsResponse.getHeaders().containsKey("OriginalExceptionType")) {
			generateException(wsResponse);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("sendWebserviceGetRequest({},{}) -> STATUS: {}", params, targetName, wsResponse.getStatus());
		}
		return wsResponse;
	}

	/**
	 * Sends a POST request to the given targetName url, with the given parameters
	 * 
	 * @param form
	 *            parameters to use for the request
	 * @param targetName
	 *            the name of the target
	 * @return the response from the webservice when called with the parameter set
	 * @throws TSEClientException
	 */
	private Response sendWebservicePostRequest(Form form, String targetName) throws TSEClientException {
		// add a new path to the base web target
		WebTarget target = this.baseWebtarget.path(targetName);
		LOGGER.debug("sendWebservicePostRequest({},{}) -> ...", form, target.getUri());
		// prepare the request
		// specify that the accept type is "application/json"
		// specify that the returned response entity should be a json object
		Invocation.Builder invocationBuilder = target.request(MediaType.APPLICATION_JSON);
		// send the request and store the response
		Response wsResponse = invocationBuilder.post(Entity.form(form));
		// in case the webservice returned the error header, the correct exception is reconstructed by the client
		if (wsResponse.getHeaders().containsKey("OriginalExceptionType")) {
			// generate the exception from the response object
			generateException(wsResponse);
		}
		LOGGER.debug("sendWebservicePostRequest({},{}) -> STATUS: {}", form, targetName, wsResponse.getStatus());
		return wsResponse;
	}

	/**
	 * Generates the exception from the response object
	 * 
	 * @param webserviceResponse
	 *            the webservice response
	 * @throws TSEClientException
	 */
	private void generateException(Response webserviceResponse) throws TSEClientException {
		MultivaluedMap<String, Object> headers = webserviceResponse.getHeaders();

		String originalExceptionType = (String) headers.get("OriginalExceptionType").get(0);
		String message = "";
		if (headers.containsKey("OriginalExceptionMessage")) {
			message += System.lineSeparator() + "Original Exception: "
					+ (String) headers.get("OriginalExceptionMessage").get(0);
		}
		if (headers.containsKey("ExceptionDescription")) {
			message += System.lineSeparator() + "Problem description: "
					+ (String) headers.get("ExceptionDescription").get(0);
		}
		LOGGER.debug("generateException -> STATUS: {}, message: {}", webserviceResponse.getStatus(), message);
		webserviceResponse.close();
		if (originalExceptionType.contains("ErrorTimeNotSet")) {
			throw new ErrorTimeNotSet(message, originalExceptionType);
		}
		throw new TSEClientException(message, originalExceptionType);
	}

	private static class TarFile {
		String name;
		long time;
		byte[] value;
	}

	private static List<TarFile> tarArchiveToContents(byte[] tarArchive) {
		int TAR_BLOCK_SIZE = 512;
		int TAR_NAME_OFFSET = 0;
		int TAR_NAME_LENGTH = 100;
		int TAR_SIZE_OFFSET = 124;
		int TAR_SIZE_LENGTH = 12;
		int TAR_TIME_OFFSET = 136;
		int TAR_TIME_LENGTH = 12;

		List<TarFile> tarList = new ArrayList<TarFile>();
		int len;
		for (int pos = 0; pos + 2 * TAR_BLOCK_SIZE < tarArchive.length; pos += TAR_BLOCK_SIZE * (1 + (len + TAR_BLOCK_SIZE - 1)
				/ TAR_BLOCK_SIZE)) {
			TarFile tarFile = new TarFile();
			tarFile.name = new String(tarArchive, pos + TAR_NAME_OFFSET, TAR_NAME_LENGTH).replace("\0", "");
			if (tarFile.name.isEmpty()) {
				break;
			}
			len = Integer
					.parseUnsignedInt(new String(tarArchive, pos + TAR_SIZE_OFFSET, TAR_SIZE_LENGTH).replace("\0", "").trim(), 8);
			tarFile.time = Long
					.parseUnsignedLong(new String(tarArchive, pos + TAR_TIME_OFFSET, TAR_TIME_LENGTH).replace("\0", "").trim(), 8);
			if (pos + TAR_BLOCK_SIZE + len > tarArchive.length) {
				break;
			}
			tarFile.value = Arrays.copyOfRange(tarArchive, pos + TAR_BLOCK_SIZE, pos + TAR_BLOCK_SIZE + len);
			tarList.add(tarFile);
		}
		return tarList;
	}

	private static byte[] getCertificateFromTAR(byte[] tarArchive, String serialNumberAsHex) {
		try {
			List<TarFile> fileList = tarArchiveToContents(tarArchive);
			for (TarFile file : fileList) {
				if (file.name.equals(serialNumberAsHex.toLowerCase() + "_X509.cer")) {
					return file.value;
				}
			}

		} catch (Exception e) {
			return new byte[0];
		}
		return new byte[0];
	}
}
