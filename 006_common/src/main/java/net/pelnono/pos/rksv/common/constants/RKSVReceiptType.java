/*
 * Pairs each receipt kind with its text label and finds the kind for a label by scanning all
 * constants.
 */
package net.pelnono.pos.rksv.common.constants;

public enum RKSVReceiptType {
	RKSV_StandardReceipt("Normal"), RKSV_StartReceipt("Start"), RKSV_CancellationReceipt("Storno"),
	RKSV_NullReceipt("Null"), RKSV_TrainingsReceipt("Training");

	String name;

	private RKSVReceiptType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static RKSVReceiptType fromName(String name) {
		for (RKSVReceiptType type : RKSVReceiptType.values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}
		// Unmatched or null labels give the standard receipt rather than an error.
		return RKSV_StandardReceipt;
	}

}
