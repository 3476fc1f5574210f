/*
 * Talks to a TSE over a raw TCP socket. Each request is sent as JSON between an STX byte (0x02)
 * and an ETX byte (0x03), and the reply is matched by request number. Every public operation
 * builds a request object and passes it to processRequestWithErrorChecking, which serializes it
 * with Gson, calls sendCommand and checks the reply's concrete class and status. Replies are read
 * by readInputStream on a worker thread started by the synchronized getAnswer, which enforces a
 * timeout and reopens the socket on failure. Exports use a second worker that gathers progress
 * events carrying the export ID until an end event arrives.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf;

import com.google.common.primitives.Bytes;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.pelnono.pos.tse.client.GsonBase64Adapter;
import net.pelnono.pos.tse.client.ITSEClient;
import net.pelnono.pos.tse.client.TSEClientBase;
import net.pelnono.pos.tse.client.TSEMasterdata;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSEChangePUKRequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSEChangePasswordRequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSEDeinitializeRequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSEExportRemoveRequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSEExportRequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSEFinishTransactionRequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSEGetDeviceDataRequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSEGetDeviceInfoRequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSEGetDeviceStatusRequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSEGetServiceInfoRequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSEInitializeRequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSERegisterClientIDRequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSERequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSESetDefaultClientIDRequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSEStartTransactionRequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSEUnblockUserRequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.requests.DieboldTSEUpdateTransactionRequest;
import net.pelnono.pos.tse.client.dieboldnixdorf.responses.DieboldTSEExportEvent;
import net.pelnono.pos.tse.client.dieboldnixdorf.responses.DieboldTSEExportFinishEvent;
import net.pelnono.pos.tse.client.dieboldnixdorf.responses.DieboldTSEExportProgressEvent;
import net.pelnono.pos.tse.client.dieboldnixdorf.responses.DieboldTSEExportResponse;
import net.pelnono.pos.tse.client.dieboldnixdorf.responses.DieboldTSEExportStartEvent;
import net.pelnono.pos.tse.client.dieboldnixdorf.responses.DieboldTSEFinishTransactionResponse;
import net.pelnono.pos.tse.client.dieboldnixdorf.responses.DieboldTSEGetDeviceDataResponse;
import net.pelnono.pos.tse.client.dieboldnixdorf.responses.DieboldTSEGetDeviceInfoResponse;
import net.pelnono.pos.tse.client.dieboldnixdorf.responses.DieboldTSEGetDeviceStatusResponse;
import net.pelnono.pos.tse.client.dieboldnixdorf.responses.DieboldTSEGetServiceInfoResponse;
import net.pelnono.pos.tse.client.dieboldnixdorf.responses.DieboldTSEResponse;
import net.pelnono.pos.tse.client.dieboldnixdorf.responses.DieboldTSEStartTransactionResponse;
import net.pelnono.pos.tse.client.dieboldnixdorf.responses.DieboldTSETransactionResponse;
import net.pelnono.pos.tse.common.exceptions.TSEClientException;
import net.pelnono.pos.tse.common.resultclasses.FinishTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.StartTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.UpdateTransactionResult;

import org.eclipse.osbp.system.monitoring.api.IMonitoringService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TSEClientDieboldNixdorf extends TSEClientBase implements ITSEClient {

	/**
	 * Host and port are kept so that startConnection can open a fresh socket after a timeout or
	 * failed read, not only in the constructor.
	 */
	private String ip;
	private int port;
	/**
	 * The socket and its two streams are replaced together on every reconnect, and all reads and
	 * writes go through these current fields.
	 */
	private Socket socket;
	private InputStream input;
	private OutputStream output;

	/**
	 * Applies to ordinary request replies in sendCommand; export events are waited for with a
	 * one-hour limit instead.
	 */
	private final static int TIMEOUT_FOR_ANSWERS_IN_SECONDS = 60;
	/**
	 * The builder is kept and create() is called at each use, so every serialization and parse
	 * uses the GsonBase64Adapter registered for byte[] values.
	 */
	private GsonBuilder gson = new GsonBuilder().registerTypeAdapter(byte[].class, new GsonBase64Adapter());

	private static Logger log = LoggerFactory.getLogger(TSEClientDieboldNixdorf.class);

	@Override
	public String getImplementationVersionString() throws TSEClientException {
		// The result joins the service info fields: major 1, minor 2, revision 3 and build 4 give
		// "Webservice-Version 1.2.3, Build 4".
		DieboldTSEGetServiceInfoRequest request = new DieboldTSEGetServiceInfoRequest();
		DieboldTSEGetServiceInfoResponse response = (DieboldTSEGetServiceInfoResponse) processRequestWithErrorChecking(
				request, DieboldTSEGetServiceInfoResponse.class, false);
		return "Diebold-Nixdorf-TSE, Webservice-Version " + response.getMajorVersion() + "." + response.getMinorVersion()
				+ "." + response.getRevision() + ", Build " + response.getBuild();
	}

	@Override
	public void prepareForLogging(String adminPIN, String adminPUK, String timePIN, String timePUK, String clientId)
			throws TSEClientException {
		// Tracks whichever admin PIN was accepted by the status query, so initializeTSE gets the
		// working one.
		String currentAdminPIN = adminPIN;
		// setDefaultClientId sends its request with error states rejected, so a non-ok reply
		// throws there; when it returns, the whole setup below runs.
		if (setDefaultClientId(clientId)) {
			// Errors are accepted here so the error code can be inspected instead of turning into
			// an exception. The admin PIN travels in the PIN slot of the status request.
			DieboldTSEGetDeviceStatusResponse statusInfo = getStatusInfo(clientId, adminPIN, true);
			// Error code 30: the given credential is wrong, so try the default PIN
			if (statusInfo.getStatus() == DieboldTSEConstants.TSEResponseStatus.error
					&& statusInfo.getErrorCode() == DieboldTSEConstants.ERROR_CODE_WRONG_PIN) {
				// A second status query with the fixed PIN. If error 30 comes back again, setup
				// stops with an exception.
				statusInfo = getStatusInfo(clientId, DieboldTSEConstants.DEFAULT_PIN, true);
				if (statusInfo.getStatus() == DieboldTSEConstants.TSEResponseStatus.error
						&& statusInfo.getErrorCode() == DieboldTSEConstants.ERROR_CODE_WRONG_PIN) {
					throw new TSEClientException("An error occurred. TSE can not be used. The PIN seems to be wrong. "
							+ statusInfo.getErrorDescription() + " (Error-Code: " + statusInfo.getErrorCode() + ")", "");
				} else {
					currentAdminPIN = DieboldTSEConstants.DEFAULT_PIN;
				}
			}
			// Error code -5018: the TSE still has to be initialized
			if (statusInfo.getStatus() == DieboldTSEConstants.TSEResponseStatus.error
					&& statusInfo.getErrorCode() == DieboldTSEConstants.ERROR_NOT_INITIALIZED) {
				// Only the admin PIN, the time PIN and the admin PUK are required to be non-null
				// and non-empty; timePUK is never checked.
				if (adminPIN == null || timePIN == null || adminPUK == null || adminPIN.equals("")
						|| timePIN.equals("") || adminPUK.equals("")) {
					throw new TSEClientException(
							"An error occurred. TSE can not be used. The PIN and PUKs are not defined.", "");
				}
				// The order matters: initialize with the PIN that worked, then change both role
				// PINs away from the fixed starting value, then change the PUK. Each call throws
				// on a non-ok reply, which aborts the remaining steps.
				initializeTSE(currentAdminPIN);
				changePIN(DieboldTSEConstants.TSEUserRole.Admin, DieboldTSEConstants.DEFAULT_PIN, adminPIN);
				changePIN(DieboldTSEConstants.TSEUserRole.TimeAdmin, DieboldTSEConstants.DEFAULT_PIN, timePIN);
				changePUK(DieboldTSEConstants.DEFAULT_PUK, adminPUK);
			}
			// Registration runs whether or not initialization happened.
			registerClientID(adminPIN, clientId);
		}
	}

	@Override
	public void disableSecureElement(String adminPIN) throws TSEClientException {
		DieboldTSEDeinitializeRequest request = new DieboldTSEDeinitializeRequest(adminPIN);
		processRequestWithErrorChecking(request, DieboldTSEResponse.class, false);
	}

	@Override
	public StartTransactionResult startTransactionEnsureTimeSetting(String timeAdminPIN, String clientId)
			throws TSEClientException {
		// The transaction starts with an empty process type and empty process data; the time-admin
		// PIN goes with the request.
		DieboldTSEStartTransactionRequest request = new DieboldTSEStartTransactionRequest(clientId, "", new byte[0],
				timeAdminPIN);
		DieboldTSEStartTransactionResponse response = (DieboldTSEStartTransactionResponse) processRequestWithErrorChecking(
				request, DieboldTSEStartTransactionResponse.class, false);

		// Only the start result carries the serial number and the TSE's transaction number; update
		// and finish pass null in that slot.
		return new StartTransactionResult(response.getLogTimeAsUnixTime(), response.getSerialNumberBytes(),
				response.getSignatureCounter(), response.getSignatureBytes(), response.getTransactionNumber());
	}

	@Override
	public UpdateTransactionResult updateTransactionEnsureTimeSetting(String timeAdminPIN, String clientId,
			long transactionNumber, byte[] processData, String processType) throws TSEClientException {
		// The transaction number from the start result ties this update to the open transaction.
		DieboldTSEUpdateTransactionRequest request = new DieboldTSEUpdateTransactionRequest(clientId, transactionNumber,
				processType, processData, timeAdminPIN, false);
		DieboldTSETransactionResponse response = (DieboldTSETransactionResponse) processRequestWithErrorChecking(
				request, DieboldTSETransactionResponse.class, false);

		// The result takes the log time, signature counter and signature from the reply; its
		// second slot is always null here.
		return new UpdateTransactionResult(response.getLogTimeAsUnixTime(), null, response.getSignatureCounter(),
				response.getSignatureBytes());
	}

	@Override
	public FinishTransactionResult finishTransactionEnsureTimeSetting(String timeAdminPIN, String clientId,
			long transactionNumber, byte[] processData, String processType) throws TSEClientException {
		DieboldTSEFinishTransactionRequest request = new DieboldTSEFinishTransactionRequest(clientId, transactionNumber,
				processType, processData, timeAdminPIN);
		DieboldTSEFinishTransactionResponse response = (DieboldTSEFinishTransactionResponse) processRequestWithErrorChecking(
				request, DieboldTSEFinishTransactionResponse.class, false);

		// The result is built the same way as for an update, from the finish reply's time, counter
		// and signature.
		return new FinishTransactionResult(response.getLogTimeAsUnixTime(), null, response.getSignatureCounter(),
				response.getSignatureBytes());
	}

	@Override
	public void exportData(String clientId, long transactionNumber, long startTransactionNumber,
			long endTransactionNumber, Instant startDateTime, Instant endDateTime, long maximumNumberRecords,
			String fileName) throws TSEClientException {
		// Builds a Data-type export request that carries the client, the transaction and time
		// filters and the target file name; maximumNumberRecords is not part of it.
		DieboldTSEExportRequest request = new DieboldTSEExportRequest(DieboldTSEExportRequest.ExportType.Data, clientId,
				transactionNumber, startTransactionNumber, endTransactionNumber, startDateTime, endDateTime, fileName);
		processRequestWithErrorChecking(request, DieboldTSEExportResponse.class, false);
	}

	@Override
	public byte[] exportData(String clientId, long transactionNumber, long startTransactionNumber,
			long endTransactionNumber, Instant startDateTime, Instant endDateTime, long maximumNumberRecords)
			throws TSEClientException {
		// The filters are ignored, always all data is exported
		setDefaultClientId(clientId);
		// The default client is switched to the caller's client first, then the full export runs.
		return exportAllData();
	}

	@Override
	public byte[] exportAllData() throws TSEClientException {
		// A plain export never deletes, so the empty PIN is what goes with the request.
		return exportAllData(false, "");
	}

	public byte[] exportAllData(boolean deleteAfterExport, String adminPIN) throws TSEClientException {
		// The first reply gives only an export ID. The data itself arrives later as events
		// carrying that ID.
		DieboldTSEExportRequest request = new DieboldTSEExportRequest(deleteAfterExport, adminPIN);
		DieboldTSEExportResponse response = (DieboldTSEExportResponse) processRequestWithErrorChecking(request,
				DieboldTSEExportResponse.class, false);
		int exportID = response.getExportID();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// The listener runs on its own single-thread executor and calls getAnswer repeatedly until
		// the export end event arrives.
		Future<byte[]> future = executor.submit(new DieboldExportListener(exportID));
		executor.shutdown();
		try {
			// We really need the whole export here, so wait up to an hour for it.
			return future.get(3600, TimeUnit.SECONDS);
		} catch (TimeoutException | InterruptedException | ExecutionException e) {
			// On timeout, interruption or a failed listener the socket is reset, so later requests
			// start on a fresh connection.
			try {
				socket.close();
			} catch (IOException e1) {
				log.error("", e1);
			}
			startConnection();
			log.error("The TSE did not send an answer within the expected time.", e);
			throw new TSEClientException("The TSE export did not complete.", e.getClass().getName());
		}
	}

	@Override
	public void exportAndDeleteStoredData(String adminPIN, String fileNameForRequiredExports)
			throws TSEClientException {
		try {
			Files.write(Paths.get(fileNameForRequiredExports), exportAndDeleteStoredData(adminPIN));
		} catch (IOException e) {
			throw new TSEClientException(e.getMessage(), e.getClass().getName());
		}
	}

	@Override
	public byte[] exportAndDeleteStoredData(String adminPIN) throws TSEClientException {
		// Exports with the delete flag set, then confirms removal with the number of bytes
		// received. A 4096-byte export sends an ExportRemove request with 4096.
		byte[] result = exportAllData(true, adminPIN);
		DieboldTSEExportRemoveRequest request = new DieboldTSEExportRemoveRequest(adminPIN, result.length);
		processRequestWithErrorChecking(request, DieboldTSEResponse.class, false);
		return result;
	}

	@Override
	public TSEMasterdata getTSEMasterdata() throws TSEClientException {
		// The order is fixed: the serial number comes first, the public key next, and the
		// certificate is then found by searching for the key's bytes.
		TSEMasterdata result = new TSEMasterdata();

		byte[] serialNumber = getSerialNumber();
		// bytesToHex comes from TSEClientBase; the masterdata stores the serial number as hex
		// text, while the key and certificate are stored as Base64.
		String serialNumberAsHex = bytesToHex(serialNumber);
		result.setSerialNumber(serialNumberAsHex);

		byte[] publicKey = getPublicKey(serialNumber);
		result.setPublicKeyBase64(Base64.getEncoder().encodeToString(publicKey));

		byte[] certificate = getCertificateForPublicKey(publicKey);
		result.setCertificateBase64(Base64.getEncoder().encodeToString(certificate));

		String signatureAlgorithm = getSignatureAlgorithmString();
		result.setSignatureAlgorithm(signatureAlgorithm);

		String timeFormat = getTimeFormat();
		result.setTimeFormat(timeFormat);

		// The encoding name comes from the PROCESSING_DATA_ENCODING constant in the base class,
		// not from the device.
		result.setProcessDataEncoding(PROCESSING_DATA_ENCODING.name());
		return result;
	}

	@Override
	public byte[] getCertificates() throws TSEClientException {
		// Device data is selected by a key name. The raw value bytes are returned; for
		// "Certificates" this is PEM text.
		DieboldTSEGetDeviceDataRequest request = new DieboldTSEGetDeviceDataRequest(
				"Certificates");
		DieboldTSEGetDeviceDataResponse response = (DieboldTSEGetDeviceDataResponse) processRequestWithErrorChecking(
				request, DieboldTSEGetDeviceDataResponse.class, false);
		return response.getValueBytes();

	}

	@Override
	public byte[] getPublicKey(byte[] serialNumber) throws TSEClientException {
		// Asks for the "PublicKey" device data entry; the reply's value bytes are the key.
		DieboldTSEGetDeviceDataRequest request = new DieboldTSEGetDeviceDataRequest(
				"PublicKey");
		DieboldTSEGetDeviceDataResponse response = (DieboldTSEGetDeviceDataResponse) processRequestWithErrorChecking(
				request, DieboldTSEGetDeviceDataResponse.class, false);
		return response.getValueBytes();
	}

	@Override
	public byte[] getSerialNumber() throws TSEClientException {
		// The returned bytes are the raw serial number that getTSEMasterdata converts to hex.
		DieboldTSEGetDeviceDataRequest request = new DieboldTSEGetDeviceDataRequest(
				"SerialNumber");
		DieboldTSEGetDeviceDataResponse response = (DieboldTSEGetDeviceDataResponse) processRequestWithErrorChecking(
				request, DieboldTSEGetDeviceDataResponse.class, false);
		return response.getValueBytes();
	}

	@Override
	public String getSignatureAlgorithmString() throws TSEClientException {
		// Asks for status with a null client and a null PIN, rejecting errors. The algorithm name
		// is read from the status parameters.
		return getStatusInfo(null, null, false).getParameters().getSignatureAlgorithm();
	}

	@Override
	public String getTimeFormat() throws TSEClientException {
		return getDeviceInfo().getTimeFormat();
	}

	@Override
	public String getCertificateExpirationDate() throws TSEClientException {
		// The certificate date comes from the status parameters, not from the certificate bytes.
		return getStatusInfo("", "", false).getParameters().getCertificateDate();
	}

	@Override
	public List<Long> getOpenTransactions(String adminPIN) throws TSEClientException {
		// The admin-level status gives the list of registered clients. Each client is then queried
		// on its own for its started transactions.
		List<Long> result = new ArrayList<>();
		DieboldTSEGetDeviceStatusResponse statusInfo = getStatusInfo("", adminPIN, false);
		if (statusInfo.getClientIDs() != null) {
			for (String clientID : statusInfo.getClientIDs()) {
				DieboldTSEGetDeviceStatusResponse statusInfoForClient = getStatusInfo(clientID, "", false);
				if (statusInfoForClient.getStartedTransactions() != null) {
					int[] openTransactionsForClient = statusInfoForClient.getStartedTransactions().getTransactions();
					// Transaction numbers arrive as int and are widened to Long. Clients with [5,
					// 7] and [9] give [5, 7, 9], in client order.
					for (int i = 0; i < openTransactionsForClient.length; i++) {
						result.add(Long.valueOf(openTransactionsForClient[i]));
					}
				}
			}
			return result;
		} else {
			// When the status has no client list, the result is the empty list rather than null.
			return result;
		}
	}

	@Override
	public long getMaxNumberOfClients() throws TSEClientException {
		// Maximum values come from device info, while the current counts below come from a fresh
		// status query each time.
		return getDeviceInfo().getParameters().getMaxNumberOfClients();
	}

	@Override
	public long getCurrentNumberOfClients() throws TSEClientException {
		return getStatusInfo("", "", false).getParameters().getCurrentNumberOfClients();
	}

	@Override
	public long getMaxNumberOfTransactions() throws TSEClientException {
		return getDeviceInfo().getParameters().getMaxNumberOfOpenTransactions();
	}

	@Override
	public long getCurrentNumberOfTransactions() throws TSEClientException {
		return getStatusInfo("", "", false).getParameters().getCurrentNumberOfOpenTransactions();
	}

	@Override
	public String unblockAdmin(String puk, String newPin) throws TSEClientException {
		// unblockAdmin and unblockTimeAdmin differ only in the role whose id is sent.
		return unblockUser(DieboldTSEConstants.TSEUserRole.Admin, puk, newPin);
	}

	@Override
	public String unblockTimeAdmin(String puk, String newPin) throws TSEClientException {
		return unblockUser(DieboldTSEConstants.TSEUserRole.TimeAdmin, puk, newPin);
	}

	@Override
	public String getStatusInformation(String adminPIN, String adminPUK, String timePIN, String timePUK)
			throws TSEClientException {
		// Runs the full setup with a null client ID before building the report, so the setup steps
		// and any exception from them happen first.
		prepareForLogging(adminPIN, adminPUK, timePIN, timePUK, null);
		return getStatusInformation(adminPIN, timePIN);
	}

	@Override
	public String getStatusInformation(String adminPIN, String timePIN) throws TSEClientException {
		try {
			// The report is an HTML fragment: lines end in <br>, and a double <br> separates
			// groups.
			StringBuilder result = new StringBuilder();
			String implementationVersion = getImplementationVersionString();
			result.append("Service implementation version: " + implementationVersion);
			result.append("<br>");
			// One device info call and one status call supply every value in the report below.
			DieboldTSEGetDeviceInfoResponse.DieboldTSEDeviceInfo deviceInfo = getDeviceInfo();
			DieboldTSEGetDeviceStatusResponse deviceStatus = getStatusInfo("", adminPIN, false);
			result.append("Firmware-Status: " + deviceStatus.getFirmwareStatus().getState());
			result.append("<br>");
			result.append("API-Version: " + deviceInfo.getApiVersion());
			result.append("<br>");
			result.append("Crypto-Version: " + deviceInfo.getCryptoVersion());
			result.append("<br>");
			result.append("Firmware-Version: " + deviceInfo.getFirmwareVersion());
			result.append("<br>");
			result.append("Loader-Firmware-Version: " + deviceInfo.getLoaderFirmwareVersion());
			result.append("<br>");
			result.append("Time-Format: " + deviceInfo.getTimeFormat());
			result.append("<br>");
			result.append("Update-time-interval: " + deviceInfo.getParameters().getUpdateTimeInterval());
			result.append("<br>");
			result.append("<br>");
			result.append("Certificate-Status: " + deviceStatus.getCertificateStatus());
			result.append("<br>");
			result.append("Device-Status: " + deviceStatus.getDeviceStatus());
			result.append("<br>");
			result.append("Export-Data-Status: " + deviceStatus.getExportDataStatus());
			result.append("<br>");
			result.append("Export-Remove-Status: " + deviceStatus.getExportRemoveStatus());
			result.append("<br>");
			result.append("Selftest-Status: " + deviceStatus.getSelftestStatus());
			result.append("<br>");
			result.append("Signature-Status: " + deviceStatus.getSignatureStatus());
			result.append("<br>");
			result.append("<br>");
			result.append("Current number of clients: "
					+ (deviceStatus.getClientIDs() == null ? 0 : deviceStatus.getClientIDs().length));
			result.append("<br>");
			result.append("Registered clients: " + Arrays.toString(deviceStatus.getClientIDs()));
			result.append("<br>");
			result.append("Maximum number of clients: " + deviceInfo.getParameters().getMaxNumberOfClients());
			result.append("<br>");
			result.append("<br>");
			result.append("Open transactions: " + deviceStatus.getParameters().getCurrentNumberOfOpenTransactions());
			result.append("<br>");
			result.append(
					"Maximum number of open transactions: " + deviceInfo.getParameters().getMaxNumberOfOpenTransactions());
			result.append("<br>");
			result.append("<br>");
			result.append("Memory-Status: " + deviceStatus.getMemoryStatus());
			result.append("<br>");
			result.append("Available log memory: " + deviceStatus.getMemoryInfo().getFreeMemoryInMB());
			result.append("<br>");
			result.append("Total log memory: " + deviceStatus.getMemoryInfo().getTotalMemoryInMB());
			result.append("<br>");
			result.append("Free log memory in percent: " + deviceStatus.getMemoryInfo().getFreeMemoryInPercent());
			result.append("<br>");
			result.append("Remaining signatures: " + deviceStatus.getParameters().getRemainingSignatures());
			result.append("<br>");
			result.append("<br>");
			result.append("Seconds until next self-test: " + deviceStatus.getParameters().getSecondsUntilNextSelftest());
			result.append("<br>");
			result.append("Certificate valid until: " + deviceStatus.getParameters().getCertificateDate());
			result.append("<br>");
			
			// The whole report is sent to the monitoring service, if one is set, as a single
			// value.
			if (getMonitoringService() != null) {
				List<String> monitoringValues = new ArrayList<String>();
				monitoringValues.add(result.toString());
				getMonitoringService().updateMonitor("OS.pos", "TSE", "TSE-Status-Information",
						"Status " + deviceStatus.getDeviceStatus(), IMonitoringService.MonitorStatus.INPROGRESS, monitoringValues);
			}
			return result.toString();
		} catch (TSEClientException e) {
			// A failed query does not throw; its message becomes the text returned in place of the
			// report.
			return e.getMessage();
		}
	}

	private byte[] getCertificateForPublicKey(byte[] publicKey) throws TSEClientException {
		byte[] certificates = getCertificates();

		// Load the certificate string in String format and get rid of the line
		// breaks and the end certificate tag.
		String certificateString = new String(certificates, StandardCharsets.UTF_8);
		// Only "\n" is removed; the end tags are dropped so that the text between two begin tags
		// is pure Base64.
		certificateString = certificateString.replace("-----END CERTIFICATE-----", "").replace("\n", "");
		
		// Split the string on the begin certificate tag.
		// All certificate lines now do not contain linebreaks and can be
		// BASE64-decoded directly.
		// All certificates are included in one file, seperating is done by the
		// begin tag.
		String[] certificateHierarchy = certificateString.split("-----BEGIN CERTIFICATE-----");

		// now decode all certificates
		for (String certificate : certificateHierarchy) {
			// The basic decoder accepts no whitespace, which is why line breaks must be gone. The
			// first split part is the empty text before the first begin tag and decodes to an
			// empty array.
			byte[] certificateBytes = Base64.getDecoder().decode(certificate);
			// check if the certificate contains the public key of the TSE
			if (Bytes.indexOf(certificateBytes, publicKey) > -1) {
				// Yes, it does, so return the certificate
				return certificateBytes;
			}
		}
		// Reached when no certificate in the chain contains the key's bytes.
		throw new TSEClientException(
				"An error occured: Trying to find the certificate for the TSE's public key " + bytesToHex(publicKey)
						+ " failed! Certificate sequence was " + certificates.toString(), "");
	}

	private String unblockUser(DieboldTSEConstants.TSEUserRole role, String puk, String newPin)
			throws TSEClientException {
		// Errors are accepted, so a rejected PUK comes back as the status text instead of an
		// exception.
		DieboldTSEUnblockUserRequest request = new DieboldTSEUnblockUserRequest(role.getId(), puk, newPin);
		DieboldTSEResponse response = processRequestWithErrorChecking(request, DieboldTSEResponse.class, true);
		return response.getStatus().toString();
	}

	private DieboldTSEGetDeviceInfoResponse.DieboldTSEDeviceInfo getDeviceInfo() throws TSEClientException {
		DieboldTSEGetDeviceInfoRequest request = new DieboldTSEGetDeviceInfoRequest();
		DieboldTSEGetDeviceInfoResponse response = (DieboldTSEGetDeviceInfoResponse) processRequestWithErrorChecking(
				request, DieboldTSEGetDeviceInfoResponse.class, false);
		return response.getDeviceInfo();
	}

	public void changePIN(DieboldTSEConstants.TSEUserRole userRole, String oldPIN, String newPIN)
			throws TSEClientException {
		// The role and both PINs go into one request; a non-ok reply throws.
		DieboldTSEChangePasswordRequest request = new DieboldTSEChangePasswordRequest(userRole, oldPIN, newPIN);
		processRequestWithErrorChecking(request, DieboldTSEResponse.class, false);
	}

	public void changePUK(String oldPUK, String newPUK) throws TSEClientException {
		// Used during initialization to replace the starting PUK.
		DieboldTSEChangePUKRequest request = new DieboldTSEChangePUKRequest(oldPUK, newPUK);
		processRequestWithErrorChecking(request, DieboldTSEResponse.class, false);
	}

	public boolean setDefaultClientId(String clientId) throws TSEClientException {
		DieboldTSESetDefaultClientIDRequest request = new DieboldTSESetDefaultClientIDRequest(clientId);
		DieboldTSEResponse response = processRequestWithErrorChecking(request,
				DieboldTSEResponse.class, false);
		// A non-ok reply has already thrown inside processRequestWithErrorChecking, so in practice
		// this returns true or throws.
		if (response.getStatus() == DieboldTSEConstants.TSEResponseStatus.ok) {
			return true;
		} else {
			return false;
		}
	}

	public void initializeTSE(String adminPIN) throws TSEClientException {
		// The first attempt has an empty description and accepts errors so the error code can be
		// inspected.
		DieboldTSEInitializeRequest request = new DieboldTSEInitializeRequest("", adminPIN);
		DieboldTSEResponse response = processRequestWithErrorChecking(request,
				DieboldTSEResponse.class, true);
		if (response.getStatus() == DieboldTSEConstants.TSEResponseStatus.error) {
			// Error code -5024: the TSE needs a description for the initialization
			if (response.getErrorCode() == DieboldTSEConstants.ERROR_CODE_DESCRIPTION_NOT_SET_BY_MANUFACTURER) {
				// The retry rejects errors, so a second failure throws from
				// processRequestWithErrorChecking instead of reaching the check below.
				request = new DieboldTSEInitializeRequest("Diebold-Nixdorf-TSE", adminPIN);
				response = processRequestWithErrorChecking(request, DieboldTSEResponse.class,
						false);
			} else {
				// Any other error code aborts initialization with the device's description and
				// code.
				throw new TSEClientException(
						"An error occurred. TSE can not be used. Initialization of the TSE failed. "
								+ response.getErrorDescription() + " (Error-Code: " + response.getErrorCode() + ")",
						"");
			}
		}
	}

	private DieboldTSEGetDeviceStatusResponse getStatusInfo(String clientId, String adminPIN,
			boolean acceptErrorResponse) throws TSEClientException {
		// Client ID and PIN both go into the request. acceptErrorResponse decides whether an error
		// status throws or is returned for inspection.
		DieboldTSEGetDeviceStatusRequest request = new DieboldTSEGetDeviceStatusRequest(clientId, adminPIN);
		DieboldTSEGetDeviceStatusResponse response = (DieboldTSEGetDeviceStatusResponse) processRequestWithErrorChecking(
				request, DieboldTSEGetDeviceStatusResponse.class, acceptErrorResponse);
		// Every status query, including failed ones let through, is reported to the monitoring
		// service, if one is set, with the command name and device status.
		if (getMonitoringService() != null) {
			List<String> monitoringValues = new ArrayList<String>();
			monitoringValues.add("TSE-Status requested and received answer");
			getMonitoringService().updateMonitor("OS.pos", "TSE", response.getCommandName(),
					"Status " + response.getDeviceStatus(), IMonitoringService.MonitorStatus.INPROGRESS,
					monitoringValues);
		}
		return response;
	}

	private void registerClientID(String adminPIN, String clientID) throws TSEClientException {
		// The client ID comes first in the request, then the PIN, which is the reverse of this
		// method's parameter order.
		DieboldTSERegisterClientIDRequest request = new DieboldTSERegisterClientIDRequest(clientID, adminPIN);
		processRequestWithErrorChecking(request, DieboldTSEResponse.class, false);
	}

	private DieboldTSEResponse processRequestWithErrorChecking(DieboldTSERequest request,
			Class<? extends DieboldTSEResponse> expectedResponseClass, boolean acceptErrorState)
			throws TSEClientException {
		// The request object is serialized as it is; its request number is also passed on so the
		// matching reply can be found.
		String requestJson = gson.create().toJson(request);
		try {
			DieboldTSEResponse response = sendCommand(requestJson, request.getRequestNumber());
			// The check uses exact class equality, so a reply parsed as a subclass of the expected
			// class counts as unexpected and throws.
			if (response.getClass() != expectedResponseClass) {
				throw new TSEClientException(
						"Request was sent to TSE, but received an unexpected result of type "
								+ response.getClass().getName(),
						"");
			}
			// A non-ok status throws only when the caller did not ask to inspect errors; otherwise
			// the reply is returned with its error code.
			if (response.getStatus() != DieboldTSEConstants.TSEResponseStatus.ok && !acceptErrorState) {
				throw new TSEClientException("An error occurred. TSE-Signature could not be obtained. "
						+ response.getErrorDescription() + " (Error-Code: " + response.getErrorCode() + ")", "");
			}
			return response;
		} catch (IOException e) {
			// An IOException becomes a TSEClientException, with the exception's class name as its
			// second argument.
			throw new TSEClientException("Request could not be sent to TSE!", e.getClass().getName());
		}
	}

	private DieboldTSEResponse sendCommand(String jsonRequest, int expectedResponseNumber) throws IOException {

		// Framing: a 10-byte JSON text becomes a 12-byte frame, with STX at index 0, the JSON at
		// indexes 1 to 10 and ETX at index 11. getBytes() uses the platform default charset.
		byte[] bCmd = jsonRequest.getBytes();
		byte[] bCmd2 = new byte[2 + bCmd.length];
		bCmd2[0] = 0x02; // start byte
		System.arraycopy(bCmd, 0, bCmd2, 1, bCmd.length);
		bCmd2[bCmd2.length - 1] = 0x03; // End Bytes

		// The request may contain PINs, so its content is not logged
		log.debug("Sending command with request number " + expectedResponseNumber);
		if (output == null) {
			startConnection();
			if (output == null) {
				throw new IOException("No connection to the TSE.");
			}
		}
		output.write(bCmd2);

		// Waits for the reply whose response number equals the request number, for at most
		// TIMEOUT_FOR_ANSWERS_IN_SECONDS.
		DieboldTSEResponse response = (DieboldTSEResponse) getAnswer(expectedResponseNumber, false, TIMEOUT_FOR_ANSWERS_IN_SECONDS);
		// Non-ok replies are reported to the monitoring service, if one is set, with the error
		// description and the request JSON.
		if (response.getStatus() != DieboldTSEConstants.TSEResponseStatus.ok && getMonitoringService() != null) {
			List<String> errorDescriptions = new ArrayList<String>();
			errorDescriptions.add(response.getErrorDescription());
			errorDescriptions.add("Request was: " + jsonRequest);
			getMonitoringService().updateMonitor("OS.pos", "TSE", response.getCommandName(),
					"Errorcode " + response.getErrorCode(), IMonitoringService.MonitorStatus.ERROR, errorDescriptions);
		}
		return response;
	}

	/**
	 * Reads the contents of the stream until an STX/ETX combination is
	 * received and parses it. Messages that are not the expected response or
	 * export event are discarded. <br/>
	 * 
	 * @param isEvent
	 * 
	 * @return The message that the stream sent.
	 * @throws IOException
	 */
	private DieboldTSEReceivedMessage readInputStream(int expectedResponseNumber, boolean isEvent) throws IOException {
		// Each pass reads one frame. The loop ends only when a frame matches what the caller waits
		// for; all other frames are logged or dropped.
		while (true) {
			StringBuilder data = new StringBuilder();
			boolean beforeSTX = true;
			int character;
			while ((character = input.read()) != -1) {
				// The first STX only flips beforeSTX. Any later STX in the same frame is skipped,
				// so it never reaches the JSON text.
				if (character == 2) {
					if (!beforeSTX) {
						// There is a further STX in the protocol, skip it.
						continue;
					} else {
						beforeSTX = !beforeSTX;
						continue;
					}
				}
				// ETX ends the frame without being appended. read() returning -1 also leaves the
				// inner loop with whatever was collected.
				if (character == 3) {
					// message received, exit loop
					break;
				}
				data.append((char) character);
			}
			if (character == -1) {
				throw new IOException("The TSE closed the connection.");
			}
			// Gives a response, an event, or null when the JSON has neither a Command nor an Event
			// key; null matches no branch and the loop reads the next frame.
			DieboldTSEReceivedMessage parsedResponse = translateToTseMessage(data.toString());
			if (parsedResponse instanceof DieboldTSEResponse) {
				log.debug("==>Answer received:" + data);
				int lastResponseNumber = ((DieboldTSEResponse) parsedResponse).getResponseNumber();
				// In event mode every command response is dropped. In response mode, a reply
				// numbered 7 while waiting for 8 is logged and discarded.
				if (!isEvent && lastResponseNumber == expectedResponseNumber) {
					return parsedResponse;
				} else {
					log.error("The TSE expected response number {}, but got response number {}, which is discarded.",
							expectedResponseNumber, lastResponseNumber);
				}
			} else if (parsedResponse instanceof DieboldTSEEvent) {
				log.debug("==>EVENT received:" + data);
				// Every event goes to the monitoring service, if one is set, before it is
				// filtered.
				if (getMonitoringService() != null) {
					List<String> eventMessages = new ArrayList<String>();
					eventMessages.add(data.toString());
					getMonitoringService().updateMonitor("OS.pos", "TSE", "Event", parsedResponse.getClass().getName(),
							IMonitoringService.MonitorStatus.INPROGRESS, eventMessages);

				}
				// Only export events interesting for us
				if (parsedResponse instanceof DieboldTSEExportEvent) {
					int exportID = ((DieboldTSEExportEvent) parsedResponse).getExportID();
					// In event mode the expected number holds the export ID. Only an export event
					// with that ID is returned; all other events are dropped.
					if (isEvent && exportID == expectedResponseNumber) {
						return parsedResponse;
					}
				}
			}
		}
	}

	/**
	 * Being synchronized on the client, only one reader consumes the socket stream at a time;
	 * other callers wait until the current read returns.
	 */
	private synchronized DieboldTSEReceivedMessage getAnswer(final int expectedResponseNumber, final boolean isEvent,
			final int timeoutInSeconds) throws IOException {
		// In order to check for timeouts, the reading runs in a different
		// thread, so we can check if we get an answer within the given time.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// A new single-thread executor is created per call so the blocking read can be bounded by
		// future.get.
		Future<DieboldTSEReceivedMessage> future = executor.submit(new Callable<DieboldTSEReceivedMessage>() {
			@Override
			public DieboldTSEReceivedMessage call() throws IOException {
				return readInputStream(expectedResponseNumber, isEvent);
			}
		});
		executor.shutdown();
		try {
			return future.get(timeoutInSeconds, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			// In case this fails, we may have problems with the underlying
			// ethernet connection.
			// So we close the connection and reconnect, to get into a sane
			// state for the next request.
			socket.close();
			// The reconnect replaces the socket and stream fields, so the next request writes to
			// the new connection.
			startConnection();
			log.error("The TSE did not send an answer within the expected time.", e);
		} catch (InterruptedException | ExecutionException e) {
			socket.close();
			startConnection();
			log.error("The connection was interrupted.", e);
		}
		// Reached only after a timeout or failed read; callers get an IOException in place of a message.
		throw new IOException("The TSE did not send an answer.");
	}

	private DieboldTSEReceivedMessage translateToTseMessage(String rawData) {
		DieboldTSEReceivedMessage parsedMessage = null;
		// Parsed untyped first because only the Command or Event field tells which concrete class
		// to parse into.
		Object untypedParsedMessage = gson.create().fromJson(rawData, Object.class);
		// Parse untyped first to find out the concrete class to parse into
		if (untypedParsedMessage instanceof Map) {
			Map<?, ?> untypedParsedMessageMap = (Map<?, ?>) untypedParsedMessage;

			Class<? extends DieboldTSEReceivedMessage> responseClass = null;
			if (untypedParsedMessageMap.containsKey("Command")) {
				DieboldTSEConstants.TSECommand command = DieboldTSEConstants.TSECommand
						.valueOf((String) untypedParsedMessageMap.get("Command"));
				responseClass = getResponseClassForCommand(command);
			} else if (untypedParsedMessageMap.containsKey("Event")) {
				DieboldTSEConstants.TSEEvent event = DieboldTSEConstants.TSEEvent
						.valueOf((String) untypedParsedMessageMap.get("Event"));
				responseClass = getEventClassForCommand(event);
			}

			if (responseClass != null) {
				try {
					// A second full parse into the chosen class. Any failure is logged and
					// rethrown to the reading thread.
					parsedMessage = gson.create().fromJson(rawData, responseClass);
				} catch (Exception e) {
					log.error("", e);
					throw e;
				}
			}
		}
		return parsedMessage;
	}

	private Class<? extends DieboldTSEResponse> getResponseClassForCommand(DieboldTSEConstants.TSECommand command) {
		// default falls through to the first case, so unknown commands are parsed as the base
		// DieboldTSEResponse, like most commands here.
		switch (command) {
		default:
		case DeregisterClientID:
			return DieboldTSEResponse.class;
		case Deinitialize:
			return DieboldTSEResponse.class;
		case Export:
			return DieboldTSEExportResponse.class;
		case ExportAbort:
			return DieboldTSEResponse.class;
		case ExportRemove:
			return DieboldTSEResponse.class;
		case FinishTransaction:
			return DieboldTSEFinishTransactionResponse.class;
		case GetDeviceData:
			return DieboldTSEGetDeviceDataResponse.class;
		case GetDeviceInfo:
			return DieboldTSEGetDeviceInfoResponse.class;
		case GetDeviceStatus:
			return DieboldTSEGetDeviceStatusResponse.class;
		case GetLimits:
			return DieboldTSEResponse.class;
		case GetServiceInfo:
			return DieboldTSEGetServiceInfoResponse.class;
		case Initialize:
			return DieboldTSEResponse.class;
		case PerformSelfTest:
			return DieboldTSEResponse.class;
		case ChangePassword:
			return DieboldTSEResponse.class;
		case ChangePuk:
			return DieboldTSEResponse.class;
		case RegisterClientID:
			return DieboldTSEResponse.class;
		case RestoreFactorySettings:
			return DieboldTSEResponse.class;
		case SetDefaultClientID:
			return DieboldTSEResponse.class;
		case SetLimits:
			return DieboldTSEResponse.class;
		case StartTransaction:
			return DieboldTSEStartTransactionResponse.class;
		case UnblockUser:
			return DieboldTSEResponse.class;
		case UpdateTime:
			return DieboldTSEResponse.class;
		case UpdateTransaction:
			return DieboldTSETransactionResponse.class;
		}
	}

	private Class<? extends DieboldTSEEvent> getEventClassForCommand(DieboldTSEConstants.TSEEvent event) {
		// As above, default shares the first case, so events without a dedicated class become the
		// base DieboldTSEEvent.
		switch (event) {
		default:
		case CertificateStatus:
			return DieboldTSEEvent.class;
		case DeviceStatus:
			return DieboldTSEEvent.class;
		case ExportDataStatus:
			return DieboldTSEEvent.class;
		case ExportEnd:
			return DieboldTSEExportFinishEvent.class;
		case ExportProgress:
			return DieboldTSEExportProgressEvent.class;
		case ExportRemoveStatus:
			return DieboldTSEEvent.class;
		case ExportStart:
			return DieboldTSEExportStartEvent.class;
		case MemoryStatus:
			return DieboldTSEEvent.class;
		case PerformSelfTestEnd:
			return DieboldTSEEvent.class;
		case PerformSelfTestStart:
			return DieboldTSEEvent.class;
		case SelfTestStatus:
			return DieboldTSEEvent.class;
		case SignatureStatus:
			return DieboldTSEEvent.class;
		}
	}

	/*
	 * 
	 * Class to use for export listening. Basically it just listens to all the
	 * events that the TSE sends back when we start an export. We will receive
	 * an answer to the export request, and then various events, all with an
	 * exportID attached. Using this export ID we know which data we get.
	 * 
	 */
	private class DieboldExportListener implements Callable<byte[]> {
		/**
		 * Each listener handles one export. The ID filters incoming events, and the stream
		 * collects data in arrival order.
		 */
		private int exportID;
		private ByteArrayOutputStream exportData = new ByteArrayOutputStream();
		private boolean exportFinished;

		public DieboldExportListener(int exportID) {
			this.exportID = exportID;
		}

		@Override
		public byte[] call() throws Exception {
			while (!exportFinished) {
				// Passes the export ID in place of a response number, with isEvent true. Each
				// single wait can last up to an hour.
				DieboldTSEReceivedMessage nextMessage = getAnswer(exportID, true, 60 * 60);
				// The end event only sets the flag; the loop then exits and returns what has been
				// collected. Start events and any others add nothing.
				if (nextMessage instanceof DieboldTSEExportFinishEvent) {
					// We are done, so return the data
					exportFinished = true;
					continue;
				} else if (nextMessage instanceof DieboldTSEExportProgressEvent) {
					// Progress payloads are appended in the order received, so the result is their
					// concatenation.
					exportData.write(((DieboldTSEExportProgressEvent) nextMessage).getData());
				}
			}
			return exportData.toByteArray();
		}

	}

	/**
	 * Connects at construction. A failed connection is only logged, so the socket and stream
	 * fields stay null until a later startConnection succeeds.
	 */
	public TSEClientDieboldNixdorf(String ip, int port) {
		this.ip = ip;
		this.port = port;
		startConnection();
	}

	private void startConnection() {
		try {
			// Opens a new socket each time. The streams are taken from it and replace the previous
			// fields.
			socket = new Socket(ip, port);
			input = socket.getInputStream();
			output = socket.getOutputStream();
		} catch (IOException e) {
			// Connection failures are logged, not thrown, so neither the constructor nor a
			// reconnect reports them to the caller.
			log.error("Connection to the TSE failed!", e);
		}
	}
}
