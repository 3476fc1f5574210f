/*
 * Response to a device data query, holding the item name, its value and a length exactly as
 * received.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.responses;

import com.google.gson.annotations.SerializedName;

import java.util.Base64;

public class DieboldTSEGetDeviceDataResponse extends DieboldTSEResponse {

	@SerializedName (value = "Name")
	private String name;
	@SerializedName (value = "Value")
	private String value; // might be a plain String or Base64
	@SerializedName (value = "Length")
	private int length;

	public String getName () {
		return this.name;
	}

	public String getValue () {
		return this.value;
	}

	public int getLength () {
		return this.length;
	}

	public byte[] getValueBytes () {
		// Works only when value is Base64. A plain-string value throws IllegalArgumentException
		// and a null one throws NullPointerException, so use getValue for plain text.
		return Base64.getDecoder ().decode (value);
	}

}
