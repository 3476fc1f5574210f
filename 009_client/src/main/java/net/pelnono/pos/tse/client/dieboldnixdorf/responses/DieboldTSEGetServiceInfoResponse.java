/*
 * Holds the four version numbers of the service info response; Gson fills them from the JSON
 * fields, and they are read through getters only.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.responses;

import com.google.gson.annotations.SerializedName;

public class DieboldTSEGetServiceInfoResponse extends DieboldTSEResponse {

	/**
	 * The JSON names are capitalized, and a missing field stays 0.
	 */
	@SerializedName (value = "MajorVersion")
	private int majorVersion;

	@SerializedName (value = "MinorVersion")
	private int minorVersion;

	@SerializedName (value = "Revision")
	private int revision;

	@SerializedName (value = "Build")
	private int build;

	public int getMajorVersion () {
		return majorVersion;
	}

	public int getMinorVersion () {
		return minorVersion;
	}

	public int getRevision () {
		return revision;
	}

	public int getBuild () {
		return build;
	}
}
