/*
 * Mirrors the dtos enum of code formats, with QR as the default literal.
 */
package net.pelnono.pos.rksv.common.constants.entities;

import org.eclipse.osbp.runtime.common.annotations.EnumDefaultLiteral;

@EnumDefaultLiteral(literalName="QR")
public enum RKSVMachineCodeType {
	
	QR, OCR, Link

}
