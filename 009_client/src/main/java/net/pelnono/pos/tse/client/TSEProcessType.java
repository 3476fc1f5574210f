/*
 * Holds fixed process-type strings; finishSalesReceipt passes the sales-receipt string as
 * processType when finishing its transaction.
 */
package net.pelnono.pos.tse.client;

public enum TSEProcessType {
	TSE_PROCESS_SALES_RECEIPT("Kassenbeleg-V1"),
	TSE_PROCESS_ORDER("Bestellung-V1"),
	TSE_PROCESS_OTHER("SonstigerVorgang");
	
	private final String processName;
	
	TSEProcessType(String processName) {
		this.processName = processName;
	}
	
	public String getName() {
		return processName;
	}
}
