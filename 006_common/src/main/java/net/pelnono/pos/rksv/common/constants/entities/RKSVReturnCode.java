/*
 * Holds the same six result codes as the dtos enum, Ok first.
 */
package net.pelnono.pos.rksv.common.constants.entities;

public enum RKSVReturnCode {

	Ok,
	SignatureUnitNotWorking,
	MonthlyNullReceiptRequired,
	CollectiveNullReceiptRequired,
	PreviousReceiptMissing,
	StartReceiptAlreadyExists

}
