package net.pelnono.pos.tse.client;

/**
 * The Class TSEMasterdata contains all relevant data of a TSE/SMAERS.
 */
public class TSEMasterdata {

	/** The signature algorithm. */
	private String signatureAlgorithm;

	/** The time format. */
	private String timeFormat;

	/** The public key, base64 encoded. */
	private String publicKeyBase64;

	/** The certificate, base64 encoded. */
	private String certificateBase64;
	
	/** The TSE/SMAERS serial number. */
	private String serialNumber;

	/** The process data encoding. */
	private String processDataEncoding;

	/**
	 * Gets the signature algorithm.
	 *
	 * @return the signatureAlgorithm
	 */
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	/**
	 * Sets the signature algorithm.
	 *
	 * @param signatureAlgorithm the signatureAlgorithm
	 */
	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	/**
	 * Gets the time format.
	 *
	 * @return the timeFormat
	 */
	public String getTimeFormat() {
		return timeFormat;
	}

	/**
	 * Sets the time format.
	 *
	 * @param timeFormat the timeFormat
	 */
	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}

	/**
	 * Gets the public key base64.
	 *
	 * @return the public key base64
	 */
	public String getPublicKeyBase64() {
		return publicKeyBase64;
	}

	/**
	 * Sets the public key base64.
	 *
	 * @param publicKeyBase64 the public key base64
	 */
	public void setPublicKeyBase64(String publicKeyBase64) {
		this.publicKeyBase64 = publicKeyBase64;
	}

	/**
	 * Gets the certificate base64.
	 *
	 * @return certificate base64
	 */
	public String getCertificateBase64() {
		return certificateBase64;
	}

	/**
	 * Sets the certificate base64.
	 *
	 * @param certificateBase64 the certificate base64
	 */
	public void setCertificateBase64(String certificateBase64) {
		this.certificateBase64 = certificateBase64;
	}

	/**
	 * Gets the serial number of the TSE/SMAERS.
	 *
	 * @return the serial number of the TSE/SMAERS
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Sets the serial number of the TSE/SMAERS.
	 *
	 * @param serialNumber serial number of the TSE/SMAERS
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * Gets the process data encoding.
	 *
	 * @return process data encoding
	 */
	public String getProcessDataEncoding() {
		return processDataEncoding;
	}

	/**
	 * Sets the process data encoding.
	 *
	 * @param processDataEncoding the process data encoding
	 */
	public void setProcessDataEncoding(String processDataEncoding) {
		this.processDataEncoding = processDataEncoding;
	}
}
