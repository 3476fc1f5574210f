/*
 * Enumerates six result codes: Ok first, then five non-Ok conditions.
 */
package net.pelnono.pos.rksv.common.constants.dtos;

public enum RKSVReturnCode {

	Ok,
	SignatureUnitNotWorking,
	MonthlyNullReceiptRequired,
	CollectiveNullReceiptRequired,
	PreviousReceiptMissing,
	StartReceiptAlreadyExists

}
