/*
 * Declares three machine code kinds; their ordinals follow declaration order.
 */
package net.pelnono.pos.rksv.model.dtos;

public enum MachineCodeType {
	QR,
	OCR,
	Link;
	
}
