// Stand-in for the Wacom STU SDK (signature pad protocol type); written from its callers in 003_peripherals.
package com.WacomGSS.STU.Protocol;

/** An encrypted report carries two consecutive samples. */
public class PenDataEncrypted {
	private final PenData penData1;
	private final PenData penData2;

	public PenDataEncrypted(PenData penData1, PenData penData2) {
		this.penData1 = penData1;
		this.penData2 = penData2;
	}

	public PenData getPenData1() {
		return penData1;
	}

	public PenData getPenData2() {
		return penData2;
	}
}
