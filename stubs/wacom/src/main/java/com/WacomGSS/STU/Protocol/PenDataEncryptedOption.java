// Stand-in for the Wacom STU SDK (signature pad protocol type); written from its callers in 003_peripherals.
package com.WacomGSS.STU.Protocol;

/** An encrypted report with option data carries two consecutive samples. */
public class PenDataEncryptedOption {
	private final PenDataOption penDataOption1;
	private final PenDataOption penDataOption2;

	public PenDataEncryptedOption(PenDataOption penDataOption1, PenDataOption penDataOption2) {
		this.penDataOption1 = penDataOption1;
		this.penDataOption2 = penDataOption2;
	}

	public PenDataOption getPenDataOption1() {
		return penDataOption1;
	}

	public PenDataOption getPenDataOption2() {
		return penDataOption2;
	}
}
