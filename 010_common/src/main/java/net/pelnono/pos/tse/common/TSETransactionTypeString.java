/*
 * Maps each of nine transaction types to its fixed label string; the two overloads, one per enum
 * (DTO and entities), hold identical tables, so a change to one label must be made in both.
 */
package net.pelnono.pos.tse.common;

import net.pelnono.pos.tse.common.dtos.TSETransactionType;

public class TSETransactionTypeString {
	public static String forType(TSETransactionType type) {
		switch (type) {
		// Plain receipts get the bare label; every other type carries the AV prefix.
		case TSE_TRANSACTION_RECEIPT: {
			return "Beleg";
		}
		case TSE_TRANSACTION_TRANSFER: {
			return "AVTransfer";
		}
		case TSE_TRANSACTION_ORDER: {
			return "AVBestellung";
		}
		case TSE_TRANSACTION_TRAINING: {
			return "AVTraining";
		}
		case TSE_TRANSACTION_CANCELLATION: {
			return "AVBelegstorno";
		}
		case TSE_TRANSACTION_ABORTION: {
			return "AVBelegabbruch";
		}
		case TSE_TRANSACTION_REFERENCE: {
			return "AVSachbezug";
		}
		case TSE_TRANSACTION_OTHER: {
			return "AVSonstige";
		}
		case TSE_TRANSACTION_INVOICE: {
			return "AVRechnung";
		}
		// Only reached for a constant with no case above, such as one added to the enum; null
		// fails at the switch with NullPointerException.
		default :
			throw new IllegalArgumentException("No translation defined for TSETransactionType value '" + type + "'!");
		}
	}
	/**
	 * Entities counterpart of the overload above, with the same table.
	 */
	public static String forType(net.pelnono.pos.tse.common.entities.TSETransactionType type) {
		switch (type) {
		case TSE_TRANSACTION_RECEIPT: {
			return "Beleg";
		}
		case TSE_TRANSACTION_TRANSFER: {
			return "AVTransfer";
		}
		case TSE_TRANSACTION_ORDER: {
			return "AVBestellung";
		}
		case TSE_TRANSACTION_TRAINING: {
			return "AVTraining";
		}
		case TSE_TRANSACTION_CANCELLATION: {
			return "AVBelegstorno";
		}
		case TSE_TRANSACTION_ABORTION: {
			return "AVBelegabbruch";
		}
		case TSE_TRANSACTION_REFERENCE: {
			return "AVSachbezug";
		}
		case TSE_TRANSACTION_OTHER: {
			return "AVSonstige";
		}
		case TSE_TRANSACTION_INVOICE: {
			return "AVRechnung";
		}
		default :
			throw new IllegalArgumentException("No translation defined for TSETransactionType value '" + type + "'!");
		}
	}
}
