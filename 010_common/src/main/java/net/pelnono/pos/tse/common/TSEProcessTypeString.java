/*
 * Maps a process type to its fixed label string; the two overloads return identical labels for the
 * DTO and entities enums, so edit both together.
 */
package net.pelnono.pos.tse.common;

import net.pelnono.pos.tse.common.entities.TSEProcessType;

public class TSEProcessTypeString {
	public static String forType(TSEProcessType type) {
		switch (type) {
		case TSE_PROCESS_SALES_RECEIPT: {
			return "Kassenbeleg-V1";
		}
		case TSE_PROCESS_ORDER: {
			return "Bestellung-V1";
		}
		case TSE_PROCESS_OTHER: {
			return "SonstigerVorgang";
		}
		// Reached only for an enum constant without a case here; a null type throws
		// NullPointerException at the switch instead.
		default :
			throw new IllegalArgumentException("No translation defined for TSEProcessType value '" + type + "'!");
		}
	}
	public static String forType(net.pelnono.pos.tse.common.dtos.TSEProcessType type) {
		switch (type) {
		case TSE_PROCESS_SALES_RECEIPT: {
			return "Kassenbeleg-V1";
		}
		case TSE_PROCESS_ORDER: {
			return "Bestellung-V1";
		}
		case TSE_PROCESS_OTHER: {
			return "SonstigerVorgang";
		}
		default :
			throw new IllegalArgumentException("No translation defined for TSEProcessType value '" + type + "'!");
		}
	}
}
