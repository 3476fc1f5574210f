/*
 * Defines what the receipt processor needs from a signing smartcard: reading its certificate,
 * signing bytes with a PIN, changing the PIN, and reporting a vendor identifier, a JWS algorithm
 * name and a name that the processor uses as a cache key. Failures come back as null, empty or
 * false values rather than as exceptions, so callers have to check every result. The static method
 * forwards reader enumeration to SmartcardCommunicator.
 */
package net.pelnono.pos.rksv;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Interface class for communicating with a smartcard. Used by the receipt
 * encoding library.
 * 
 * The function return values are used to detect successful return. Null or
 * empty return values indicate errors during function execution.
 * 
 *
 */
public interface IRKSVSmartcardCommunicator {

	/**
	 * Provides the signature certificate from the smartcard.
	 * 
	 * @return The certificate or null, if the certificate could not be accessed.
	 */
	public X509Certificate getSignatureCertificate();

	/**
	 * Uses the private key for the signature certificate stored on the
	 * smartcard. The computed signature is returned. A PIN to authenticate
	 * against the smartcard has to be provided.
	 * 
	 * @param dataToBeSigned
	 *            The data to be signed with the card key
	 * @param pin
	 *            PIN to authenticate against the card
	 * @return The computed signature or null, if the signature could not be
	 *         computed
	 */
	public byte[] getSignature(byte[] dataToBeSigned, String pin);

	/**
	 * Changes a PIN on the smartcard.
	 * 
	 * @param oldPin
	 *            The old PIN
	 * @param newPin
	 *            The new PIN
	 * @return true, if the PIN could be changed, false otherwise
	 */
	public boolean changePin(String oldPin, String newPin);

	/**
	 * 
	 * @return The identifier associated to the Vendor for the Data
	 *         Acquisition. The value is supplied by the signature card provider.
	 */
	public String getVDA();

	/**
	 * The signature algorithm as required for the JWS signature format. The
	 * value is supplied by the signature card provider.
	 * 
	 * @return The signature algorithm
	 */
	public String getSignatureAlgorithm();

	/**
	 * 
	 * @return The name of the smartcard communicator
	 */
	public String getName();

	/**
	 * 
	 * @return A list of available card readers in the system.
	 */
	public static List<String> getAvailableCardreaderNames() {
		// Static, so reader names can be listed before any communicator exists; the lookup itself
		// is handed entirely to SmartcardCommunicator.
		return SmartcardCommunicator.getAvailableCardreaderNames();
	}

}
