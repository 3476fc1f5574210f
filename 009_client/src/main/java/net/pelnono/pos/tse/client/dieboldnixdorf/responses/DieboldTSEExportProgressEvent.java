/*
 * Export event that carries exported data as a Base64 string and decodes it only when asked.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.responses;

import com.google.gson.annotations.SerializedName;

import java.util.Base64;

public class DieboldTSEExportProgressEvent extends DieboldTSEExportEvent {

	@SerializedName (value = "Data64")
	private String dataAsBase64;

	public byte[] getData () {
		// Decodes afresh on each call with the basic decoder. Null data throws
		// NullPointerException, and line breaks or other non-Base64 characters throw
		// IllegalArgumentException.
		return Base64.getDecoder ().decode (dataAsBase64);
	}
}
