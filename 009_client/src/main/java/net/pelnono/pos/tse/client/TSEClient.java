package net.pelnono.pos.tse.client;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation.Builder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import net.pelnono.pos.tse.common.exceptions.ErrorTSEResponseDataInvalid;
import net.pelnono.pos.tse.common.exceptions.ErrorTimeNotSet;
import net.pelnono.pos.tse.common.exceptions.TSEClientException;
import net.pelnono.pos.tse.common.resultclasses.FinishTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.GetOpenTransactionsResult;
import net.pelnono.pos.tse.common.resultclasses.LifeCycleState;
import net.pelnono.pos.tse.common.resultclasses.StartTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.UpdateTransactionResult;

import java.util.Base64;

/**
 * Client for accessing the TSE WebService in an easy way.
 */
public class TSEClient {

	private WebTarget baseWebtarget;

	private NumberFormat formatter = getNumberFormatter();

	/**
	 * Constructor
	 * 
	 * @param ip
	 *            IP address of the server.
	 * @param port
	 *            Port on which the TSE WebService is running.
	 */
	public TSEClient(String ip, int port) {
		Client client = ClientBuilder.newClient();

		// register providers that read the result JSON sequences and create
		// corresponding PoJo objects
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

		this.baseWebtarget = client.target(webserviceURI);
	}

	/**
	 * Definition of a number format with two digits after decimal point, a
	 * decimal point as separator and Arabic numerals. Further on grouping is
	 * disabled.
	 * 
	 * @return generated NumberFormat
	 */
	private NumberFormat getNumberFormatter() {
		NumberFormat decimalFormatter = NumberFormat.getInstance(Locale.US);
		if (decimalFormatter instanceof DecimalFormat) {
			((DecimalFormat) decimalFormatter).applyPattern("#0.00");
			((DecimalFormat) decimalFormatter).setGroupingUsed(false);
		}

		return decimalFormatter;
	}

	/**
	 * @return current lifecycle state of the TSE, or unknown if the request
	 *         did not succeed.
	 * @throws TSEClientException
	 */
	public LifeCycleState getLifeCycleState() throws TSEClientException {
		LifeCycleState currentLifeCycleState = LifeCycleState.unknown;
		Response wsResponse = sendWebserviceGetRequest(null, "getLifeCycleState");

		if (wsResponse.getStatus() == Status.OK.getStatusCode()) {
			String lcsOrdinal = wsResponse.readEntity(String.class);

			try {
				currentLifeCycleState = LifeCycleState.from(Byte.parseByte(lcsOrdinal));
			} catch (NumberFormatException | ErrorTSEResponseDataInvalid e) {
				throw new TSEClientException(
						"An unexpected error occured in computing the TSE lifecylce state. The result " + lcsOrdinal
								+ "could not be interpreted as a lifecycle state.",
						"");
			}
		}

		return currentLifeCycleState;
	}

	/**
	 * Returns the version of the TSE implementation.
	 * 
	 * @return Version of the TSE implementation.
	 * @throws TSEClientException
	 */
	public String getImplementationVersionString() throws TSEClientException {
		String result = "";

		Response wsResponse = sendWebserviceGetRequest(null, "getImplementationVersion");

		if (wsResponse.getStatus() == Status.OK.getStatusCode()) {
			result = wsResponse.readEntity(String.class);
		}

		return result;
	}

	public void prepareForLogging(String adminPIN, String adminPUK, String timePIN, String timePUK, String clientId)
			throws TSEClientException {
		sendWebservicePostRequest(new Form().param("adminPIN", adminPIN).param("adminPUK", adminPUK)
				.param("timePIN", timePIN).param("timePUK", timePUK).param("clientId", clientId), "prepareForLogging").close();
	}

	public void deactivateTSE(String adminPIN) throws TSEClientException {
		sendWebservicePostRequest(new Form().param("adminPIN", adminPIN), "deactivateTSE").close();
	}

	public void activateTSE(String adminPIN) throws TSEClientException {
		sendWebservicePostRequest(new Form().param("adminPIN", adminPIN), "activateTSE").close();
	}

	public void disableSecureElement(String adminPIN) throws TSEClientException {
		sendWebservicePostRequest(new Form().param("adminPIN", adminPIN), "disableSecureElement").close();
	}

	/**
	 * With this method a new process is indicated to the TSE and the client
	 * requests a start transaction signature.
	 * 
	 * @param clientId
	 *            ID of the client that requests a start transaction signature.
	 * @param processData
	 *            ProcessData that shall be signed.
	 * @param processType
	 *            ProcessType of the signature that will be generated.
	 * @param additionalData
	 *            AdditionalData that shall be signed.
	 * @return Object that contains the started transaction number, the start
	 *         time, the logTime, the serialized signature and the public key to
	 *         verify the signature, or null if the request did not succeed.
	 * @throws TSEClientException
	 */
	public StartTransactionResult startTransaction(String clientId, byte[] processData, String processType,
			byte[] additionalData) throws TSEClientException {
		StartTransactionResult result = null;

		if (processData == null) {
			processData = new byte[0];
		}

		if (additionalData == null) {
			additionalData = new byte[0];
		}

		Form form = new Form().param("clientId", clientId)
				.param("processDataInBase64", Base64.getEncoder().encodeToString(processData)).param("processType", processType)
				.param("additionalDataInBase64", Base64.getEncoder().encodeToString(additionalData));

		Response wsResponse = sendWebservicePostRequest(form, "startTransaction");

		if (wsResponse.getStatus() == Status.OK.getStatusCode()) {
			result = wsResponse.readEntity(StartTransactionResult.class);
		}
		wsResponse.close();

		return result;
	}

	/**
	 * This method requests an updated signature for all consecutive updates of
	 * an ongoing transaction. For the first transaction update the transaction
	 * number will be an instance of startTransaction.
	 * 
	 * @param clientId
	 *            ID of the client that requests a transaction update
	 *            signature.
	 * @param transactionNumber
	 *            Transaction number of the transaction whose signature shall be
	 *            updated.
	 * @param processData
	 *            ProcessData that shall be signed.
	 * @param processType
	 *            ProcessType of the signature that will be generated.
	 * @return Object that contains the serialized signature, the time the log
	 *         message was stored in the TSE, the signature counter of the
	 *         secure element and the transaction number, or null if the request
	 *         did not succeed.
	 * @throws TSEClientException
	 */
	public UpdateTransactionResult updateTransaction(String clientId, long transactionNumber, byte[] processData,
			String processType) throws TSEClientException {
		UpdateTransactionResult result = null;

		if (processData == null) {
			processData = new byte[0];
		}

		Form form = new Form().param("clientId", clientId).param("transactionNumber", Long.toString(transactionNumber))
				.param("processDataInBase64", Base64.getEncoder().encodeToString(processData)).param("processType", processType);

		Response wsResponse = sendWebservicePostRequest(form, "updateTransaction");

		if (wsResponse.getStatus() == Status.OK.getStatusCode()) {
			result = wsResponse.readEntity(UpdateTransactionResult.class);
		}
		wsResponse.close();

		return result;
	}

	/**
	 * This method requests a finish transaction signature. The transaction
	 * number is an instance given in the response to a startTransaction command
	 * and updated at each updateTransaction command.
	 * 
	 * @param clientId
	 *            ID of the client that requests a finish transaction signature.
	 * @param transactionNumber
	 *            Transaction number of the transaction whose signature shall be
	 *            updated.
	 * @param processData
	 *            ProcessData that shall be signed.
	 * @param processType
	 *            ProcessType of the signature that will be generated.
	 * @return Object that contains the serialized signature, the time the log
	 *         message was stored in the TSE, the public key and the signature
	 *         counter of the secure element from which this signature was
	 *         created, or null if the request did not succeed.
	 * @throws TSEClientException
	 */
	public FinishTransactionResult finishTransaction(String clientId, long transactionNumber, byte[] processData,
			String processType) throws TSEClientException {
		FinishTransactionResult result = null;

		if (processData == null) {
			processData = new byte[0];
		}

		Form form = new Form().param("clientId", clientId).param("transactionNumber", Long.toString(transactionNumber))
				.param("processDataInBase64", Base64.getEncoder().encodeToString(processData)).param("processType", processType);

		Response wsResponse = sendWebservicePostRequest(form, "finishTransaction");

		if (wsResponse.getStatus() == Status.OK.getStatusCode()) {
			result = wsResponse.readEntity(FinishTransactionResult.class);
		}
		wsResponse.close();

		return result;
	}

	/**
	 * With this method a new process is indicated to the TSE and the client
	 * requests a start transaction signature. If the TSE reports that the time
	 * is not set, the time is set via prepareForLogging with the given time
	 * admin PIN and the request is repeated once.
	 * 
	 * @param timeAdminPIN
	 *            PIN for the time administration user.
	 * @param clientId
	 *            ID of the client that requests a start transaction signature.
	 * @param processData
	 *            ProcessData that shall be signed.
	 * @param processType
	 *            ProcessType of the signature that will be generated.
	 * @param additionalData
	 *            AdditionalData that shall be signed.
	 * @return Object that contains the started transaction number, the start
	 *         time, the logTime, the serialized signature and the public key to
	 *         verify the signature.
	 * @throws TSEClientException
	 */
	private StartTransactionResult startTransactionEnsureTimeSetting(String timeAdminPIN, String clientId,
			byte[] processData, String processType, byte[] additionalData) throws TSEClientException {

		try {
			return startTransaction(clientId, processData, processType, additionalData);
		} catch (ErrorTimeNotSet e) {
			prepareForLogging("", "", timeAdminPIN, "", "");

			return startTransaction(clientId, processData, processType, additionalData);
		}
	}

	/**
	 * Shortcut for calling startTransactionEnsureTimeSetting with empty
	 * processData, processType and additionalData.
	 * 
	 * @param timeAdminPIN
	 *            PIN for the TimeAdmin.
	 * @param clientId
	 *            ClientID of the client that shall log in.
	 * @return Object that contains the started transaction number, the start
	 *         time, the logTime, the serialized signature and the public key to
	 *         verify the signature.
	 * @throws TSEClientException
	 */
	public StartTransactionResult startTransactionEnsureTimeSetting(String timeAdminPIN, String clientId)
			throws TSEClientException {
		return startTransactionEnsureTimeSetting(timeAdminPIN, clientId, new byte[0], "", new byte[0]);
	}

	/**
	 * This method requests an updated signature for all consecutive updates of
	 * an ongoing transaction. If the TSE reports that the time is not set, the
	 * time is set via prepareForLogging with the given time admin PIN and the
	 * request is repeated once.
	 * 
	 * @param timeAdminPIN
	 *            PIN for the time administration user.
	 * @param clientId
	 *            ID of the client that requests a transaction update
	 *            signature.
	 * @param transactionNumber
	 *            Transaction number of the transaction whose signature shall be
	 *            updated.
	 * @param processData
	 *            ProcessData that shall be signed.
	 * @param processType
	 *            ProcessType of the signature that will be generated.
	 * @return Object that contains the serialized signature, the time the log
	 *         message was stored in the TSE, the signature counter of the
	 *         secure element and the transaction number.
	 * @throws TSEClientException
	 */
	public UpdateTransactionResult updateTransactionEnsureTimeSetting(String timeAdminPIN, String clientId,
			long transactionNumber, byte[] processData, String processType) throws TSEClientException {
		try {
			return updateTransaction(clientId, transactionNumber, processData, processType);
		} catch (ErrorTimeNotSet e) {
			prepareForLogging("", "", timeAdminPIN, "", "");

			return updateTransaction(clientId, transactionNumber, processData, processType);
		}
	}

	/**
	 * This method requests a finish transaction signature. The transaction
	 * number is an instance given in the response to a startTransaction command
	 * and updated at each updateTransaction command. If the TSE reports that
	 * the time is not set, the time is set via prepareForLogging with the given
	 * time admin PIN and the request is repeated once.
	 *
	 * @param timeAdminPIN
	 *            PIN for the time administration user.
	 * @param clientId
	 *            ID of the client that requests a finish transaction signature.
	 * @param transactionNumber
	 *            Transaction number of the transaction whose signature shall be
	 *            updated.
	 * @param processData
	 *            ProcessData that shall be signed.
	 * @param processType
	 *            ProcessType of the signature that will be generated.
	 * @return Object that contains the serialized signature, the time the log
	 *         message was stored in the TSE, the public key and the signature
	 *         counter of the secure element from which this signature was
	 *         created.
	 * @throws TSEClientException
	 */
	public FinishTransactionResult finishTransactionEnsureTimeSetting(String timeAdminPIN, String clientId,
			long transactionNumber, byte[] processData, String processType) throws TSEClientException {
		try {
			return finishTransaction(clientId, transactionNumber, processData, processType);
		} catch (ErrorTimeNotSet e) {
			prepareForLogging("", "", timeAdminPIN, "", "");

			return finishTransaction(clientId, transactionNumber, processData, processType);
		}
	}

	/**
	 * This method generates a signature for a sales receipt with token based
	 * processData. If the TSE reports that the time is not set, the time is set
	 * via prepareForLogging with the given time admin PIN and the request is
	 * repeated once.
	 * 
	 * @param timeAdminPIN
	 *            PIN for the time administration user.
	 * @param clientId
	 *            ID of the client that requests a finish transaction signature.
	 * @param transactionNumber
	 *            Transaction number of the transaction whose signature shall be
	 *            updated.
	 * @param transactionType
	 *            Type of the transaction that will be signed.
	 * @param sales
	 *            All the sales (for the different tax rates) that will be signed
	 *            as well.
	 * @param payments
	 *            The payments that shall be signed as well. May be cash only,
	 *            noncash only or split between cash and noncash.
	 * @return Object that contains the serialized signature, the time the log
	 *         message was stored in the TSE, the public key and the signature
	 *         counter of the secure element from which this signature was
	 *         created.
	 * @throws TSEClientException
	 */
	public FinishTransactionResult finishSalesReceipt(String timeAdminPIN, String clientId, long transactionNumber,
			TSETransactionType transactionType, TSESalesPerTaxrate sales, TSEPayments payments)
			throws TSEClientException {

		StringBuilder processDataBuilder = new StringBuilder();
		processDataBuilder.append(transactionType.getTransactionName());
		processDataBuilder.append("^");

		processDataBuilder.append(formatter.format(sales.getSales19PercentTax()));
		processDataBuilder.append("_");
		processDataBuilder.append(formatter.format(sales.getSales7PercentTax()));
		processDataBuilder.append("_");
		processDataBuilder.append(formatter.format(sales.getSales10_7PercentTax()));
		processDataBuilder.append("_");
		processDataBuilder.append(formatter.format(sales.getSales5_5PercentTax()));
		processDataBuilder.append("_");
		processDataBuilder.append(formatter.format(sales.getSalesNoTax()));
		processDataBuilder.append("^");

		ArrayList<CashAndNoncashPayments> sortedPayments = payments.getSortedPayments();
		for (CashAndNoncashPayments payment : sortedPayments) {
			String currencySuffix = (payment.getCurrency().equals("EUR"))
					? ""
					: new StringBuilder(":").append(payment.getCurrency()).toString();
			String formattedCashPayment = formatter.format(payment.getCashPayment());

			if (!formattedCashPayment.equals("0.00")) {
				if (processDataBuilder.charAt(processDataBuilder.length() - 1) != '^') {
					processDataBuilder.append("_");
				}

				processDataBuilder.append(formattedCashPayment + ":Bar" + currencySuffix);
			}
		}

		for (CashAndNoncashPayments payment : sortedPayments) {
			String currencySuffix = (payment.getCurrency().equals("EUR"))
					? ""
					: new StringBuilder(":").append(payment.getCurrency()).toString();
			String formattedNoncashPayment = formatter.format(payment.getNoncashPayment());

			if (!formattedNoncashPayment.equals("0.00")) {
				if (processDataBuilder.charAt(processDataBuilder.length() - 1) != '^') {
					processDataBuilder.append("_");
				}

				processDataBuilder.append(formattedNoncashPayment + ":Unbar" + currencySuffix);
			}
		}

		return finishTransactionEnsureTimeSetting(timeAdminPIN, clientId, transactionNumber,
				processDataBuilder.toString().getBytes(), TSEProcessType.TSE_PROCESS_SALES_RECEIPT.getName());
	}

	/**
	 * Exports stored log messages into a file. The file will then be placed in
	 * the TSE temporary export folder.
	 * 
	 * @param clientId
	 *            Id of the client of interest.
	 * @param transactionNumber
	 *            Transaction number of transaction of interest.
	 * @param startTransactionNumber
	 *            Transaction number after which the export shall start.
	 * @param endTransactionNumber
	 *            Transaction number before which the export shall stop.
	 * @param startDateTime
	 *            Instant after which logs shall be exported.
	 * @param endDateTime
	 *            Instant before which logs shall be exported.
	 * @param maximumNumberRecords
	 *            Maximum number of transactions that shall be exported.
	 * @param fileName
	 *            File name for the exported file.
	 * @throws TSEClientException
	 */
	public void exportData(String clientId, long transactionNumber, long startTransactionNumber,
			long endTransactionNumber, Instant startDateTime, Instant endDateTime, long maximumNumberRecords,
			String fileName) throws TSEClientException {
		long startTime = 0;

		if (startDateTime != null) {
			startTime = startDateTime.getEpochSecond();
		}

		long endTime = 0;

		if (endDateTime != null) {
			endTime = endDateTime.getEpochSecond();
		}

		Form form = new Form().param("clientId", clientId).param("transactionNumber", Long.toString(transactionNumber))
				.param("startTransactionNumber", Long.toString(startTransactionNumber))
				.param("endTransactionNumber", Long.toString(endTransactionNumber))
				.param("startDate", Long.toString(startTime)).param("endDate", Long.toString(endTime))
				.param("maximumNumberRecords", Long.toString(maximumNumberRecords)).param("fileName", fileName);

		sendWebservicePostRequest(form, "exportDataToFile").close();
	}

	/**
	 * Shortcut for exporting all logs from the TSE. The export will be saved in
	 * a file in the TSE temporary export folder.
	 * 
	 * @param fileName
	 *            File name for the exported file.
	 * @throws TSEClientException
	 */
	public void exportAllData(String fileName) throws TSEClientException {
		exportData(null, 0, 0, 0, null, null, 0, fileName);
	}

	/**
	 * Exports stored log messages from the TSE.
	 * 
	 * @param clientId
	 *            Id of the client of interest.
	 * @param transactionNumber
	 *            Transaction number of transaction of interest.
	 * @param startTransactionNumber
	 *            Transaction number after which the export shall start.
	 * @param endTransactionNumber
	 *            Transaction number before which the export shall stop.
	 * @param startDateTime
	 *            Instant after which logs shall be exported.
	 * @param endDateTime
	 *            Instant before which logs shall be exported.
	 * @param maximumNumberRecords
	 *            Maximum number of transactions that shall be exported.
	 * @return Exported data, decoded from the Base64 response.
	 * @throws TSEClientException
	 */
	public byte[] exportData(String clientId, long transactionNumber, long startTransactionNumber,
			long endTransactionNumber, Instant startDateTime, Instant endDateTime, long maximumNumberRecords)
			throws TSEClientException {
		long startTime = 0;

		if (startDateTime != null) {
			startTime = startDateTime.getEpochSecond();
		}

		long endTime = 0;

		if (endDateTime != null) {
			endTime = endDateTime.getEpochSecond();
		}

		Form form = new Form().param("clientId", clientId).param("transactionNumber", Long.toString(transactionNumber))
				.param("startTransactionNumber", Long.toString(startTransactionNumber))
				.param("endTransactionNumber", Long.toString(endTransactionNumber))
				.param("startDate", Long.toString(startTime)).param("endDate", Long.toString(endTime))
				.param("maximumNumberRecords", Long.toString(maximumNumberRecords));

		Response response = sendWebservicePostRequest(form, "exportData");

		if (response.getStatus() == Status.OK.getStatusCode()) {
			String base64Result = response.readEntity(String.class);
			return java.util.Base64.getDecoder().decode(base64Result);
		}

		response.close();
		return new byte[0];
	}

	/**
	 * Shortcut for exporting all logs from the TSE.
	 * 
	 * @return Exported data of all stored transactions.
	 * @throws TSEClientException
	 */
	public byte[] exportAllData() throws TSEClientException {
		return exportData(null, 0, 0, 0, null, null, 0);
	}

	/**
	 * Requires an Admin PIN authentication and removes stored data form the
	 * internal data storage of the TSE after a successful export to a file. The
	 * exported file will be placed in the TSE temporary export folder.
	 * 
	 * @param adminPIN
	 *            PIN for the user with admin role.
	 * @param fileNameForRequiredExports
	 *            File name for the exported file.
	 * @throws TSEClientException
	 */
	public void exportAndDeleteStoredData(String adminPIN, String fileNameForRequiredExports)
			throws TSEClientException {
		sendWebservicePostRequest(
				new Form().param("adminPin", adminPIN).param("exportFile", fileNameForRequiredExports),
				"deleteStoredDataAfterRequiredExportsToFile").close();
	}

	/**
	 * Requires an Admin PIN authentication and removes stored data form the
	 * internal data storage of the TSE after a successful export.
	 * 
	 * @param adminPIN
	 *            PIN for the user with admin role.
	 * @return Exported data, decoded from the Base64 response.
	 * @throws TSEClientException
	 */
	public byte[] exportAndDeleteStoredData(String adminPIN) throws TSEClientException {
		Response response = sendWebservicePostRequest(new Form().param("adminPin", adminPIN),
				"deleteStoredDataAfterRequiredExports");

		if (response.getStatus() == Status.OK.getStatusCode()) {
			String base64Result = response.readEntity(String.class);
			return java.util.Base64.getDecoder().decode(base64Result);
		}

		response.close();
		return new byte[0];
	}

	/**
	 * Returns the expiration date of the certificate (and associated private
	 * key) that is used to create signatures for transactions.
	 * 
	 * @return timestamp of the expiration date of the signing certificate.
	 * @throws TSEClientException
	 */
	public long getCertificateExpirationDate() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getCertificateExpirationDate");

		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * @return List of open transaction numbers.
	 * @throws TSEClientException
	 */
	public long[] getOpenTransactions() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getOpenTransactions");

		GetOpenTransactionsResult result = wsResponse.readEntity(GetOpenTransactionsResult.class);

		return result.getOpenTransactions();
	}

	/**
	 * Returns the maximum number of supported Clients from the TSE.
	 * 
	 * @return Maximum number of supported Clients from the TSE.
	 * @throws TSEClientException
	 */
	public long getMaxNumberOfClients() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getMaxNumberOfClients");

		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * Returns the current number of Clients known by the TSE.
	 * 
	 * @return Current number of Clients known by the TSE.
	 * @throws TSEClientException
	 */
	public long getCurrentNumberOfClients() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getCurrentNumberOfClients");

		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * Returns the maximum number of supported transactions from the TSE.
	 * 
	 * @return Maximum number of supported transactions from the TSE.
	 * @throws TSEClientException
	 */
	public long getMaxNumberOfTransactions() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getMaxNumberOfTransactions");

		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * Returns the current number of transactions known by the TSE.
	 * 
	 * @return Current number of transactions known by the TSE.
	 * @throws TSEClientException
	 */
	public long getCurrentNumberOfTransactions() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getCurrentNumberOfTransactions");

		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * Returns the highest transaction number from the TSE.
	 * 
	 * @return Highest transaction number from the TSE.
	 * @throws TSEClientException
	 */
	public long getTransactionCounter() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getTransactionCounter");

		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * Returns the total memory for storing logs in the TSE.
	 * 
	 * @return Total memory for storing logs in the TSE.
	 * @throws TSEClientException
	 */
	public long getTotalLogMemory() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getTotalLogMemory");

		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * Returns the available memory for storing logs in the TSE.
	 * 
	 * @return Available memory for storing logs in the TSE.
	 * @throws TSEClientException
	 */
	public long getAvailableLogMemory() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getAvailableLogMemory");

		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * Returns the signature counter from the secure element.
	 * 
	 * @return Signature counter from the secure element.
	 * @throws TSEClientException
	 */
	public long getSignatureCounter() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getSignatureCounter");

		return Long.parseLong(wsResponse.readEntity(String.class));
	}

	/**
	 * Returns the wear out indicator of the secure element.
	 * 
	 * @return Wear out indicator of the secure element.
	 * @throws TSEClientException
	 */
	public int getWearIndicator() throws TSEClientException {
		Response wsResponse = sendWebserviceGetRequest(null, "getWearIndicator");

		return Integer.parseInt(wsResponse.readEntity(String.class));
	}

	/**
	 * Unblocks the Administrator.
	 * 
	 * @param puk
	 *            PUK of the admin user.
	 * @param newPin
	 *            New PIN that is assigned to the user.
	 * @return State of the unblocking.
	 * @throws TSEClientException
	 */
	public String unblockAdmin(String puk, String newPin) throws TSEClientException {
		return unblockUser("Admin", puk, newPin);
	}

	/**
	 * Unblocks the TimeAdministrator.
	 * 
	 * @param puk
	 *            PUK of the TimeAdmin user.
	 * @param newPin
	 *            New PIN that is assigned to the user.
	 * @return State of the unblocking.
	 * @throws TSEClientException
	 */
	public String unblockTimeAdmin(String puk, String newPin) throws TSEClientException {
		return unblockUser("TimeAdmin", puk, newPin);
	}

	/**
	 * Unblocks the specified user.
	 * 
	 * @param userId
	 *            User ID of the user that shall be unblocked.
	 * @param puk
	 *            PUK of the user that shall be unblocked.
	 * @param newPin
	 *            New PIN that is assigned to the user.
	 * @return State of the unblocking.
	 * @throws TSEClientException
	 */
	private String unblockUser(String userId, String puk, String newPin) throws TSEClientException {
		Response wsResponse = sendWebservicePostRequest(
				new Form().param("userId", userId).param("puk", puk).param("newPin", newPin), "unblockUser");

		return wsResponse.readEntity(String.class);
	}

	/**
	 * Generates the webtarget to which the GET request will be sent, adds the
	 * given parameters as query parameters and sends the request.
	 * 
	 * @param params
	 *            Hashmap of parameters that shall be send with the GET request.
	 * @param targetName
	 *            Name of the target function.
	 * @return Response object that represents the webservice response.
	 * @throws TSEClientException
	 */
	private Response sendWebserviceGetRequest(HashMap<String, String> params, String targetName)
			throws TSEClientException {
		WebTarget target = baseWebtarget.path(targetName);
		Builder invocationBuilder;

		if (params != null) {
			for (String key : params.keySet()) {
				target = target.queryParam(key, params.get(key));
			}
		}

		invocationBuilder = target.request(MediaType.APPLICATION_JSON);

		Response wsResponse = invocationBuilder.get();

		if (wsResponse.getHeaders().containsKey("OriginalExceptionType")) {
			generateException(wsResponse);
		}

		return wsResponse;
	}

	/**
	 * Generates the webtarget to which the POST request will be sent. Further on
	 * a Builder is created, which sends a request to the target. The request
	 * will than be send by calling the post method. Here the parameterForm is
	 * wrapped in an Entity.
	 * 
	 * @param form
	 *            Form containing the parameters that shall be send with the
	 *            POST request.
	 * @param targetName
	 *            Name of the target function.
	 * @return Response object that represents the webservice response.
	 * @throws TSEClientException
	 */
	private Response sendWebservicePostRequest(Form form, String targetName) throws TSEClientException {
		WebTarget target = baseWebtarget.path(targetName);
		Builder invocationBuilder = target.request(MediaType.APPLICATION_JSON);
		Response wsResponse = invocationBuilder.post(Entity.form(form));

		if (wsResponse.getHeaders().containsKey("OriginalExceptionType")) {
			generateException(wsResponse);
		}

		return wsResponse;
	}

	/**
	 * If the server reports an exception in the response headers, a
	 * corresponding exception is thrown here.
	 * 
	 * @param webserviceResponse the response in which the exception is contained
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

		webserviceResponse.close();

		// a missing time setting is reported separately so callers can set the time and retry
		if (originalExceptionType.contains("ErrorTimeNotSet")) {
			throw new ErrorTimeNotSet(message, originalExceptionType);
		}

		throw new TSEClientException(message, originalExceptionType);
	}
}
