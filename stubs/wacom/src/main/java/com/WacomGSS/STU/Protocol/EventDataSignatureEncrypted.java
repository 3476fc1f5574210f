// Stand-in for the Wacom STU SDK (signature pad protocol type); written from its callers in 003_peripherals.
package com.WacomGSS.STU.Protocol;

/** A key of the pad's own signature screen: 0 cancel, 1 OK, 2 clear. */
public class EventDataSignatureEncrypted {
	private final byte keyValue;

	public EventDataSignatureEncrypted(byte keyValue) {
		this.keyValue = keyValue;
	}

	public byte getKeyValue() {
		return keyValue;
	}
}
