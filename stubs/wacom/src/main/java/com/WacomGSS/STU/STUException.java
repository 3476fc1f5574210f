// Stand-in for the Wacom STU SDK; written from its callers in 003_peripherals.
package com.WacomGSS.STU;

public class STUException extends Exception {
	private static final long serialVersionUID = 1L;

	public STUException(String message) {
		super(message);
	}
}
