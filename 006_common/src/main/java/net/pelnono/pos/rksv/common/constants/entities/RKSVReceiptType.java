/*
 * Lists the same seven receipt kinds as the dtos enum, in the same order.
 */
package net.pelnono.pos.rksv.common.constants.entities;

public enum RKSVReceiptType {
	
	RKSV_StandardReceipt,
	RKSV_StartReceipt,
	RKSV_CancellationReceipt,
	RKSV_NullReceipt,
	RKSV_MonthlyReceipt,
	RKSV_CollectiveReceipt,
	RKSV_TrainingsReceipt;

}
