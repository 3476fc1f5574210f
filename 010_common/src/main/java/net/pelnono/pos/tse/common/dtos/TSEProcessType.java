/*
 * Process types that TSEProcessTypeString turns into their label strings.
 */
package net.pelnono.pos.tse.common.dtos;

public enum TSEProcessType {
	TSE_PROCESS_SALES_RECEIPT, 
	TSE_PROCESS_ORDER, 
	TSE_PROCESS_OTHER
}
