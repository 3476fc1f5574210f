package net.pelnono.pos.rksv.common.data;

import java.time.Instant;

/**
 * This class contains basically raw data, which is required to identify a
 * business transaction for signing.
 */
public class RKSVRawData {
	
	private RKSVSalesPerTaxrate payments;
	private String cashRegisterId;
	private String cashRegisterNumber;
	
	private String receiptNumber;
	private Instant receiptGenerationTime;
	private long turnoverCounter;
	private String encryptionKey;
	private String previousSignedValue;
	
	public RKSVRawData(
			RKSVSalesPerTaxrate payments,
			String cashRegisterId,
			String cashRegisterNumber,
			
			String receiptNumber,
			Instant receiptGenerationTime,
			long turnoverCounter,
			String encryptionKey,
			String previousSignedValue) {
		this.payments = payments;
		this.cashRegisterId = cashRegisterId;
		this.cashRegisterNumber = cashRegisterNumber;
		
		this.receiptNumber = receiptNumber;
		this.receiptGenerationTime = receiptGenerationTime;
		this.turnoverCounter = turnoverCounter;
		this.encryptionKey = encryptionKey;
		this.previousSignedValue = previousSignedValue;
	}

	/**
	 * Basic c'tor
	 */
	public RKSVRawData() {
	}

	/**
	 * Get payments
	 */
	public RKSVSalesPerTaxrate getPayments() {
		return payments;
	}

	/**
	 * Set payments
	 */
	public void setPayments(RKSVSalesPerTaxrate payments) {
		this.payments = payments;
	}

	/**
	 * Get cashRegisterId
	 */
	public String getCashRegisterId() {
		return cashRegisterId;
	}

	/**
	 * Set cashRegisterId
	 */
	public void setCashRegisterId(String cashRegisterId) {
		this.cashRegisterId = cashRegisterId;
	}

	/**
	 * Get cashRegisterNumber (Unique ID per store for one cash register)
	 */
	public String getCashRegisterNumber() {
		return cashRegisterNumber;
	}
	
	/**
	 * Set cashRegisterNumber (Unique ID per store for one cash register)
	 */
	public void setCashRegisterNumber(String cashRegisterNumber) {
		this.cashRegisterNumber = cashRegisterNumber;
	}

	/**
	 * Get receiptNumber
	 */
	public String getReceiptNumber() {
		return receiptNumber;
	}

	/**
	 * Set receiptNumber
	 */
	public void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	/**
	 * Get receiptGenerationTime
	 */
	public Instant getReceiptGenerationTime() {
		return receiptGenerationTime;
	}
	
	/**
	 * Set receiptGenerationTime
	 */
	public void setReceiptGenerationTime(Instant receiptGenerationTime) {
		this.receiptGenerationTime = receiptGenerationTime;
	}
	
	/**
	 * Get turnover counter
	 */
	public long getTurnoverCounter() {
		return turnoverCounter;
	}

	/**
	 * Set turnover counter
	 */
	public void setTurnoverCounter(long turnoverCounter) {
		this.turnoverCounter = turnoverCounter;
	}

	/**
	 * Get encryption key for AES-CTR-encrypting the turnoverCounter.
	 */
	public String getEncryptionKey() {
		return encryptionKey;
	}

	/**
	 * Set encryption key for AES-CTR-encrypting the turnoverCounter.
	 */
	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	/**
	 * Get previousSignedValue
	 */
	public String getPreviousSignedValue() {
		return previousSignedValue;
	}

	/**
	 * Set previousSignedValue
	 */
	public void setPreviousSignedValue(String previousSignedValue) {
		this.previousSignedValue = previousSignedValue;
	}

}
