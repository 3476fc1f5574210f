/*
 * Response carrying an ExportID, the same JSON key that DieboldTSEExportEvent messages carry.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.responses;

import com.google.gson.annotations.SerializedName;

public class DieboldTSEExportResponse extends DieboldTSEResponse {

	@SerializedName (value = "ExportID")
	private int exportID;

	public DieboldTSEExportResponse () {
		super ();
	}

	public int getExportID () {
		return exportID;
	}
}
