/*
 * Carries the per-tax-rate sales object and six string values through plain setters and getters,
 * with no validation and no derived state. The generation time and the turnover counter are held
 * as strings here, unlike the Instant and long in RKSVRawData, so callers convert them before
 * setting. Every field starts null and stays null until its setter runs.
 */
package net.pelnono.pos.rksv.common.data;

/**
 * Diese Klasse enthält alle für eine Signatur benötigten Daten, die auf einem
 * Beleg gedruckt werden müssen inklusive der Rohdaten.
 */
public class RKSVEnhancedData {
	
	/**
	 * Holds a reference, not a copy: setPayments stores the caller's object, so later changes to
	 * that object show here.
	 */
	private RKSVSalesPerTaxrate payments;
	private String cashRegisterId;
	private String receiptNumber;
	private String receiptGenerationTime;
	/**
	 * String form of the counter, where RKSVRawData keeps the plain long value.
	 */
	private String encryptedTurnoverCounter;
	private String chainingPartToPreviousSignature;
	private String certificateSerialNumber;
	
	/**
	 * Returns a object for payment data, containing nets sales per taxrate group
	 */
	public RKSVSalesPerTaxrate getPayments() {
		return payments;
	}

	/**
	 * Returns the cash register id
	 */
	public String getCashRegisterId() {
		return cashRegisterId;
	}

	/**
	 * Like every setter here, it does no null or format check and stores the value as given.
	 */
	public void setPayments(RKSVSalesPerTaxrate payments) {
		this.payments = payments;
	}

	public void setCashRegisterId(String cashRegisterId) {
		this.cashRegisterId = cashRegisterId;
	}

	public void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	public void setReceiptGenerationTime(String receiptGenerationTime) {
		this.receiptGenerationTime = receiptGenerationTime;
	}

	public void setEncryptedTurnoverCounter(String encryptedTurnoverCounter) {
		this.encryptedTurnoverCounter = encryptedTurnoverCounter;
	}

	public void setChainingPartToPreviousSignature(String chainingPartToPreviousSignature) {
		this.chainingPartToPreviousSignature = chainingPartToPreviousSignature;
	}

	public void setCertificateSerialNumber(String certificateSerialNumber) {
		this.certificateSerialNumber = certificateSerialNumber;
	}
	
	public String getReceiptNumber() {
		return receiptNumber;
	}

	public String getReceiptGenerationTime() {
		return receiptGenerationTime;
	}

	public String getEncryptedTurnoverCounter() {
		return encryptedTurnoverCounter;
	}

	public String getChainingPartToPreviousSignature() {
		return chainingPartToPreviousSignature;
	}

	public String getCertificateSerialNumber() {
		return certificateSerialNumber;
	}

}
