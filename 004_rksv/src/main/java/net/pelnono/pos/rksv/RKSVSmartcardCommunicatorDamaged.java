/*
 * Stands in for a smartcard that cannot be used: certificate and signature calls return null and
 * PIN changes return false, while the vendor identifier and the ES256 algorithm name are still
 * supplied so the processor can build the JWS header and payload. Its name "damaged" matches the
 * name the processor checks.
 */
package net.pelnono.pos.rksv;

import java.security.cert.X509Certificate;

/**
 * Dummy Implementation of the communication with a (damaged) smartcard.
 * 
 *
 */
public class RKSVSmartcardCommunicatorDamaged implements IRKSVSmartcardCommunicator {
	
	// identifier of the vendor for the data acquisition
	private static final String SERVICE_PROVIDER_PRIMESIGN = "AT3";

	private static final String SIGNATURE_ALGORITHM = "ES256";

	@Override
	public X509Certificate getSignatureCertificate() {
		return null;
	}

	@Override
	public byte[] getSignature(byte[] dataToBeSigned, String pin) {
		return null;
	}

	@Override
	public boolean changePin(String oldPin, String newPin) {
		return false;
	}

	@Override
	public String getVDA() {
		return SERVICE_PROVIDER_PRIMESIGN;
	}

	@Override
	public String getSignatureAlgorithm() {
		return SIGNATURE_ALGORITHM;
	}

	@Override
	public String getName() {
		return "damaged";
	}

}
