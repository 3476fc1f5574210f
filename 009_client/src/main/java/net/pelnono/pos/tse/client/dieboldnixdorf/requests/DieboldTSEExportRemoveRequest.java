/*
 * ExportRemove request: the constructor sets the byte count and the admin PIN bytes, and the
 * ExportRemove flag starts as true.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSEExportRemoveRequest extends DieboldTSERequest {

	@SerializedName("NumberOfBytes")
	int numberOfBytes;
	
	@SerializedName("Password")
	byte[] adminPIN;
	
	/**
	 * The initializer runs before the constructor body, so every new instance sends true unless
	 * code in this package changes the field.
	 */
	@SerializedName("ExportRemove")
	boolean doRemove = true;

	public DieboldTSEExportRemoveRequest(String adminPIN, int numberOfBytes) {
		super(DieboldTSEConstants.TSECommand.ExportRemove);
		
		this.numberOfBytes = numberOfBytes;
		this.adminPIN = adminPIN.getBytes();
	}
}
