package net.pelnono.pos.tse.common.entities;

/**
 * This enumeration lists all relevant process types of the TSE.
 */
public enum TSEProcessType {

	TSE_PROCESS_SALES_RECEIPT,
	TSE_PROCESS_ORDER,
	TSE_PROCESS_OTHER;
}
