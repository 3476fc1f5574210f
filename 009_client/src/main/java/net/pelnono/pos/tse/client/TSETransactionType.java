/*
 * Fixed transaction-type names; finishSalesReceipt writes the chosen name as the first field of
 * its processData, before the first '^' separator.
 */
package net.pelnono.pos.tse.client;

public enum TSETransactionType {
	TSE_TRANSACTION_RECEIPT("Beleg"), TSE_TRANSACTION_TRANSFER("AVTransfer"), TSE_TRANSACTION_ORDER(
			"AVBestellung"), TSE_TRANSACTION_TRAINING("AVTraining"), TSE_TRANSACTION_CANCELLATION(
					"AVBelegstorno"), TSE_TRANSACTION_ABORTION(
							"AVBelegabbruch"), TSE_TRANSACTION_REFERENCE(
									"AVSachbezug"), TSE_TRANSACTION_OTHER("AVSonstige"), TSE_TRANSACTION_INVOICE(
											"AVRechnung");

	private final String transactionName;

	TSETransactionType(String transactionName) {
		this.transactionName = transactionName;
	}

	/**
	 * The text is appended unchanged, so editing a constant's string changes the signed
	 * processData.
	 */
	public String getTransactionName() {
		return transactionName;
	}
}
