/*
 * Carries the result of processing one receipt: the new turnover counter, signed protocol data,
 * machine-readable code, required receipt type, turnover sum, smartcard availability and serial
 * number, all fixed by the constructor. Only firstUnsignedReceipt and posReceiptID have setters,
 * and both are filled in after construction. Every field except serialNumber is package-private,
 * so code in the same package can read or overwrite it without going through the accessors.
 */
package net.pelnono.pos.rksv.common.data;

import net.pelnono.pos.rksv.common.constants.entities.RKSVReceiptType;

public class RKSVProcessedData {

	/**
	 * Held as a long while turnoverSum is an int, so the two have different ranges; the
	 * constructor stores each value as given, with no conversion between them.
	 */
	long newTurnoverCounter;
	String signedDataForProtocol;
	String machineReadableCode;
	RKSVReceiptType requiredReceipt;
	/**
	 * The constructor sets neither this field nor posReceiptID, so both stay null until their
	 * setters are called.
	 */
	String firstUnsignedReceipt;
	String posReceiptID;
	int turnoverSum;
	boolean smartcardAccessible;
	private String serialNumber;

	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	public RKSVProcessedData(long newTurnoverCounter, String signedDataForProtocol, String machineReadableCode,
			RKSVReceiptType requiredReceipt, boolean smartcardAccessible, int turnoverSum, String serialNumber) {
		super();
		this.signedDataForProtocol = signedDataForProtocol;
		this.machineReadableCode = machineReadableCode;
		this.newTurnoverCounter = newTurnoverCounter;
		this.requiredReceipt = requiredReceipt;
		this.turnoverSum = turnoverSum;
		this.smartcardAccessible = smartcardAccessible;
		this.serialNumber = serialNumber;
	}

	/**
	 * @return the newTurnoverCounter
	 */
	public long getNewTurnoverCounter() {
		return newTurnoverCounter;
	}

	/**
	 * @return the signedDataForProtocol
	 */
	public String getSignedDataForProtocol() {
		return signedDataForProtocol;
	}

	/**
	 * @return the machineReadableCode
	 */
	public String getMachineReadableCode() {
		return machineReadableCode;
	}

	/**
	 * @return the requiredReceipt
	 */
	public RKSVReceiptType getRequiredReceipt() {
		return requiredReceipt;
	}

	/**
	 * @return the turnoverSum
	 */
	public int getTurnoverSum() {
		return turnoverSum;
	}

	/**
	 * @return the firstUnsignedReceipt
	 */
	public String getFirstUnsignedReceipt() {
		return firstUnsignedReceipt;
	}

	/**
	 * @param firstUnsignedReceipt
	 *            the firstUnsignedReceipt to set
	 */
	public void setFirstUnsignedReceipt(String firstUnsignedReceipt) {
		this.firstUnsignedReceipt = firstUnsignedReceipt;
	}

	/**
	 * @return the posReceiptID
	 */
	public String getPosReceiptID() {
		return posReceiptID;
	}

	/**
	 * @param posReceiptID
	 *            the posReceiptID to set
	 */
	public void setPosReceiptID(String posReceiptID) {
		this.posReceiptID = posReceiptID;
	}

	/**
	 * @return the smartcardAccessible
	 */
	public boolean isSmartcardAccessible() {
		return smartcardAccessible;
	}

}
