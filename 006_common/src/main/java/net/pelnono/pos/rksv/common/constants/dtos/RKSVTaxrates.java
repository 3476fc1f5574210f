package net.pelnono.pos.rksv.common.constants.dtos;

import org.eclipse.osbp.runtime.common.annotations.EnumDefaultLiteral;

/**
 * Steuersatzgruppen, nach denen die Umsätze eines Belegs aufgeteilt werden.
 */
@EnumDefaultLiteral(literalName="Normal")
public enum RKSVTaxrates {
	
	Normal, Reduced_1, Reduced_2, Special, NoTax

}
