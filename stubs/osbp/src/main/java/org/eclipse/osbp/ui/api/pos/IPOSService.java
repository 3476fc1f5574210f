/*
 * Stand-in for the OSBP host's POS service interface (the host is served by no registry).
 * Only the receipt type that this project's payment terminal code uses.
 */
package org.eclipse.osbp.ui.api.pos;

public interface IPOSService {

	/** Whom a payment terminal receipt is addressed to. */
	enum ReceiptType {
		CUSTOMER, SELLER, END_OF_DAY
	}
}
