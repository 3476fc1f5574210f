/*
 * Lists five tax rate groups for splitting sales, with Normal as the default literal.
 */
package net.pelnono.pos.rksv.common.constants.entities;

import org.eclipse.osbp.runtime.common.annotations.EnumDefaultLiteral;

@EnumDefaultLiteral(literalName="Normal")
public enum RKSVTaxrates {
	
	Normal, Reduced_1, Reduced_2, Special, NoTax

}
