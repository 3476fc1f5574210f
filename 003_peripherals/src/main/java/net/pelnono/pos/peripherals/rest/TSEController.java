/*
 * Exposes a Spring REST API under /tse that forwards each request to one of two backend objects,
 * TSEController_v2 or TSEController_v3, which are held in static fields shared by every instance
 * and thread. Each handler first calls TSEControllerInit. If no backend exists yet, it reads the
 * configured version, can guess it from the TSE-IO.bin file, creates a backend and probes its
 * firmware, switching to the other backend when the probe disagrees or throws. The handler then
 * dispatches on whether tseVersion starts with "3". Exceptions reach throwError, which answers 500
 * with the details in headers.
 */
package net.pelnono.pos.peripherals.rest;

import com.cryptovision.SEAPI_v3.TSE;

import java.io.File;
import java.io.OutputStream;

import net.pelnono.pos.tse.common.TSEAdapterCryptovisionBase;
import net.pelnono.pos.tse.common.resultclasses.AuthenticationResult;
import net.pelnono.pos.tse.common.resultclasses.FinishTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.GetOpenTransactionsResult;
import net.pelnono.pos.tse.common.resultclasses.LifeCycleState;
import net.pelnono.pos.tse.common.resultclasses.StartTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.UpdateTransactionResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/tse")
public class TSEController {

	/**
	 * Shared by all instances; records construction, detection outcomes and the name of each
	 * forwarded call.
	 */
	protected final static Logger LOGGER = LoggerFactory.getLogger(TSEController.class);

	/**
	 * Holds the configured value until TSEControllerInit rewrites it: "auto" becomes "2" or "3"
	 * after detection, or "" when TSE-IO.bin is missing, and the firmware probes can flip "2" to
	 * "3" or back.
	 */
	private static String tseVersion;
	/**
	 * TSEControllerInit starts only when both are null, and it nulls the backend it abandons
	 * before creating the other, so at most one is non-null at any time.
	 */
	private static TSEController_v2 tseV2;
	private static TSEController_v3 tseV3;

	/**
	 * Spring injects tse.api-version, defaulting to "2" when the property is absent. The value
	 * lands in a static field, so a second instance replaces it for all of them, but an existing
	 * backend stays in use because init returns early.
	 */
	public TSEController(@Value("${tse.api-version:2}") String pTseVersion) {
		tseVersion = pTseVersion;
		LOGGER.info("instantiated for Version " + tseVersion);
	}

	/**
	 * Being static synchronized, concurrent first requests are serialised on the class lock, so
	 * one thread detects and creates the backend while the others wait, then see it and return at
	 * once.
	 */
	private static synchronized void TSEControllerInit() throws Exception {
		// Once either backend exists, detection and probing are skipped for the rest of the run.
		if ((tseV2 != null) || (tseV3 != null))
			return;

		// auto select if valid TSE environment
		if (tseVersion.equals("auto")) {
			LOGGER.info("TSE version set to auto, trying to detect version");

			// auto detection of SDK V2/V3 and hardware V2/V3
			// if TSE-IO.bin is missing => error
			// if TSE-IO.bin is hidden => v3, otherwise => v2
			String path = TSEAdapterCryptovisionBase.getTSEPath();
			// The directory and file name are joined with a backslash, a Windows separator; for
			// example a TSE path of E: gives E:\TSE-IO.bin.
			String tseFilePath = path + "\\TSE-IO.bin";
			File tseFile = new File(tseFilePath);

			if (!tseFile.exists()) {
				// Clearing the version means a later call skips the file check and falls into the
				// version 3 branch, since "" is neither "auto" nor "2".
				tseVersion = "";
				throw new RuntimeException("Unable to find " + tseFilePath + ". TSE will not work!");
			}

			// The hidden attribute, as reported by File.isHidden, is only a first guess; the
			// firmware probes below can still override it.
			if (tseFile.isHidden()) {
				tseVersion = "3";
				LOGGER.info("Auto-detected TSE version 3");
			}
			else {
				LOGGER.info("Auto-detected TSE version 2");
				tseVersion = "2";
			}
		}

		// Detection may not be 100% , so catch also in init
		if (tseVersion.equals("2")) {
			if (tseV2 == null) {
				LOGGER.info("Try to instantiate TSE implementation version 2");
				// This constructor sits outside the try, so if it throws, init fails with both
				// backends still null and the next request starts over.
				tseV2 = new TSEController_v2();
				try {
					if (!tseV2.isFirmwareV1()) {
						LOGGER.info("TSE is not hardware version 1, using API version 3");
						try {
							// Failures while closing the rejected backend are swallowed so that
							// the switch to version 3 still completes.
							tseV2.close();
						} catch (Exception e1) {
						}
						tseV2 = null;
						tseVersion = "3";
						// The replacement is not probed. If its constructor throws, control moves
						// to the catch below with tseVersion already "3" and tseV2 already null.
						tseV3 = new TSEController_v3();
					}
				}
				catch (Exception ex) {
					// It did not work, so it is V3 !
					if (tseV2 != null) {
						// The null check matters because this catch also receives a failure from
						// the version 3 constructor in the try, after tseV2 was cleared. In that
						// case closing is skipped and construction is simply attempted a second
						// time.
						try {
							tseV2.close();
						} catch (Exception e1) {
						}
					}
					tseV2 = null;
					tseVersion = "3";
					tseV3 = new TSEController_v3();
				}

			}
		} else
		{
			if (tseV3 == null) {
				LOGGER.info("Try to instantiate TSE implementation version 3");
				// Created before the probe and outside the try, so a constructor failure
				// propagates and leaves both backends null for a retry on the next request.
				tseV3 = new TSEController_v3();

				try {
					// probe the firmware version
					if (tseV3.isFirmwareV1()) {
						LOGGER.info("TSE is not hardware version 2, using API version 2");
						// A true probe means the device needs the version 2 backend, so the
						// version 3 one is closed and discarded before the replacement is built.
						try {
							tseV3.close();
						} catch (Exception e1) {
						}
						tseV3 = null;
						tseVersion = "2";
						tseV2 = new TSEController_v2();
					}
				}
				catch (Exception ex) {
					// It did not work, so it is V2 !
					if (tseV3 != null) {
						// Mirrors the version 2 branch: this catch also receives a failure from
						// the version 2 constructor in the try, after tseV3 was cleared, so
						// closing is skipped and construction is tried once more.
						try {
							tseV3.close();
						} catch (Exception e1) {
						}
					}
					tseV3 = null;
					tseVersion = "2";
					tseV2 = new TSEController_v2();
				}
			}
		}
	}

	// == special ======
	@GetMapping(path = "/getImplementationVersion")
	public String getImplementationVersion() throws Exception {
		String result;
		LOGGER.info("Try to get TSE implementation version.");

		try {
			TSEControllerInit();

			// The version test must follow init, because init can rewrite tseVersion. For example,
			// with "2" configured and a probe that throws, it becomes "3" and only tseV3 is set;
			// every handler below keeps this same order.
			if (tseVersion.startsWith("3")) {
				result = tseV3.getImplementationVersion();
			}

			else {
				result = tseV2.getImplementationVersion();
			}

			LOGGER.info("TSE implementation version. {}", result);
		} catch (Exception e) {
			// Unlike the other handlers, this one catches everything, including init failures, and
			// returns an HTML fragment with the message. Callers therefore get a normal response
			// rather than the 500 from throwError.
			result = "<b>Unable to find TSE</b><br> Error: " + e.getLocalizedMessage();
		}

		return result;
	}

	// == LifeCycle ======
	public LifeCycleState getLifeCycleState() throws Exception {
		// Has no request mapping, so it is reachable only from Java code; it returns the backend's
		// LifeCycleState object, whereas the mapped variant below returns an ordinal.
		TSEControllerInit();
		LOGGER.info("getLifeCycleState()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getLifeCycleState();
		} else {
			return tseV2.getLifeCycleState();
		}
	}

	/**
	 * Serves /getLifeCycleState as an int, so HTTP clients receive a number instead of the result
	 * object.
	 */
	@GetMapping(path = "/getLifeCycleState")
	public int getLifeCycleStateOrdinal() throws Exception {
		TSEControllerInit();
		LOGGER.info("getLifeCycleStateOrdinal()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getLifeCycleStateOrdinal();
		} else {
			return tseV2.getLifeCycleStateOrdinal();
		}
	}

	@GetMapping(path = "/getPinStatus")
	public boolean[] getPinStatus() throws Exception {
		TSEControllerInit();
		LOGGER.info("getPinStatus()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getPinStatus();
		} else {
			return tseV2.getPinStatus();
		}
	}

	/**
	 * All four PIN and PUK parameters are required, so a request missing any of them fails during
	 * argument binding and the backend never receives a null.
	 */
	@PostMapping(path = "/initializePinValues")
	public void initializePinValues(@RequestParam(name = "adminPIN", required = true) String adminPIN,
			@RequestParam(name = "adminPUK", required = true) String adminPUK,
			@RequestParam(name = "timePIN", required = true) String timePIN,
			@RequestParam(name = "timePUK", required = true) String timePUK) throws Exception {
		TSEControllerInit();
		LOGGER.info("initializePinValues()");

		if (tseVersion.startsWith("3")) {
			tseV3.initializePinValues(adminPIN, adminPUK, timePIN, timePUK);
		} else {
			tseV2.initializePinValues(adminPIN, adminPUK, timePIN, timePUK);
		}
	}

	@PostMapping(path = "/initialize")
	public void initialize() throws Exception {
		TSEControllerInit();
		LOGGER.info("initialize()");

		if (tseVersion.startsWith("3")) {
			tseV3.initialize();
		} else {
			tseV2.initialize();
		}
	}

	/**
	 * clientId defaults to the empty string rather than null, so both backends receive "" when the
	 * parameter is omitted.
	 */
	@PostMapping(path = "/prepareForLogging")
	public void prepareForLogging(@RequestParam(name = "adminPIN", required = true) String adminPIN,
			@RequestParam(name = "adminPUK", required = true) String adminPUK,
			@RequestParam(name = "timePIN", required = true) String timePIN,
			@RequestParam(name = "timePUK", required = true) String timePUK,
			@RequestParam(name = "clientId", defaultValue = "") String clientId) throws Exception {
		TSEControllerInit();
		LOGGER.info("prepareForLogging()");

		if (tseVersion.startsWith("3")) {
			tseV3.prepareForLogging(adminPIN, adminPUK, timePIN, timePUK, clientId);
		} else {
			tseV2.prepareForLogging(adminPIN, adminPUK, timePIN, timePUK, clientId);
		}
	}

	@PostMapping(path = "/deactivateTSE")
	public void deactivateTSE(@RequestParam(name = "adminPIN", required = true) String adminPIN) throws Exception {
		TSEControllerInit();
		LOGGER.info("deacticateTSE()");

		if (tseVersion.startsWith("3")) {
			tseV3.deactivateTSE(adminPIN);
		} else {
			tseV2.deactivateTSE(adminPIN);
		}
	}

	@PostMapping(path = "/activateTSE")
	public void activateTSE(@RequestParam(name = "adminPIN", required = true) String adminPIN) throws Exception {
		TSEControllerInit();
		LOGGER.info("acticateTSE()");

		if (tseVersion.startsWith("3")) {
			tseV3.activateTSE(adminPIN);
		} else {
			tseV2.activateTSE(adminPIN);
		}
	}

	@PostMapping(path = "/registerPOS")
	public void registerPOS(@RequestParam(name = "clientId", required = true) String clientId) throws Exception {
		TSEControllerInit();
		LOGGER.info("registerPOS()");

		if (tseVersion.startsWith("3")) {
			tseV3.registerPOS(clientId);
		} else {
			tseV2.registerPOS(clientId);
		}
	}

	/**
	 * The byte array is written as the raw response body by Spring's default byte-array converter.
	 */
	@GetMapping(path = "/getSerialNumber")
	public byte[] getSerialNumber() throws Exception {
		TSEControllerInit();
		LOGGER.info("getSerialNumber()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getSerialNumber();
		} else {
			return tseV2.getSerialNumber();
		}
	}

	@PostMapping(path = "/updateTime")
	public void updateTime() throws Exception {
		TSEControllerInit();
		LOGGER.info("updateTime()");

		if (tseVersion.startsWith("3")) {
			tseV3.updateTime();
		} else {
			tseV2.updateTime();
		}
	}

	@PostMapping(path = "/disableSecureElement")
	public void disableSecureElement() throws Exception {
		TSEControllerInit();
		LOGGER.info("disableSecureElement()");

		if (tseVersion.startsWith("3")) {
			tseV3.disableSecureElement();
		} else {
			tseV2.disableSecureElement();
		}
	}

	// == Transaction handling ======
	@PostMapping(path = "/startTransaction")
	public StartTransactionResult startTransaction(@RequestParam(name = "clientId", required = true) String clientId,
			@RequestParam(name = "processDataInBase64", required = true) String processDataInBase64,
			@RequestParam(name = "processType", required = true) String processType,
			@RequestParam(name = "additionalDataInBase64", defaultValue = "") String additionalDataInBase64)
			throws Exception {
		// processDataInBase64 is required while additionalDataInBase64 defaults to ""; both are
		// passed on as Base64 strings without decoding here.
		TSEControllerInit();
		LOGGER.info("startTransaction()");

		if (tseVersion.startsWith("3")) {
			return tseV3.startTransaction(clientId, processDataInBase64, processType, additionalDataInBase64);
		} else {
			return tseV2.startTransaction(clientId, processDataInBase64, processType, additionalDataInBase64);
		}
	}

	@PostMapping(path = "/updateTransaction")
	public UpdateTransactionResult updateTransaction(@RequestParam(name = "clientId", required = true) String clientId,
			@RequestParam(name = "transactionNumber", required = true) long transactionNumber,
			@RequestParam(name = "processDataInBase64", required = true) String processDataInBase64,
			@RequestParam(name = "processType", required = true) String processType) throws Exception {
		// transactionNumber is bound to a primitive long, so it must be present and parse as a
		// number before the backend is called.
		TSEControllerInit();
		LOGGER.info("updateTransaction()");

		if (tseVersion.startsWith("3")) {
			return tseV3.updateTransaction(clientId, transactionNumber, processDataInBase64, processType);
		} else {
			return tseV2.updateTransaction(clientId, transactionNumber, processDataInBase64, processType);
		}
	}

	@PostMapping(path = "/finishTransaction")
	public FinishTransactionResult finishTransaction(@RequestParam(name = "clientId", required = true) String clientId,
			@RequestParam(name = "transactionNumber", required = true) long transactionNumber,
			@RequestParam(name = "processDataInBase64", required = true) String processDataInBase64,
			@RequestParam(name = "processType", required = true) String processType) throws Exception {
		TSEControllerInit();
		LOGGER.info("finishTransaction()");

		if (tseVersion.startsWith("3")) {
			return tseV3.finishTransaction(clientId, transactionNumber, processDataInBase64, processType);
		} else {
			return tseV2.finishTransaction(clientId, transactionNumber, processDataInBase64, processType);
		}
	}

	@GetMapping(path = "/getOpenTransactions")
	public GetOpenTransactionsResult getOpenTransactions() throws Exception {
		TSEControllerInit();
		LOGGER.info("getOpenTransactions()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getOpenTransactions();
		} else {
			return tseV2.getOpenTransactions();
		}
	}

	// == Export ===========
	@PostMapping(path = "/exportDataToFile")
	public void exportData(@RequestParam(name = "clientId", required = false) String clientId,
			@RequestParam(name = "transactionNumber", required = false) Long transactionNumber,
			@RequestParam(name = "startTransactionNumber", required = false) Long startTransactionNumber,
			@RequestParam(name = "endTransactionNumber", required = false) Long endTransactionNumber,
			@RequestParam(name = "startDate", required = false) Long startDate,
			@RequestParam(name = "endDate", required = false) Long endDate,
			@RequestParam(name = "maximumNumberRecords", required = false) Long maximumNumberRecords,
			@RequestParam(name = "fileName", required = true) String fileName) throws Exception {
		// The three exportData overloads share the same optional boxed-Long filters, so an omitted
		// filter reaches the backend as null. This overload names a file for the backend to write;
		// the others use the response stream or return a String.
		TSEControllerInit();
		LOGGER.info("exportDataToFile()");

		if (tseVersion.startsWith("3")) {
			tseV3.exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate,
					endDate, maximumNumberRecords, fileName);
		} else {
			tseV2.exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate,
					endDate, maximumNumberRecords, fileName);
		}
	}

	/**
	 * Spring supplies the OutputStream argument as the response body stream, so the backend writes
	 * the export directly to the client.
	 */
	@PostMapping(path = "/exportDataToStream")
	public void exportData(@RequestParam(name = "clientId", required = false) String clientId,
			@RequestParam(name = "transactionNumber", required = false) Long transactionNumber,
			@RequestParam(name = "startTransactionNumber", required = false) Long startTransactionNumber,
			@RequestParam(name = "endTransactionNumber", required = false) Long endTransactionNumber,
			@RequestParam(name = "startDate", required = false) Long startDate,
			@RequestParam(name = "endDate", required = false) Long endDate,
			@RequestParam(name = "maximumNumberRecords", required = false) Long maximumNumberRecords,
			OutputStream stream) throws Exception {
		TSEControllerInit();
		LOGGER.info("exportDataToStream()");

		if (tseVersion.startsWith("3")) {
			tseV3.exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate,
					endDate, maximumNumberRecords, stream);
		} else {
			tseV2.exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate,
					endDate, maximumNumberRecords, stream);
		}
	}

	@PostMapping(path = "/exportData")
	public String exportData(@RequestParam(name = "clientId", required = false) String clientId,
			@RequestParam(name = "transactionNumber", required = false) Long transactionNumber,
			@RequestParam(name = "startTransactionNumber", required = false) Long startTransactionNumber,
			@RequestParam(name = "endTransactionNumber", required = false) Long endTransactionNumber,
			@RequestParam(name = "startDate", required = false) Long startDate,
			@RequestParam(name = "endDate", required = false) Long endDate,
			@RequestParam(name = "maximumNumberRecords", required = false) Long maximumNumberRecords) throws Exception {
		TSEControllerInit();
		LOGGER.info("exportData()");

		if (tseVersion.startsWith("3")) {
			return tseV3.exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate,
					endDate, maximumNumberRecords);
		} else {
			return tseV2.exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate,
					endDate, maximumNumberRecords);
		}
	}

	@PostMapping(path = "/exportMoreData")
	public void exportMoreData(@RequestParam(name = "serialNumberKey", required = true) byte[] serialNumberKey,
			@RequestParam(name = "previousSignatureCounter", required = true) Long previousSignatureCounter,
			@RequestParam(name = "maximumNumberRecords", required = false) Long maximumNumberRecords,
			OutputStream stream) throws Exception {
		TSEControllerInit();
		LOGGER.info("exportMoreData()");

		// The version 3 call does not receive serialNumberKey, only the counter, limit and stream;
		// the version 2 call forwards all four.
		if (tseVersion.startsWith("3")) {
			tseV3.exportMoreData(previousSignatureCounter, maximumNumberRecords, stream);
		} else {
			tseV2.exportMoreData(serialNumberKey, previousSignatureCounter, maximumNumberRecords, stream);
		}
	}

	@PostMapping(path = "/exportCertificates")
	public byte[] exportCertificates() throws Exception {
		TSEControllerInit();
		LOGGER.info("exportCertificates()");

		if (tseVersion.startsWith("3")) {
			return tseV3.exportCertificates();
		} else {
			return tseV2.exportCertificates();
		}
	}

	@GetMapping(path = "/getCertificateExpirationDate")
	public long getCertificateExpirationDate() throws Exception {
		TSEControllerInit();
		LOGGER.info("getCertificateExpirationDate()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getCertificateExpirationDate();
		} else {
			return tseV2.getCertificateExpirationDate();
		}
	}

	@GetMapping(path = "/getERSMappings")
	public byte[] getERSMappings() throws Exception {

		TSEControllerInit();
		LOGGER.info("getERSMappings()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getERSMappings();
		} else {
			return tseV2.getERSMappings();
		}
	}

	@GetMapping(path = "/readLogMessage")
	public byte[] readLogMessage() throws Exception {
		TSEControllerInit();
		LOGGER.info("readLogMessages()");

		if (tseVersion.startsWith("3")) {
			return tseV3.readLogMessage();
		} else {
			return tseV2.readLogMessage();
		}
	}

	@GetMapping(path = "/exportSerialNumbers")
	public byte[] exportSerialNumbers() throws Exception {
		TSEControllerInit();
		LOGGER.info("exportSerialNumbers()");

		if (tseVersion.startsWith("3")) {
			return tseV3.exportSerialNumbers();
		} else {
			return tseV2.exportSerialNumbers();
		}
	}

	/**
	 * The counters, limits and memory figures from here on return the backend's value without any
	 * conversion.
	 */
	@GetMapping(path = "/getMaxNumberOfClients")
	public long getMaxNumberOfClients() throws Exception {
		TSEControllerInit();
		LOGGER.info("getMaxNumberOfClients()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getMaxNumberOfClients();
		} else {
			return tseV2.getMaxNumberOfClients();
		}
	}

	@GetMapping(path = "/getCurrentNumberOfClients")
	public long getCurrentNumberOfClients() throws Exception {
		TSEControllerInit();
		LOGGER.info("getNumberOfClients()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getCurrentNumberOfClients();
		} else {
			return tseV2.getCurrentNumberOfClients();
		}
	}

	@GetMapping(path = "/getMaxNumberOfTransactions")
	public long getMaxNumberOfTransactions() throws Exception {
		TSEControllerInit();
		LOGGER.info("getMaxNumberOfTransactions()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getMaxNumberOfTransactions();
		} else {
			return tseV2.getMaxNumberOfTransactions();
		}
	}

	@GetMapping(path = "/getCurrentNumberOfTransactions")
	public long getCurrentNumberOfTransactions() throws Exception {
		TSEControllerInit();
		LOGGER.info("getCurrentNumberOfTransactions()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getCurrentNumberOfTransactions();
		} else {
			return tseV2.getCurrentNumberOfTransactions();
		}
	}

	@GetMapping(path = "/getTransactionCounter")
	public long getTransactionCounter() throws Exception {
		TSEControllerInit();
		LOGGER.info("getTransactionCounter()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getTransactionCounter();
		} else {
			return tseV2.getTransactionCounter();
		}
	}

	@GetMapping(path = "/getTotalLogMemory")
	public long getTotalLogMemory() throws Exception {
		TSEControllerInit();
		LOGGER.info("getTotalLogMemory()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getTotalLogMemory();
		} else {
			return tseV2.getTotalLogMemory();
		}
	}

	@GetMapping(path = "/getAvailableLogMemory")
	public long getAvailableLogMemory() throws Exception {
		TSEControllerInit();
		LOGGER.info("getAvailableLogMemory()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getAvailableLogMemory();
		} else {
			return tseV2.getAvailableLogMemory();
		}
	}

	@GetMapping(path = "/getWearIndicator")
	public int getWearIndicator() throws Exception {
		TSEControllerInit();
		LOGGER.info("getWearIndicator()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getWearIndicator();
		} else {
			return tseV2.getWearIndicator();
		}
	}

	@GetMapping(path = "/getSignatureCounter")
	public long getSignatureCounter() throws Exception {
		TSEControllerInit();
		LOGGER.info("getSignatureCounter()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getSignatureCounter();
		} else {
			return tseV2.getSignatureCounter();
		}
	}

	@Deprecated
	@PostMapping(path = "/exportPublicKey")
	public byte[] exportPublicKey(
			@RequestParam(name = "serialNumberKeyBase64", required = true) String serialNumberKeyBase64)
			throws Exception {
		TSEControllerInit();
		LOGGER.info("exportPublicKey()");

		if (tseVersion.startsWith("3")) {
			return tseV3.exportPublicKey(serialNumberKeyBase64);
		} else {
			return tseV2.exportPublicKey(serialNumberKeyBase64);
		}
	}

	@GetMapping(path = "/getPublicKey")
	public byte[] getPublicKey() throws Exception {
		TSEControllerInit();
		LOGGER.info("getPublicKey()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getPublicKey();
		} else {
			// With the version 2 backend this endpoint returns null, so the client receives a
			// response with no body.
			return null;
		}
	}

	@GetMapping(path = "/getSignatureAlgorithm")
	public byte[] getSignatureAlgorithm() throws Exception {
		TSEControllerInit();
		LOGGER.info("getSignatureAlgorithm()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getSignatureAlgorithm();
		} else {
			return tseV2.getSignatureAlgorithm();
		}
	}

	@GetMapping(path = "/getSignatureAlgorithmString")
	public String getSignatureAlgorithmString() throws Exception {
		TSEControllerInit();
		LOGGER.info("getSignatureAlgorithmString()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getSignatureAlgorithmString();
		} else {
			return tseV2.getSignatureAlgorithmString();
		}
	}

	@GetMapping(path = "/getTimeSyncInterval")
	public int getTimeSyncInterval() throws Exception {
		TSEControllerInit();
		LOGGER.info("getTimeSyncInterval()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getTimeSyncInterval();
		} else {
			return tseV2.getTimeSyncInterval();
		}
	}

	@GetMapping(path = "/getTimeSyncVariant")
	public String getTimeSyncVariant() throws Exception {
		TSEControllerInit();
		LOGGER.info("getTimeSyncVariant()");

		if (tseVersion.startsWith("3")) {
			return tseV3.getTimeSyncVariant();
		} else {
			return tseV2.getTimeSyncVariant();
		}
	}

	@PostMapping(path = "/deleteStoredData")
	public void deleteStoredData(@RequestParam(name = "adminPin", required = true) String adminPin) throws Exception {
		TSEControllerInit();
		LOGGER.info("deleteStoreData()");

		if (tseVersion.startsWith("3")) {
			tseV3.deleteStoredData(adminPin);
		} else {
			tseV2.deleteStoredData(adminPin);
		}
	}

	@PostMapping(path = "/deleteStoredDataAfterRequiredExportsToFile")
	public void deleteStoredDataAfterRequiredExportsToFile(@RequestParam(name = "adminPin", required = true) String adminPin, @RequestParam(name = "exportFile", required = true) String exportFile)
			throws Exception {
		TSEControllerInit();
		LOGGER.info("deleteStoredDataAfterRequiredExportsToFile()");

		if (tseVersion.startsWith("3")) {
			tseV3.deleteStoredDataAfterRequiredExportsToFile(adminPin, exportFile);
		} else {
			tseV2.deleteStoredDataAfterRequiredExportsToFile(adminPin, exportFile);
		}
	}

	@PostMapping(path = "/deleteStoredDataAfterRequiredExports")
	public String deleteStoredDataAfterRequiredExports(@RequestParam(name = "adminPin", required = true) String adminPin)
			throws Exception {
		TSEControllerInit();
		LOGGER.info("deleteStoredDataAfterRequiredExports()");

		if (tseVersion.startsWith("3")) {
			return tseV3.deleteStoredDataAfterRequiredExports(adminPin);
		} else {
			return tseV2.deleteStoredDataAfterRequiredExports(adminPin);
		}
	}

	// == User handling ======
	@PostMapping(path = "/authenticateUser")
	public AuthenticationResult authenticateUser(@RequestParam(name = "userId", required = true) String userId,
			@RequestParam(name = "pin", required = true) String pin) throws Exception {
		TSEControllerInit();
		LOGGER.info("authenticateUser()");

		if (tseVersion.startsWith("3")) {
			// The SEAPI enum is converted to its ordinal as a byte and looked up with
			// AuthenticationResult.from, so the mapping depends on the order of that enum's
			// constants; for example, ordinal 2 is passed as (byte) 2.
			TSE.AuthenticateUserResult resv3 = tseV3.authenticateUser(userId, pin);
			return AuthenticationResult.from((byte) resv3.authenticationResult.ordinal());
		} else {
			// The version 2 result type lives in the SEAPI package without the _v3 suffix, so it
			// is written fully qualified while the version 3 type comes from the import.
			com.cryptovision.SEAPI.TSE.AuthenticateUserResult resv2 = tseV2.authenticateUser(userId, pin);
			return AuthenticationResult.from((byte) resv2.authenticationResult.ordinal());
		}
	}

	@PostMapping(path = "/getAuthenticateUserOrdinal")
	public int getAuthenticateUserOrdinal(@RequestParam(name = "userId", required = true) String userId, @RequestParam(name = "pin", required = true) String pin)
			throws Exception {
		TSEControllerInit();
		LOGGER.info("getAuthenticateUserOrdinal()");

		if (tseVersion.startsWith("3")) {
			// Returns the backend's int directly, with no AuthenticationResult conversion as in
			// authenticateUser.
			return tseV3.getAuthenticateUserOrdinal(userId, pin);
		} else {
			return tseV2.getAuthenticateUserOrdinal(userId, pin);
		}
	}

	@PostMapping(path = "/logOut")
	public void logOut(@RequestParam(name = "userId", required = true) String userId) throws Exception {
		TSEControllerInit();
		LOGGER.info("logOut()");

		if (tseVersion.startsWith("3")) {
			tseV3.logOut(userId);
		} else {
			tseV2.logOut(userId);
		}
	}

	@PostMapping(path = "/unblockUser")
	public String unblockUser(@RequestParam(name = "userId", required = true) String userId,
			@RequestParam(name = "puk", required = true) String puk, @RequestParam(name = "newPin", required = true) String newPin)
			throws Exception {
		TSEControllerInit();
		LOGGER.info("unblockUser()");

		if (tseVersion.startsWith("3")) {
			return tseV3.unblockUser(userId, puk, newPin);
		} else {
			return tseV2.unblockUser(userId, puk, newPin);
		}
	}

	@PostMapping(path = "/close")
	public void close() throws Exception {
		// Init runs first, so calling /close before any other request creates and probes a backend
		// only to close it.
		TSEControllerInit();
		LOGGER.info("close()");

		if (tseVersion.startsWith("3")) {
			tseV3.close();
		} else {
			tseV2.close();
		}
	}

	/**
	 * Catches any exception thrown by this controller's handlers and answers 500 with an empty
	 * body. The message, exception class name and a backend description travel in three custom
	 * headers.
	 */
	@ExceptionHandler(value = { Exception.class })
	public ResponseEntity<Object> throwError(Exception exception) {
		HttpHeaders headers = new HttpHeaders();
		headers.add("OriginalExceptionMessage", exception.getMessage());
		headers.add("OriginalExceptionType", exception.getClass().getName());
		// This can run before any backend exists, for example when init itself threw, which is why
		// getExceptionDescription checks for nulls.
		headers.add("ExceptionDescription", getExceptionDescription(exception));
		return new ResponseEntity<Object>(headers, HttpStatus.INTERNAL_SERVER_ERROR);
	}

	public String getExceptionDescription(Exception exception) {
		// Uses tseV3 only when the version starts with "3" and it exists, otherwise tseV2 if set.
		// For example, after a missing TSE-IO.bin, tseVersion is "" and both are null, so the
		// fixed message below is returned.
		if (tseVersion.startsWith("3") && tseV3 != null) {
			return tseV3.getExceptionDescription(exception);
		} else if (tseV2 != null) {
			return tseV2.getExceptionDescription(exception);
		} else {
			// no back end chosen (the auto detection failed)
			return "The TSE seems not to be available.";
		}
	}
}
