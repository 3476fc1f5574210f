package net.pelnono.pos.peripherals.rest;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.pelnono.pos.rksv.IRKSVSmartcardCommunicator;
import net.pelnono.pos.rksv.RKSVReceiptProcessor;
import net.pelnono.pos.rksv.common.constants.RKSVWebserviceHeaders;
import net.pelnono.pos.rksv.common.constants.entities.RKSVMachineCodeType;
import net.pelnono.pos.rksv.common.constants.entities.RKSVReceiptType;
import net.pelnono.pos.rksv.common.data.RKSVProcessedData;
import net.pelnono.pos.rksv.common.data.RKSVRawData;
import net.pelnono.pos.rksv.common.data.RKSVSalesPerTaxrate;
import net.pelnono.pos.rksv.common.exceptions.RKSVServerException;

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
@RequestMapping("/rksv")
public class RKSVController {
	protected static final Logger LOGGER = LoggerFactory.getLogger(RKSVController.class);

	@Value("${rksv.defaultCardName:OMNIKEY AG Smart Card Reader USB 0}")
	private String defaultCardName;

	public RKSVController() {
		LOGGER.info("instantiated");
		// query the available card readers once at startup
		getImplementationVersion();
	}
	
	/**
	 * returns the information of the card.
	 * @return String with card information
	 */
	@GetMapping(path = "/getImplementationVersion")
	public String getImplementationVersion() {
		List<String> cards = new ArrayList<String>();
		try {
			cards = IRKSVSmartcardCommunicator.getAvailableCardreaderNames();
		} catch (Exception e) {
			LOGGER.info("no smartcard reader found!");
			return "<b>no smartcard reader found</b>";
		}
		
		if (cards.size() == 0) {
			LOGGER.info("no smartcard reader found!");
			return "no smartcard reader found";
		}
		
		String result = "";
		for (String c : cards) {
			try {
				RKSVReceiptProcessor processor = new RKSVReceiptProcessor();
				String sn = processor.getSerialNumber(c);
				String subjectName = processor.getCertificatOwner(c);
				LOGGER.info("CertificatOwner: {}, serialNr: {}, Algorithm Suite Version: {}", subjectName, sn, (short) 1);
				result += "card: " + c + "<br>subjectName: " + subjectName + "<br>serialNr: " + sn + "<br>Algorithm Suite Version: " + 1 + "<br><br>";
			} catch (Exception e) {
				result += "card: " + c + "<br>exception: " + (e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString()).replaceAll("\\n", "<br>") + "<br>";
				LOGGER.error("card: {}, exception: {}", c, e.getLocalizedMessage());
			}
			
		}
		return result;
	}	
	
	/**
	 * change the PIN of the card.
	 * 
	 * @param oldPIN
	 *            {@link String} with old PIN
	 * @param newPIN
	 *            {@link String} with new PIN
	 * @param cardName
	 *            {@link String} with card name
	 * @return result of the PIN change
	 */
	@PostMapping(path = "/changePIN")
	public boolean changePIN(
			@RequestParam(name = "oldPIN", required = true) String oldPIN,
			@RequestParam(name = "newPIN", required = true) String newPIN,
			@RequestParam(name = "cardName", required = false) String cardName) {
		RKSVReceiptProcessor processor = new RKSVReceiptProcessor();
		if (LOGGER.isDebugEnabled()) LOGGER.debug("changePIN(***,***,{})", cardName);
		else LOGGER.info("changePIN(***,***,{})", cardName);
		return processor.changePIN(oldPIN, newPIN, cardName);
	}	
	
	/**
	 *
	 * @param receiptType
	 *            {@link String} with receiptType as a String
	 * @param cashRegisterId
	 *            {@link String} with cash register ID
	 * @param receiptNumber
	 *            {@link String} with receipt number
	 * @param turnoverCounter
	 *            {@link String} with turnover counter
	 * @param salesNormalTax
	 *            {@link String} with sales normal tax
	 * @param salesReducedTax_1
	 *            {@link String} with sales reduced tax 1
	 * @param salesReducedTax_2
	 *            {@link String} with sales reduced tax 2
	 * @param salesNoTax
	 *            {@link String} with sales no tax
	 * @param salesSpecialTax
	 *            {@link String} with sales special tax
	 * @param previousSignedValue
	 *            {@link String} with previous signed value
	 * @param encryptionKey
	 *            {@link String} with encryption key
	 * @param receiptGenerationTime
	 *            {@link String} with creation time of receipt (seconds since epoch)
	 * @param smartcardName
	 *            {@link String} name of the card
	 * @param smartcardPIN
	 *            {@link String} PIN to the card
	 * @param machineCodeType
	 *            {@link String} with machine code type
	 *
	 * @return {@link RKSVProcessedData}
	 *
	 * @throws IOException
	 * @throws RKSVServerException
	 */
	@PostMapping(path = "/processReceipt")
	public RKSVProcessedData processReceipt(
			@RequestParam(name = "receiptType", required = true) String receiptType,
			@RequestParam(name = "cashRegisterId", required = true) String cashRegisterId,
			@RequestParam(name = "receiptNumber", required = true) String receiptNumber,
			@RequestParam(name = "turnoverCounter", required = true) String turnoverCounter,
			@RequestParam(name = "salesNormalTax", required = true) String salesNormalTax,
			@RequestParam(name = "salesReducedTax_1", required = true) String salesReducedTax_1,
			@RequestParam(name = "salesReducedTax_2", required = true) String salesReducedTax_2,
			@RequestParam(name = "salesNoTax", required = true) String salesNoTax,
			@RequestParam(name = "salesSpecialTax", required = true) String salesSpecialTax,
			@RequestParam(name = "previousSignedValue", required = true) String previousSignedValue,
			@RequestParam(name = "encryptionKey", required = true) String encryptionKey,
			@RequestParam(name = "receiptGenerationTime", required = true) String receiptGenerationTime,
			@RequestParam(name = "smartcardName", required = false) String smartcardName,
			@RequestParam(name = "PIN", required = true) String smartcardPIN,
			@RequestParam(name = "machineCodeType", required = true) String machineCodeType)
			throws IOException, RKSVServerException {
		LOGGER.info("processReceipt({}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})",
				receiptType, cashRegisterId, receiptNumber, turnoverCounter,
				salesNormalTax, salesReducedTax_1, salesReducedTax_2,
				salesNoTax, previousSignedValue, receiptGenerationTime, smartcardName, machineCodeType);

		final RKSVSalesPerTaxrate sales = new RKSVSalesPerTaxrate(Double
				.valueOf(salesNormalTax), Double.valueOf(salesReducedTax_1),
				Double.valueOf(salesReducedTax_2),
				Double.valueOf(salesSpecialTax), Double.valueOf(salesNoTax));

		final RKSVRawData rawReceiptData = new RKSVRawData();
		rawReceiptData.setCashRegisterId(cashRegisterId);
		rawReceiptData.setReceiptNumber(receiptNumber);
		rawReceiptData.setTurnoverCounter(Long.parseLong(turnoverCounter));

		rawReceiptData.setPayments(sales);
		rawReceiptData.setPreviousSignedValue(previousSignedValue);
		rawReceiptData.setEncryptionKey(encryptionKey);
		rawReceiptData.setReceiptGenerationTime(Instant.ofEpochSecond(Long.parseLong(receiptGenerationTime)));

		RKSVReceiptType parsedReceiptType = RKSVReceiptType.valueOf(receiptType);
		
		RKSVMachineCodeType parsedMachineCodeType = RKSVMachineCodeType.valueOf(machineCodeType);
		
		// processing the receipt
		final RKSVReceiptProcessor processor = new RKSVReceiptProcessor(); 
		final RKSVProcessedData result = processor.processReceipt(
				parsedReceiptType, rawReceiptData, smartcardName, smartcardPIN,
				parsedMachineCodeType); 
		// the processor answers null for invalid receipt data and for a signature the card refused
		if (result == null) {
			throw new RKSVServerException("Receipt " + receiptNumber + " of cash register " + cashRegisterId
					+ " could not be processed: invalid receipt data or no signature from smartcard " + smartcardName);
		}

		LOGGER.info("PosReceiptID: {}", result.getPosReceiptID());
		LOGGER.debug("MachineReadableCode: {}", result.getMachineReadableCode());
		LOGGER.debug("SignedDataForProtocol: {}", result.getSignedDataForProtocol());

		return result;
	}

	/**
	 * get the card certificate.
	 * 
	 * @param smartcardName
	 *            {@link String} with card name
	 * @return encoded {@link X509Certificate} from the card, or an empty array
	 *         when it cannot be encoded
	 * @throws RKSVServerException
	 */
	@PostMapping(path = "/getCertificate")
	public byte[] getCertificate(
			@RequestParam(name = "smartcardName", required = false) String smartcardName) throws RKSVServerException {
		LOGGER.info("getCertificate({})", smartcardName);
		final RKSVReceiptProcessor processor = new RKSVReceiptProcessor();
		X509Certificate certificate = processor.getCertificate(smartcardName);
		if (certificate == null) {
			throw new RKSVServerException(smartcardName + ": The signature certificate could not be read!");
		}
		try {
			return certificate.getEncoded();
		} catch (CertificateEncodingException e) {
			return new byte[0];
		}
	}

	/**
	 * answers a failed call with the exception in the headers that RKSVClient reads.
	 */
	@ExceptionHandler(value = { Exception.class })
	public ResponseEntity<Object> throwError(Exception exception) {
		LOGGER.error("rksv call failed", exception);
		HttpHeaders headers = new HttpHeaders();
		headers.add(RKSVWebserviceHeaders.HEADER_ORIGINAL_EXCEPTION_MESSAGE, exception.getMessage());
		headers.add(RKSVWebserviceHeaders.HEADER_ORIGINAL_EXCEPTION_TYPE, exception.getClass().getName());
		return new ResponseEntity<Object>(headers, HttpStatus.INTERNAL_SERVER_ERROR);
	}


}
