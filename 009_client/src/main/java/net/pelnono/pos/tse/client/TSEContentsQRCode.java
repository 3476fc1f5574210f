package net.pelnono.pos.tse.client;

import net.pelnono.pos.tse.common.dtos.TSETransactionType;

/**
 * The Class TSEContentsQRCode represents all data required for generating a QR code after a finished signature operation.
 */
public class TSEContentsQRCode {
	
	/** The client id. */
	private String clientId;
	
	/** The transaction number. */
	private long transactionNumber;
	
	/** The transaction type. */
	private TSETransactionType transactionType;
	
	/** The sales per tax rate. */
	private TSESalesPerTaxrate sales;
	
	/** The cash and noncash payments. */
	private TSEPayments payments;
	
	/** The signature counter. */
	private long signatureCounter;
	
	/** The signature. */
	private String signature;
	
	/** The start transaction unix time. */
	private long startTransactionUnixTime;
	
	/** The end transaction unix time. */
	private long endTransactionUnixTime;
	
	/** The signature algorithm. */
	private String signatureAlgorithm;
	
	/** The time format. */
	private String timeFormat;
	
	/** The public key. */
	private String publicKey;

	/**
	 * Gets the client id.
	 *
	 * @return the client id
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * Sets the client id.
	 *
	 * @param clientId the new client id
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Gets the transaction number.
	 *
	 * @return the transaction number
	 */
	public long getTransactionNumber() {
		return transactionNumber;
	}

	/**
	 * Sets the transaction number.
	 *
	 * @param transactionNumber the new transaction number
	 */
	public void setTransactionNumber(long transactionNumber) {
		this.transactionNumber = transactionNumber;
	}

	/**
	 * Gets the type of the transaction.
	 *
	 * @return the type of the transaction
	 */
	public TSETransactionType getTransactionType() {
		return transactionType;
	}

	/**
	 * Sets the type of the transaction.
	 *
	 * @param transactionType the new type of transaction
	 */
	public void setTransactionType(TSETransactionType transactionType) {
		this.transactionType = transactionType;
	}

	/**
	 * Gets the sales.
	 *
	 * @return the sales
	 */
	public TSESalesPerTaxrate getSales() {
		return sales;
	}

	/**
	 * Sets the sales per tax rate.
	 *
	 * @param sales the new sales per tax rates
	 */
	public void setSales(TSESalesPerTaxrate sales) {
		this.sales = sales;
	}

	/**
	 * Gets the payments.
	 *
	 * @return the payments
	 */
	public TSEPayments getPayments() {
		return payments;
	}

	/**
	 * Sets the cash and noncash payments.
	 *
	 * @param payments the new cash and noncash payments
	 */
	public void setPayments(TSEPayments payments) {
		this.payments = payments;
	}

	/**
	 * Gets the signature counter.
	 *
	 * @return the signature counter
	 */
	public long getSignatureCounter() {
		return signatureCounter;
	}

	/**
	 * Sets the signature counter.
	 *
	 * @param signatureCounter the new signature counter
	 */
	public void setSignatureCounter(long signatureCounter) {
		this.signatureCounter = signatureCounter;
	}

	/**
	 * Gets the signature.
	 *
	 * @return the signature
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * Sets the signature.
	 *
	 * @param signature the new signature
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * Gets the start transaction unix time.
	 *
	 * @return the start transaction unix time
	 */
	public long getStartTransactionUnixTime() {
		return startTransactionUnixTime;
	}

	/**
	 * Sets the start transaction unix time.
	 *
	 * @param startTransactionUnixTime the new start transaction unix time
	 */
	public void setStartTransactionUnixTime(long startTransactionUnixTime) {
		this.startTransactionUnixTime = startTransactionUnixTime;
	}

	/**
	 * Gets the end transaction unix time.
	 *
	 * @return the end transaction unix time
	 */
	public long getEndTransactionUnixTime() {
		return endTransactionUnixTime;
	}

	/**
	 * Sets the end transaction unix time.
	 *
	 * @param endTransactionUnixTime the new end transaction unix time
	 */
	public void setEndTransactionUnixTime(long endTransactionUnixTime) {
		this.endTransactionUnixTime = endTransactionUnixTime;
	}

	/**
	 * Gets the signature algorithm.
	 *
	 * @return the signature algorithm
	 */
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	/**
	 * Sets the signature algorithm.
	 *
	 * @param signatureAlgorithm the new signature algorithm
	 */
	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	/**
	 * Gets the time format.
	 *
	 * @return the time format
	 */
	public String getTimeFormat() {
		return timeFormat;
	}

	/**
	 * Sets the time format.
	 *
	 * @param timeFormat the new time format
	 */
	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}

	/**
	 * Gets the public key.
	 *
	 * @return the public key
	 */
	public String getPublicKey() {
		return publicKey;
	}

	/**
	 * Sets the public key.
	 *
	 * @param publicKey the new public key
	 */
	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
}
