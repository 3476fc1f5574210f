/*
 * Lists the three machine-readable code forms: QR, OCR and Link.
 */
package net.pelnono.pos.rksv.model.entities;

public enum MachineCodeType {
	QR, OCR, Link
}
