/*
 * Links each machine code kind to a text label and looks up the kind from a label.
 */
package net.pelnono.pos.rksv.common.constants;

public enum RKSVMachineCodeType {
	QR("QR"), OCR("OCR"), Link("Link");

	String name;

	private RKSVMachineCodeType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static RKSVMachineCodeType fromName(String name) {
		for (RKSVMachineCodeType type : RKSVMachineCodeType.values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}
		// Unmatched or null labels fall back to QR.
		return QR;
	}
}
