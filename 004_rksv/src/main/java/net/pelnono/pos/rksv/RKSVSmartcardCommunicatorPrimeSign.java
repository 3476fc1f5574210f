/*
 * Signs data and reads the signing certificate on a PrimeSign card by building smartcard command
 * APDUs and sending them one at a time through a SmartcardCommunicator bound to a named card
 * reader. getInstance caches one instance per reader name. Each card operation first selects the
 * DF QES application and sends the next command only if the previous answer had status RESPONSE_OK
 * (0x9000). On failure it logs the last command and response and returns null or false. The public
 * card operations are synchronized, so the command sequences of one instance do not interleave.
 */
package net.pelnono.pos.rksv;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.pelnono.pos.rksv.smartcardiowrapper.CommandAPDU;
import net.pelnono.pos.rksv.smartcardiowrapper.ResponseAPDU;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the communication with a PrimeSign signature smartcard.
 */
public class RKSVSmartcardCommunicatorPrimeSign implements IRKSVSmartcardCommunicator {

	/** The default name of the smartcard reader */
	public static final String SMARTCARD_NAME = "OMNIKEY AG Smart Card Reader USB 0";
	
	/** The hashing algorithm */
	private static final String HASHING_ALGORITHM = "SHA-256";
	
	/** The signature algorithm used */
	private static final String SIGNATURE_ALGORITHM = "ES256";
	
	/** The VDA used for creating certificates */
	private static final String SERVICE_PROVIDER_PRIMESIGN = "AT3";
	
	/** The digester to create the hash values of the data to be signed */
	private static final MessageDigest messageDigest = createDigester();
	
	/** The slf4j LOGGER */
	protected static final Logger LOGGER = LoggerFactory.getLogger(RKSVSmartcardCommunicatorPrimeSign.class);
	
	/** The object that handles the communication to the smartcard */
	SmartcardCommunicator communicator;
	
	/**
	 * One instance per requested reader name. Entries are added by getInstance and never removed,
	 * so each reader connection and its listener live as long as the class.
	 */
	private static Map<String, RKSVSmartcardCommunicatorPrimeSign> instances = new HashMap<String, RKSVSmartcardCommunicatorPrimeSign>();
	
	/**
	 * A null or empty name falls back to SMARTCARD_NAME. The SmartcardCommunicator constructor
	 * looks up the reader right away.
	 */
	private RKSVSmartcardCommunicatorPrimeSign(String cardName) {
		if (cardName == null || cardName.isEmpty()) {
			cardName = SMARTCARD_NAME;
		}
		communicator = new SmartcardCommunicator(cardName);
	}
	
	/**
	 * The first request for a name creates the instance, and later requests return that same
	 * object. A null name is a valid HashMap key and ends up on the default reader through the
	 * constructor.
	 */
	public static synchronized RKSVSmartcardCommunicatorPrimeSign getInstance(String cardName) {
		if (!instances.containsKey(cardName)) {
			instances.put(cardName, new RKSVSmartcardCommunicatorPrimeSign(cardName));
		}
		return instances.get(cardName);
	}

	/**
	 * @see IRKSVSmartcardCommunicator#getSignatureCertificate()
	 */
	@Override
	public synchronized X509Certificate getSignatureCertificate() {
		// Stays null unless all three commands succeed and the returned bytes parse as an X.509
		// certificate.
		X509Certificate result = null;
		
		// The three commands run in this fixed order: application, then certificate file, then
		// READ BINARY. Each is sent only after the previous one answered RESPONSE_OK.
		CommandAPDU command = selectDfQesApplicationCommand();
		ResponseAPDU response = communicator.sendCommand(command);
		if (response != null && response.getSW() == RKSVSmartcardConstants.RESPONSE_OK) {
			command = selectEfX509DataCommand();
			response = communicator.sendCommand(command);
			if (response != null && response.getSW() == RKSVSmartcardConstants.RESPONSE_OK) {
				command = readBinaryCommand();
				response = communicator.sendCommand(command);
				// READ BINARY asks for up to 10000 bytes. A certificate shorter than that comes
				// back with RESPONSE_LESS_BYTES_THAN_EXPECTED (0x6282), so that status is accepted
				// as success too.
				if (response != null && (response.getSW() == RKSVSmartcardConstants.RESPONSE_OK || 
						response.getSW() == RKSVSmartcardConstants.RESPONSE_LESS_BYTES_THAN_EXPECTED)) {
					byte[] certBytes = response.getData();
					try (ByteArrayInputStream certStream = new ByteArrayInputStream(certBytes)) {
						CertificateFactory factory = CertificateFactory.getInstance("X.509");
						result = (X509Certificate)factory.generateCertificate(certStream);
					}
					catch(Exception e) {
						// After a parse failure, result is still null, so the generic error below
						// is logged as well.
						LOGGER.error("Command {} sent to smartcard caused response {} that could not be converted to a certificate!", 
								ByteToHexConverter.bytesToHex(command.getBytes()), response);
					}
				}
			}
		}
		// command and response belong to whichever step ran last, so the log shows where the chain
		// stopped. A null response means there was no card channel or the transmit failed.
		if (result == null) {
			LOGGER.error("Command {} sent to smartcard caused error response {}!", ByteToHexConverter.bytesToHex(command.getBytes()), response);
		}
		return result;
	}

	/**
	 * @see IRKSVSmartcardCommunicator#getSignature(byte[], String)
	 */
	@Override
	public synchronized byte[] getSignature(byte[] dataToBeSigned, String pin) {
		byte[] result = null;
		
		// Only the 32-byte SHA-256 digest is sent to the card, never the raw data.
		byte[] hashValue = getHashValue(dataToBeSigned);
		
		CommandAPDU command = selectDfQesApplicationCommand();
		ResponseAPDU response = communicator.sendCommand(command);
		if (response != null && response.getSW() == RKSVSmartcardConstants.RESPONSE_OK) {
			// The signing command is sent only after the card answered RESPONSE_OK to the PIN.
			command = verifyPinCommand(pin);
			response = communicator.sendCommand(command);	        
			if (response != null && response.getSW() == RKSVSmartcardConstants.RESPONSE_OK) {
				command = computeSignatureCommand(hashValue);
				response = communicator.sendCommand(command);
				if (response != null && response.getSW() == RKSVSmartcardConstants.RESPONSE_OK) {
					// The returned data is the signature; computeSignatureCommand asks the card
					// for 64 bytes.
					result = response.getData();
				}
			}
		}
		if (result == null) {
			// only the command header is logged, so the PIN stays out of the log
			LOGGER.error("Command {} send to smartcard caused error response {}!", ByteToHexConverter.bytesToHex(Arrays.copyOf(command.getBytes(), 4)), response);
			// SW1 0x63 marks a wrong PIN. The remaining count is SW2 minus 192 (0xC0), so an SW2
			// of 0xC2 is logged as 2.
			if (response != null && response.getSW1() == RKSVSmartcardConstants.RESPONSE_WRONG_PIN) {
				LOGGER.error("Wrong PIN! Remaining trials: {}", response.getSW2() - 192);
			}
		}
		return result;
	}

	/**
	 * @see IRKSVSmartcardCommunicator#changePin(String, String)
	 */
	@Override
	public synchronized boolean changePin(String oldPin, String newPin) {
		boolean result = false;
		
		CommandAPDU command = selectDfQesApplicationCommand();
		ResponseAPDU response = communicator.sendCommand(command);
		if (response != null && response.getSW() == RKSVSmartcardConstants.RESPONSE_OK) {
			// Both encoded PINs travel in one 16-byte command body.
			command = changePinCommand(oldPin, newPin);
			response = communicator.sendCommand(command);
			if (response != null && response.getSW() == RKSVSmartcardConstants.RESPONSE_OK) {
				result = true;
			}
		}
		if (!result) {
			// only the command header is logged, so the PINs stay out of the log
			LOGGER.error("Command {} send to smartcard caused error response {}!", ByteToHexConverter.bytesToHex(Arrays.copyOf(command.getBytes(), 4)), response);
			if (response != null && response.getSW1() == RKSVSmartcardConstants.RESPONSE_WRONG_PIN) {
				LOGGER.error("Wrong PIN! Remaining trials: {}", response.getSW2() - 192);
			}
		}
		return result;
	}
	
	/**
	 * @see IRKSVSmartcardCommunicator#getVDA()
	 */
	@Override
	public String getVDA() {
		return SERVICE_PROVIDER_PRIMESIGN;
	}

	/**
	 * @see IRKSVSmartcardCommunicator#getSignatureAlgorithm()
	 */
	@Override
	public String getSignatureAlgorithm() {
		return SIGNATURE_ALGORITHM;
	}

	/**
	 * Calculates the hash value of the provided raw data using the specified hash algorithm.
	 * 
	 * @param rawData The raw data to be hashed.
	 * @return The hash value.
	 */
	private byte[] getHashValue(byte[] rawData) {
		// The digest object is static and shared by all instances. digest() resets it after each
		// call, so no state carries over between hashes. Access is serialized on the digest itself.
		synchronized (messageDigest) {
			return messageDigest.digest(rawData);
		}
    }

	/**
	 * Create a MessageDigest with the specified hash algorithm.
	 * 
	 * @return the MessageDigest.
	 */
	private static MessageDigest createDigester() {
		MessageDigest digester = null;

		try {
			digester = MessageDigest.getInstance(HASHING_ALGORITHM);
		}
	    catch (NoSuchAlgorithmException e) {
	    	LOGGER.error("Hash algorithm {} could not be found!", HASHING_ALGORITHM, e);
	    }
		
		return digester;
	}
	
	/**
	 * Returns a new CommandAPDU instance of the SELECT FILE command to select the 
	 * DF QES application.
	 * 
	 * @return the CommandAPDU for the selection.
	 */
	private CommandAPDU selectDfQesApplicationCommand() {
		// DF QES has the identifier 3F 04
		byte[] selectDfQesData = new byte[] {0x3F, 0x04};
		// Sends the two identifier bytes, taking 2 bytes from offset 0 of the array.
		return new CommandAPDU(0x00, 0xA4, 0x08, 0x0C, selectDfQesData, 0, 2);
	}
	
	/**
	 * Returns a new CommandAPDU instance of the SELECT FILE command to select 
	 * EF X.509 data.
	 * 
	 * The elementary file (EF X.509 data) contains the X.509 certificate. <br>
	 *
	 * @return the CommandAPDU for the selection.
	 */
	private CommandAPDU selectEfX509DataCommand() {
		// EF X509 Data has the FID C0 00
		byte[] selectEfX509Data = new byte[] {(byte) 0xC0, 0x00};
		// Same SELECT FILE header as the application selection, but with P1 0x02 and the two-byte
		// identifier C0 00.
		return new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, selectEfX509Data, 0, 2);
	}
	
	/**
	 * Returns a new CommandAPDU instance of the READ BINARY command to read the 
	 * stored certificate.
	 * 
	 * @return the CommandAPDU for reading the certificate.
	 */
	private CommandAPDU readBinaryCommand() {
		byte[] readBinaryData = new byte[] {0x00, 0x00};
		// The data length is 0, so nothing from the two-byte array goes into the command. The card
		// may answer with up to 10000 bytes.
		return new CommandAPDU(0x00, 0xB0, 0x00, 0x00, readBinaryData, 0, 0, 10000);
	}
	
	/**
	 * Returns a new CommandAPDU instance of the VERIFY command to enter and 
	 * verify the PIN. <br>
	 * 
	 * @param pin The PIN.
	 * @return The CommandAPDU to verify the PIN.
	 */
	private CommandAPDU verifyPinCommand(String pin) {
		byte[] verifyPinData = encodePin(pin);
		// All 8 bytes of the encoded PIN block are sent.
		return new CommandAPDU(0x00, 0x20, 0x00, 0x81, verifyPinData, 0, 8);
	}
	
	/**
	 * Returns a new CommandAPDU instance of the PERFORM SECURITY OPERATION command to sign 
	 * the data with the card. <br>
	 * 
	 * @param hashValue The hashed data. 
	 * @return The CommandAPDU for signing the data.
	 */
	private CommandAPDU computeSignatureCommand(byte[] hashValue) {
		byte[] computeSignatureData = hashValue;
		// The data length of 32 equals the SHA-256 digest length from getHashValue, and 64 bytes
		// are expected back.
		return new CommandAPDU(0x00, 0x2A, 0x9E, 0x9A, computeSignatureData, 0, 32, 64);
	}
	
	/**
	 * Returns a new CommandAPDU instance of the CHANGE REFERENCE DATA command to 
	 * change the PIN. <br>
	 * 
	 * @param oldPin The old PIN. 
	 * @param newPin The new PIN. 
	 * @return The CommandAPDU to change the PIN.
	 */
	private CommandAPDU changePinCommand(String oldPin, String newPin) {
		byte[] encodedOldPin = encodePin(oldPin);
		byte[] encodedNewPin = encodePin(newPin);
		// The old PIN block comes first, then the new one: 8 + 8 = 16 bytes, matching the length
		// passed below.
		byte[] changePinData = new byte[encodedOldPin.length + encodedNewPin.length];
		System.arraycopy(encodedOldPin, 0, changePinData, 0, encodedOldPin.length);
		System.arraycopy(encodedNewPin, 0, changePinData, encodedOldPin.length, encodedNewPin.length);
		return new CommandAPDU(0x00, 0x24, 0x00, 0x81, changePinData, 0, 16);
	}
	
	/**
	 * Encodes the PIN into 8 bytes: the first byte holds 0x20 plus the PIN length,
	 * the following bytes hold the digits as half bytes, padded with 0xF. <br>
	 * 
	 * @param plainPin The PIN to be encoded.
	 * @return The encoded PIN
	 */
	private byte[] encodePin(String plainPin) {
		// Example: "1234" gives 0x24 0x12 0x34 0xFF 0xFF 0xFF 0xFF 0xFF. The first byte is 0x20 +
		// 4, digits are packed two per byte, and unused half bytes are 0xF.
		int pinLength = plainPin.length();
		byte[] encodedPin = new byte[8];
		encodedPin[0] = (byte) (0x20 + pinLength);
		// i runs 0, 2, ..., 12. That is 7 steps filling bytes 1 to 7, so 14 digit positions are
		// encoded and characters after the 14th are not.
		for (int i = 0; i < 2 * (encodedPin.length - 1); i += 2) {
			int firstHalfByte, secondHalfByte;
			if (i < pinLength) {
				firstHalfByte = Character.digit(plainPin.charAt(i), 16);
			}
			else {
				firstHalfByte = 15;
			}
			if (i + 1 < pinLength) {
				secondHalfByte = Character.digit(plainPin.charAt(i+1), 16);
			}
			else {
				secondHalfByte = 15;
			}
			// The digit at position i fills the high half byte and the digit at i+1 the low one;
			// for example '3' and '4' give 0x34.
			encodedPin[i/2 + 1] = (byte) ((firstHalfByte << 4) + secondHalfByte);	 		  	
		}
		return encodedPin;
	}
	
	@Override
	public String getName() {
		// Reports the reader name the communicator was created with; after the constructor has
		// run, communicator is always set.
		return communicator != null
				? communicator.getCardReaderName()
				: null;
	}
	
}
