/*
 * Base type for export events, exposing the export identifier and the progress value that Gson
 * fills in from the received message.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.responses;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEEvent;

public class DieboldTSEExportEvent extends DieboldTSEEvent {

	@SerializedName (value = "ExportID")
	private int exportID;
	@SerializedName (value = "Progress")
	private int progress;

	/**
	 * Both getters return the deserialized values as they are, and a key missing from the message
	 * leaves 0.
	 */
	public int getExportID () {
		return exportID;
	}

	public int getProgress () {
		return progress;
	}
}
