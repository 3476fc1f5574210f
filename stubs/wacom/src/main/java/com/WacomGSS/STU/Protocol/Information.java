// Stand-in for the Wacom STU SDK (signature pad protocol type); written from its callers in 003_peripherals.
package com.WacomGSS.STU.Protocol;

/** Model name and firmware version the pad reports. */
public class Information {
	private final String modelName;
	private final byte firmwareMajorVersion;
	private final byte firmwareMinorVersion;

	public Information(String modelName, byte firmwareMajorVersion, byte firmwareMinorVersion) {
		this.modelName = modelName;
		this.firmwareMajorVersion = firmwareMajorVersion;
		this.firmwareMinorVersion = firmwareMinorVersion;
	}

	public String getModelName() {
		return modelName;
	}

	public byte getFirmwareMajorVersion() {
		return firmwareMajorVersion;
	}

	public byte getFirmwareMinorVersion() {
		return firmwareMinorVersion;
	}
}
