/*
 * Stand-in for the OSBP host's receipt line bean (the host is served by no registry):
 * one line of a receipt that the payment terminal hands to the till for printing.
 */
package org.eclipse.osbp.ui.api.pos;

public class PaymentTerminalReceiptLine {

	private boolean centered;
	private boolean doubleHeight;
	private boolean doubleWidth;
	private int numberOfIndentations;
	private IPOSService.ReceiptType receiptType;
	private String text;

	public boolean isCentered() {
		return centered;
	}

	public void setCentered(boolean centered) {
		this.centered = centered;
	}

	public boolean isDoubleHeight() {
		return doubleHeight;
	}

	public void setDoubleHeight(boolean doubleHeight) {
		this.doubleHeight = doubleHeight;
	}

	public boolean isDoubleWidth() {
		return doubleWidth;
	}

	public void setDoubleWidth(boolean doubleWidth) {
		this.doubleWidth = doubleWidth;
	}

	public int getNumberOfIndentations() {
		return numberOfIndentations;
	}

	public void setNumberOfIndentations(int numberOfIndentations) {
		this.numberOfIndentations = numberOfIndentations;
	}

	public IPOSService.ReceiptType getReceiptType() {
		return receiptType;
	}

	public void setReceiptType(IPOSService.ReceiptType receiptType) {
		this.receiptType = receiptType;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
