/*
 * Turns raw cash-register data into a signed RKSV receipt code. processReceipt validates the
 * input, hashes the previous signature (or the register ID) into a chaining value, advances the
 * turnover counter in cents and encrypts it with AES-CTR, then joins these fields into an
 * underscore-separated payload. It wraps that payload as a JWS compact string signed by the
 * smartcard and appends the signature in standard Base64 to form the QR content, which can be
 * recoded for OCR. Communicators are created lazily and cached by name, and one SHA-256 digest is
 * reused; processReceipt and changePIN are synchronized. When the card cannot be reached, the
 * previous receipt's serial number and a fixed signature text are used instead.
 */
package net.pelnono.pos.rksv;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.pelnono.pos.rksv.common.constants.RKSVConstants;
import net.pelnono.pos.rksv.common.constants.entities.RKSVMachineCodeType;
import net.pelnono.pos.rksv.common.constants.entities.RKSVReceiptType;
import net.pelnono.pos.rksv.common.constants.entities.RKSVTaxrates;
import net.pelnono.pos.rksv.common.data.RKSVEnhancedData;
import net.pelnono.pos.rksv.common.data.RKSVProcessedData;
import net.pelnono.pos.rksv.common.data.RKSVRawData;
import net.pelnono.pos.rksv.common.data.RKSVSalesPerTaxrate;
import net.pelnono.pos.rksv.common.exceptions.RKSVServerException;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.math3.util.Precision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Processor for receipt data to be embedded into the QR-code of an Austrian
 * (RKSV-compatible) receipt.
 *
 */
public class RKSVReceiptProcessor {

	/**
	 * Created on first use by getHashingComputer and reused for both the chaining value and the
	 * IV; MessageDigest.digest resets it after each call, so no input carries over between hashes.
	 * It stays null if SHA-256 is unavailable.
	 */
	private MessageDigest digest = null;

	/**
	 * Communicators keyed by their own getName(), filled only by getSmartcardCommunicator.
	 */
	private Map<String, IRKSVSmartcardCommunicator> smartcardCommunicators = new HashMap<String, IRKSVSmartcardCommunicator>();

	protected static final Logger LOGGER = LoggerFactory.getLogger(RKSVReceiptProcessor.class);

	/**
	 * 
	 * Returns a data set to be embedded for signing of the data into the QR-code
	 * to be put on an RKSV-compatible receipt.
	 * 
	 * @param receiptType
	 *            The type of the receipt to be generated
	 * @param inputData
	 *            The input data which was set by the cash register
	 * @param cardName
	 *            The name of the card reader used for signing of the data.
	 * @param PIN
	 *            PIN for accessing the data on the smartcard
	 * @param codeType
	 *            Type of the machine readable code to be returned from the signing
	 * @return Result of signing, or null on error
	 */
	public synchronized RKSVProcessedData processReceipt(RKSVReceiptType receiptType, RKSVRawData inputData,
			String cardName, String PIN, RKSVMachineCodeType codeType) throws RKSVServerException {
		// error case if result stays "null"
		RKSVProcessedData result = null;

		// verify content of the input data
		if (!validateReceiptData(receiptType, inputData)) {
			// Validation failures are logged inside validateReceiptData and reach the caller only
			// as a null result.
			return result;
		}

		// compute chaining part to the previous signature
		String chainingPart = computeChainingPart(receiptType, inputData);

		// update and encrypt turnover counter
		long oldTurnoverCounter = inputData.getTurnoverCounter();
		// Standard and cancellation receipts add the rounded sales, so an old counter of 5000 with
		// 10.50 at the normal rate and 2.25 at reduced 1 becomes 6275; start receipts reset it to
		// 0, and other types keep it.
		long newTurnoverCounter = updateTurnoverCounter(receiptType, inputData);
		// The new counter is the one encrypted, so the receipt shows the state after this sale.
		String encryptedTurnoverCounter = encryptTurnoverCounter(receiptType, inputData, newTurnoverCounter);
		if (encryptedTurnoverCounter == null) {
			return result;
		}
		// Cents added by this receipt, e.g. 6275 - 5000 = 1275; zero for null and training
		// receipts, and -5000 for a start receipt whose old counter was 5000.
		int turnoverSum = (int) (newTurnoverCounter - oldTurnoverCounter);

		// get serial numbers from the smartcard
		boolean smartcardAccessible = true;
		String serialNumber = "";
		try {
			// Reading the certificate serial also serves as the reachability test for the card; an
			// exception leaves the empty string, which selects the path below.
			serialNumber = getSerialNumber(cardName);
		} catch (RKSVServerException e) {
			// continue if failed to accept serial number
			serialNumber = "";
		}

		if (serialNumber.equals("")) {
			smartcardAccessible = false;
			// Without a card, the serial is taken from the previous JWS payload, so the receipt
			// names the same certificate as its predecessor; it stays empty if that payload cannot
			// be parsed.
			serialNumber = getPreviousSerialNumber(inputData.getPreviousSignedValue());
			LOGGER.error("smartcard {} not accessible!", cardName);

		}

		// Continue only if serial number was correctly determined
		if (!serialNumber.equals("")) {

			// set data for signing and certificate serial number
			RKSVEnhancedData enhancedData = new RKSVEnhancedData();
			// The generation time is rendered as Europe/Berlin local time, not as the instant's
			// UTC value.
			enhancedData.setReceiptGenerationTime(getDateTimeString(inputData));
			enhancedData.setEncryptedTurnoverCounter(encryptedTurnoverCounter);
			enhancedData.setChainingPartToPreviousSignature(chainingPart);
			enhancedData.setCertificateSerialNumber(serialNumber);
			enhancedData.setCashRegisterId(inputData.getCashRegisterId());
			enhancedData.setReceiptNumber(inputData.getReceiptNumber());
			enhancedData.setPayments(inputData.getPayments());
			// The vendor identifier becomes the "R1-" prefix of the payload and is asked from the
			// communicator for this card name even when the card itself is unreachable.
			String encryptionServiceProvider = getSmartcardCommunicator(cardName).getVDA();

			String stringToBeSigned = buildStringToBeSigned(enhancedData, encryptionServiceProvider);

			// When the card is unreachable, no PIN is used and fixed text fills the signature
			// part, so signedData is still non-empty and a receipt is produced.
			String signedData = computeSignedData(stringToBeSigned, cardName, PIN, smartcardAccessible);

			// continue if smartcard has successfully returned a valid signature
			if (signedData != null && !signedData.equals("")) {

				// QR content is the plain payload plus the signature, re-encoded from Base64url to
				// standard Base64.
				String machineReadableCode = computeMachineReadableCode(stringToBeSigned, signedData);

				// convert the QR-code either to an OCR code or submit it via Link to
				// the customer. The option Link is currently not implemented.
				if (codeType == RKSVMachineCodeType.OCR) {
					// The OCR form replaces the Base64 fields with Base32 and keeps the field
					// order.
					machineReadableCode = convertQRCodeToOCRCode(machineReadableCode);
				} else if (codeType == RKSVMachineCodeType.Link) {
					// For Link the plain QR string is returned as the code.
					LOGGER.error("The function to submit the machine readable code via a link is currently not implemented!");
				}

				// create result and return it
				result = new RKSVProcessedData(newTurnoverCounter, signedData, machineReadableCode, null,
						smartcardAccessible, turnoverSum, smartcardAccessible ? null : serialNumber);

			}

		}

		return result;

	}

	/**
	 * Returns the cached communicator or builds one: the literal name "damaged" gives the dummy
	 * implementation, any other name goes to RKSVSmartcardCommunicatorPrimeSign.getInstance. A new
	 * communicator is cached under its own getName(); a null result is not cached, so the next
	 * call tries again.
	 */
	private synchronized IRKSVSmartcardCommunicator getSmartcardCommunicator(String cardReaderName) {

		IRKSVSmartcardCommunicator communicator = smartcardCommunicators.getOrDefault(cardReaderName, null);

		if (communicator == null) {
			// hard coded for the case of a damaged card.

			if (cardReaderName != null && cardReaderName.equals("damaged")) {

				communicator = new RKSVSmartcardCommunicatorDamaged();

			} else {

				communicator = RKSVSmartcardCommunicatorPrimeSign.getInstance(cardReaderName);
			}

			if (communicator != null)
				smartcardCommunicators.put(communicator.getName(), communicator);
		}
		return communicator;
	}

	public List<String> getAvailableCardreaderNames() {
		return IRKSVSmartcardCommunicator.getAvailableCardreaderNames();

	}

	/**
	 * Lowercase hex of the certificate serial without leading zeros, e.g. serial 255 gives "ff". A
	 * missing certificate raises RKSVServerException instead of returning empty, and
	 * processReceipt catches it to detect an unreachable card.
	 */
	public String getSerialNumber(String cardName) throws RKSVServerException {
		String serialNumber = "";
		X509Certificate certificate = getCertificate(cardName);
		if (certificate != null) {
			serialNumber = certificate.getSerialNumber().toString(16);
		} else {
			throw new RKSVServerException(cardName + ": The signature certificate serial number "
					+ "could not be determined!" + "");
		}
		return serialNumber;
	}

	/**
	 * Returns the subject distinguished name of the signature certificate and handles a missing
	 * certificate the same way as getSerialNumber.
	 */
	public String getCertificatOwner(String cardName) throws RKSVServerException {
		String subjectName = "";
		X509Certificate certificate = getCertificate(cardName);
		if (certificate != null) {
			subjectName = certificate.getSubjectDN().getName();
		} else {
			throw new RKSVServerException(
					cardName + ": The signature certificate owner could not be determined!" + "");
		}

		return subjectName;

	}

	/**
	 * Each call asks the communicator again; the certificate is not cached here.
	 */
	public X509Certificate getCertificate(String cardName) throws RKSVServerException {
		IRKSVSmartcardCommunicator smartcardcommunicator = getSmartcardCommunicator(cardName);
		return smartcardcommunicator.getSignatureCertificate();
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, logging the reason; the result is
	 * true only when every rule that applies to the receipt type passes.
	 */
	private boolean validateReceiptData(RKSVReceiptType receiptType, RKSVRawData inputData) {

		if (inputData.getCashRegisterId() == null || inputData.getCashRegisterId().equals("")) {
			LOGGER.error("The cash register ID must not be empty! Input was {}.", inputData.getCashRegisterId());
			return false;
		}

		if (inputData.getReceiptNumber() == null || inputData.getReceiptNumber().equals("")) {
			LOGGER.error("The receipt number must not be empty! Input was {}.", inputData.getReceiptNumber());
			return false;
		}

		// check receipt generation time for limits
		if (inputData.getReceiptGenerationTime() == null) {
			LOGGER.error("The receipt generation time must not be empty!");
			return false;
		}
		// Duration.toHours truncates toward zero, so a time less than an hour in the future gives
		// 0 and passes; the upper limit is 90 * 24 = 2160 hours.
		long hoursSinceReceiptCreation = Duration.between(inputData.getReceiptGenerationTime(), Instant.now())
				.toHours();

		if (hoursSinceReceiptCreation < 0) {
			LOGGER.error("The receipt generation time {} must not be in the future!",
					inputData.getReceiptGenerationTime());
			return false;
		} else if (hoursSinceReceiptCreation > 90 * 24) {
			LOGGER.error("The receipt generation time {} must not be older than 90 days!",
					inputData.getReceiptGenerationTime());
			return false;
		}

		// the following fields are not used for cancellation and trainings receipts
		if (!(receiptType == RKSVReceiptType.RKSV_CancellationReceipt
				|| receiptType == RKSVReceiptType.RKSV_TrainingsReceipt)) {

			if (inputData.getEncryptionKey() == null) {
				LOGGER.error("The encryption key for encryption of the turnover value must not be empty!");
				return false;
			} else {

				try {
					// The key must decode from standard Base64 to exactly 32 bytes, a 256-bit AES
					// key; malformed Base64 arrives as IllegalArgumentException. Cancellation and
					// training receipts skip this because they encode a fixed marker instead of
					// the counter.
					byte[] encryptionKey = Base64.getDecoder().decode(inputData.getEncryptionKey());
					if (encryptionKey.length != 32) {
						LOGGER.error(
								"The encryption key for encryption of the turnover value must have length {}! Input was {}.",
								32, inputData.getEncryptionKey());
						return false;
					}
				} catch (IllegalArgumentException e) {
					LOGGER.error(
							"The encryption key {} could not be decoded. It must be submitted as a Base64 string.",
							inputData.getEncryptionKey());
					return false;
				}

			}
		}

		// the following fields are not used for start receipts
		if (receiptType != RKSVReceiptType.RKSV_StartReceipt) {
			// Every receipt except the start receipt chains to a previous JWS value, which must
			// split into exactly three dot-separated parts.
			String previousSignedValue = inputData.getPreviousSignedValue();
			if (previousSignedValue == null || previousSignedValue.equals("")) {
				LOGGER.error("The previous signature value must not be empty! Input was {}.", previousSignedValue);
				return false;
			}

			String[] previousSignatureParts = previousSignedValue.split("\\.");
			if (previousSignatureParts.length != 3) {
				LOGGER.error(
						"The previous signature value does not look like a signature! Input was {}. Expected format: [header].[payload].[signature]",
						previousSignedValue);
				return false;
			}

		}

		// The allowed counter range in cents is -100,000,000 to 10,000,000,000,000; both limits
		// fit in the 7 signed bytes used for encryption.
		if (inputData.getTurnoverCounter() > 10000000000000L
				|| inputData.getTurnoverCounter() < -100000000L) {
			LOGGER.error("The value {} of the turnover counter (in €-cent) is not in the expected range!",
					inputData.getTurnoverCounter());
			return false;
		}

		// A null receipt may carry no sales at any of the five rates, compared exactly against
		// 0.0.
		RKSVSalesPerTaxrate sales = inputData.getPayments();

		// check sums of payments for null-receipts
		if (receiptType == RKSVReceiptType.RKSV_NullReceipt
				&& (sales.getSales(RKSVTaxrates.Normal) != 0.0 || sales.getSales(RKSVTaxrates.NoTax) != 0.0
						|| sales.getSales(RKSVTaxrates.Reduced_1) != 0.0
						|| sales.getSales(RKSVTaxrates.Reduced_2) != 0.0
						|| sales.getSales(RKSVTaxrates.Special) != 0.0)) {

			LOGGER.error("For null-receipts the payments must be 0 for each taxrate!");
			return false;
		}

		// in this case, all checks have passed
		return true;
	}

	// compute the chaining part to the previous signature (or to the cash register
	// ID for start receipts)
	private String computeChainingPart(RKSVReceiptType receiptType, RKSVRawData inputData) {

		String chainingInput = "";
		// Start receipts chain to the register ID because there is no previous signature.
		if (receiptType != RKSVReceiptType.RKSV_StartReceipt) {
			chainingInput = inputData.getPreviousSignedValue();
		} else {
			chainingInput = inputData.getCashRegisterId();
		}

		MessageDigest hashComputer = getHashingComputer();
		byte[] fullHash = hashComputer.digest(chainingInput.getBytes(StandardCharsets.UTF_8));
		// Only the first 8 of the 32 hash bytes are kept; Base64 of 8 bytes is 12 characters
		// ending in one "=".
		byte[] extractFromHash = new byte[RKSVConstants.NUMBER_OF_BYTES_FOR_CHAINING];
		System.arraycopy(fullHash, 0, extractFromHash, 0, extractFromHash.length);
		return Base64.getEncoder().encodeToString(extractFromHash);
	}

	/**
	 * Lazily creates the shared SHA-256 digest; if the algorithm is missing it logs and returns
	 * null.
	 */
	private MessageDigest getHashingComputer() {
		// obtain MessageDigest for SHA-256
		if (digest == null) {
			try {
				digest = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException e) {
				LOGGER.error("Algorithm {} could not be found!", "SHA-256");
			}
		}
		return digest;
	}

	// update the turnover counter
	private long updateTurnoverCounter(RKSVReceiptType receiptType, RKSVRawData inputData) {
		long result = inputData.getTurnoverCounter();

		if (receiptType == (RKSVReceiptType.RKSV_StandardReceipt)
				|| receiptType == RKSVReceiptType.RKSV_CancellationReceipt) {
			RKSVSalesPerTaxrate sales = inputData.getPayments();
			// retrieve single sums
			double sumTaxTypeNormal = sales.getSales(RKSVTaxrates.Normal);
			double sumTaxTypeReduced1 = sales.getSales(RKSVTaxrates.Reduced_1);
			double sumTaxTypeReduced2 = sales.getSales(RKSVTaxrates.Reduced_2);
			double sumTaxTypeNull = sales.getSales(RKSVTaxrates.NoTax);
			double sumTaxTypeSpecial = sales.getSales(RKSVTaxrates.Special);

			// sum from each of the 5 taxrates will be rounded to the cent and
			// added to the total
			long tempSum = 0;
			// Each rate is first rounded half-up to cents, so 2.345 becomes 2.35.
			sumTaxTypeNormal = Precision.round(sumTaxTypeNormal, 2);
			sumTaxTypeReduced1 = Precision.round(sumTaxTypeReduced1, 2);
			sumTaxTypeReduced2 = Precision.round(sumTaxTypeReduced2, 2);
			sumTaxTypeNull = Precision.round(sumTaxTypeNull, 2);
			sumTaxTypeSpecial = Precision.round(sumTaxTypeSpecial, 2);
			// Scaling by 100 and rounding to a whole number turns 10.50 into 1050 and 2.25 into
			// 225, absorbing float error such as 28.999999 for 0.29; the compound += narrows each
			// rounded double to long.
			tempSum += Precision.round(sumTaxTypeNormal * 100.0, 0);
			tempSum += Precision.round(sumTaxTypeReduced1 * 100.0, 0);
			tempSum += Precision.round(sumTaxTypeReduced2 * 100.0, 0);
			tempSum += Precision.round(sumTaxTypeNull * 100.0, 0);
			tempSum += Precision.round(sumTaxTypeSpecial * 100.0, 0);
			result += tempSum;

		} else if (receiptType == RKSVReceiptType.RKSV_StartReceipt) {
			// A start receipt always restarts the counter at zero, whatever value was passed in.
			result = 0;
		} // for all other receipt types, the turnover counter remains unchanged

		return result;
	}

	// encrypt the current turnover counter

	private String encryptTurnoverCounter(RKSVReceiptType receiptType, RKSVRawData inputData, long turnoverCounter) {

		byte[] encryptedTurnoverBytes;
		// Cancellation and training receipts encode the ASCII markers "STO" and "TRA" instead of
		// the counter; Base64 of these 3 bytes is 4 characters.
		if (receiptType == RKSVReceiptType.RKSV_CancellationReceipt) {
			// to be submitted according to the requirements
			encryptedTurnoverBytes = "STO".getBytes(StandardCharsets.UTF_8);
		} else if (receiptType == RKSVReceiptType.RKSV_TrainingsReceipt) {
			// to be submitted according to the requirements
			encryptedTurnoverBytes = "TRA".getBytes(StandardCharsets.UTF_8);
		} else {

			// take turnover counter as two's complement number as required;
			byte[] turnOverCounterByteRep = get2ComplementRepForLong(turnoverCounter, RKSVConstants.TURNOVER_COUNTER_LENGTH_IN_BYTES);

			// pad up to 16 bytes with 0x00 for encryption in CTR mode. The additional zero
			// bytes must later be removed
			byte[] dataToEncrypt = new byte[16];
			// The 7 counter bytes go to the front of a 16-byte block and the rest stay zero; in
			// CTR mode each output byte depends only on its own input byte and the keystream, so
			// cutting to 7 bytes after encryption loses nothing.
			System.arraycopy(turnOverCounterByteRep, 0, dataToEncrypt, 0, turnOverCounterByteRep.length);

			// generate the initialization vector from the receipt data
			IvParameterSpec initialisationVector = getInitialisationVectorForTurnoverEncryption(inputData);

			// perform encrypt
			byte[] fullEncryptedTurnover;
			try {
				// CTR with no padding turns the 16-byte block into 16 bytes; the IV comes from the
				// register ID and receipt number, so a different pair gives a different keystream.
				Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, getEncryptionKey(inputData.getEncryptionKey()), initialisationVector);
				fullEncryptedTurnover = cipher.doFinal(dataToEncrypt);
			} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
					| InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
				LOGGER.error("Encryption of the turnover counter failed!", e);
				// Cipher failures are logged with the exception and reported to the caller as
				// null.
				return null;
			}

			// strip to original 7 bytes length
			encryptedTurnoverBytes = new byte[RKSVConstants.TURNOVER_COUNTER_LENGTH_IN_BYTES];
			// Base64 of these 7 bytes is 12 characters ending in "==".
			System.arraycopy(fullEncryptedTurnover, 0, encryptedTurnoverBytes, 0, encryptedTurnoverBytes.length);
		}

		// convert to Base64
		return Base64.getEncoder().encodeToString(encryptedTurnoverBytes);

	}

	// generate the encryption key from the Base64 string
	private SecretKey getEncryptionKey(String keyAsBase64) {
		// No length check here; validateReceiptData already required 32 bytes for the receipt
		// types that reach the cipher.
		byte[] keyBytes = Base64.getDecoder().decode(keyAsBase64);

		return new SecretKeySpec(keyBytes, "AES");
	}

	// generate the initialization vector for the turnover counter encryption
	private IvParameterSpec getInitialisationVectorForTurnoverEncryption(RKSVRawData inputData) {
		// Register ID and receipt number are joined with no separator, hashed with SHA-256, and
		// the first 16 bytes, one AES block, become the IV.
		String inputStringForInitialisation = inputData.getCashRegisterId() + inputData.getReceiptNumber();

		MessageDigest hashComputer = getHashingComputer();
		byte[] fullHash = hashComputer.digest(inputStringForInitialisation.getBytes(StandardCharsets.UTF_8));
		byte[] extractFromHash = new byte[RKSVConstants.NUMBER_OF_BYTES_FOR_INITIALISING_TURNOVER_ENCRYPTION];
		System.arraycopy(fullHash, 0, extractFromHash, 0, extractFromHash.length);
		return new IvParameterSpec(extractFromHash);
	}

	// reduce the number of bytes of long to the available number of bytes (for
	// encryption of the turnover counter, to 7 bytes)
	private static byte[] get2ComplementRepForLong(long value, int numberOfBytesFor2ComplementRepresentation) {
		// Keeps the low-order bytes of the big-endian long, so the sign survives while the value
		// fits: 1275 becomes 00 00 00 00 00 04 FB and -1 becomes seven FF bytes. Asking for more
		// than 8 bytes is rejected.
		if (numberOfBytesFor2ComplementRepresentation > 8) {
			throw new IllegalArgumentException();
		}
		ByteBuffer byteBuffer = ByteBuffer.allocate(8);
		byteBuffer.putLong(value);
		byte[] longRep = byteBuffer.array();
		byte[] byteRep = new byte[numberOfBytesFor2ComplementRepresentation];
		System.arraycopy(longRep, 8 - numberOfBytesFor2ComplementRepresentation, byteRep,
				0, numberOfBytesFor2ComplementRepresentation);

		return byteRep;

	}

	// convert the date of the receipt to the required format
	private String getDateTimeString(RKSVRawData inputData) {
		// ISO_LOCAL_DATE_TIME prints no zone or offset; the time is cut to whole seconds, so no
		// fractional seconds are printed.
		LocalDateTime datetime = LocalDateTime.ofInstant(
				inputData.getReceiptGenerationTime().truncatedTo(ChronoUnit.SECONDS), ZoneId.of("Europe/Berlin"));
		return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(datetime);
	}

	/**
	 * Puts an underscore before every field, giving 12 fields: "R1-" plus vendor ID, register ID,
	 * receipt number, time, the five sums (normal, reduced 1, reduced 2, no tax, special),
	 * encrypted counter, certificate serial and chaining value. Splitting on "_" therefore yields
	 * an empty first element and 13 in total, provided no field contains "_".
	 */
	private String buildStringToBeSigned(RKSVEnhancedData enhancedData, String encryptionServiceProvider) {

		StringBuilder stringToBeSigned = new StringBuilder("");
		appendToString(stringToBeSigned,
				new StringBuilder("R1-").append(encryptionServiceProvider).toString());
		appendToString(stringToBeSigned, enhancedData.getCashRegisterId());
		appendToString(stringToBeSigned, enhancedData.getReceiptNumber());
		appendToString(stringToBeSigned, enhancedData.getReceiptGenerationTime());
		appendToString(stringToBeSigned,
				formatDoubleForSigning(enhancedData.getPayments().getSales(RKSVTaxrates.Normal)));
		appendToString(stringToBeSigned,
				formatDoubleForSigning(enhancedData.getPayments().getSales(RKSVTaxrates.Reduced_1)));
		appendToString(stringToBeSigned,
				formatDoubleForSigning(enhancedData.getPayments().getSales(RKSVTaxrates.Reduced_2)));
		appendToString(stringToBeSigned,
				formatDoubleForSigning(enhancedData.getPayments().getSales(RKSVTaxrates.NoTax)));
		appendToString(stringToBeSigned,
				formatDoubleForSigning(enhancedData.getPayments().getSales(RKSVTaxrates.Special)));
		appendToString(stringToBeSigned, enhancedData.getEncryptedTurnoverCounter());
		appendToString(stringToBeSigned, enhancedData.getCertificateSerialNumber());
		appendToString(stringToBeSigned, enhancedData.getChainingPartToPreviousSignature());

		return stringToBeSigned.toString();
	}

	// helper function to append the elements of the payload
	private void appendToString(StringBuilder currentString, String appendix) {
		currentString.append("_");
		currentString.append(appendix);
	}

	private String formatDoubleForSigning(double input) {
		// German locale prints a comma and always two decimals, e.g. 10.5 becomes "10,50" and -3.2
		// becomes "-3,20".
		return String.format(Locale.GERMANY, "%.2f", input);
	}

	// send the payload to the smartcard for computation of the signature
	private String computeSignedData(String stringToBeSigned, String cardName, String PIN,
			boolean smartcardAccessible) {
		// Builds a JWS compact string: the header JSON holding the card's algorithm and the
		// payload are each Base64url-encoded without padding and joined by ".", and the signature
		// over exactly those ASCII bytes follows after another ".".
		String rawHeader = new StringBuilder("{\"alg\":\"")
				.append(getSmartcardCommunicator(cardName).getSignatureAlgorithm()).append("\"}").toString();
		String base64Header = Base64.getUrlEncoder().withoutPadding()
				.encodeToString(rawHeader.getBytes(StandardCharsets.UTF_8));
		String base64Payload = Base64.getUrlEncoder().withoutPadding()
				.encodeToString(stringToBeSigned.getBytes(StandardCharsets.UTF_8));

		String fullDataToBeSigned = base64Header + "." + base64Payload;
		byte[] signature;

		if (smartcardAccessible) {
			signature = getSmartcardCommunicator(cardName)
					.getSignature(fullDataToBeSigned.getBytes(StandardCharsets.UTF_8), PIN);
			// the card refused to sign (e.g. wrong PIN): no signed data
			if (signature == null) {
				return null;
			}
		} else {
			// For an unreachable card, fixed German text is encoded as the signature part and no
			// PIN is sent.
			signature = "Sicherheitseinrichtung ausgefallen".getBytes(StandardCharsets.UTF_8);
		}

		String base64Signature = Base64.getUrlEncoder().withoutPadding().encodeToString(signature);

		return fullDataToBeSigned + "." + base64Signature;

	}

	private String computeMachineReadableCode(String stringToBeSigned, String signedData) {
		// The third dot-separated part is the signature; it is decoded from Base64url and
		// re-encoded as padded standard Base64 before being appended as the last field.
		String[] headerPayloadSignature = signedData.split("\\.");
		String base64UrlSignature = headerPayloadSignature[2];
		String base64Signature = Base64.getEncoder().encodeToString(Base64.getUrlDecoder().decode(base64UrlSignature));

		return stringToBeSigned + "_" + base64Signature;

	}

	private String convertQRCodeToOCRCode(String code) {
		// Index 0 is the empty string before the leading underscore, so the encrypted counter,
		// chaining value and signature sit at indices 10, 12 and 13.
		String[] dataElements = code.split("_");

		// A count other than 14 is only logged; conversion still goes ahead.
		if (dataElements.length != 14) {
			LOGGER.error(
					"Conversion error from QR to OCR code! The QR code {} does not have the format _algorithmMarker_cashRegisterID_receiptNumber_time_taxNormal_taxReduced1_taxReduced2_taxNull_taxSpecial_turnoverCounter_serialNumber_previousSignature_signature",
					code);
		}

		// encrypted turnover counter, chaining part and signature are converted
		// from Base64 to Base32
		Base32 base32Encoder = new Base32();
		// Each chosen field is decoded and re-encoded as Base32, e.g. the 8-byte chaining value
		// becomes 16 characters including three "=" pads.
		int[] elementsToConvert = { 10, 12, 13 };

		for (int index : elementsToConvert) {
			dataElements[index] = base32Encoder
					.encodeAsString(Base64.getDecoder().decode(dataElements[index]));
		}

		return String.join("_", dataElements);
	}

	// to support the receipt creation in the offline cases of having a damaged
	// smartcard. An empty String may be returned, if the previous serial number
	// cannot be retrieved
	private String getPreviousSerialNumber(String previousSignedData) {

		// A missing value or one with no "." cannot be a JWS string, so empty is returned and
		// processReceipt produces no receipt.
		if (previousSignedData == null || !previousSignedData.contains(".")) {
			return "";
		}

		String[] previousSignedDataParts = previousSignedData.split("\\.");
		// The middle part is the payload, decoded from Base64url back into the
		// underscore-separated string that buildStringToBeSigned produced.
		String previousPayloadBase64Url = previousSignedDataParts[1];
		String previousPayload = new String(Base64.getUrlDecoder().decode(previousPayloadBase64Url),
				StandardCharsets.UTF_8);

		String[] dataElements = previousPayload.split("_");
		// 13 elements are expected, the empty leading element plus the 12 payload fields, and
		// index 11 holds the certificate serial.
		if (dataElements.length != 13) {
			LOGGER.error(
					"Reconstruction of the previous serial number failed. Expected format of the signature payload: _algorithmMarker_cashRegisterID_receiptNumber_time_taxNormal_taxReduced1_taxReduced2_taxNull_taxSpecial_turnoverCounter_serialNumber_previousSignature"
							+ "but got {}.",
					previousPayload);
			return "";
		}

		// element 12 contains the serial number
		return dataElements[11];
	}

	/**
	 * Synchronized like processReceipt, so a PIN change cannot overlap a signing call on the same
	 * processor; returns false when no communicator could be obtained.
	 */
	public synchronized boolean changePIN(String oldPIN, String newPIN, String cardName) {

		boolean result = false;
		IRKSVSmartcardCommunicator communicator = getSmartcardCommunicator(cardName);
		if (communicator != null) {
			result = communicator.changePin(oldPIN, newPIN);
		}
		
		return result;
	}
}
