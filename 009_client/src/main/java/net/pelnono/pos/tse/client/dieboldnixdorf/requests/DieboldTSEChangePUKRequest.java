/*
 * Request for the ChangePuk command carrying the old and new PUK as bytes under the keys OldPuk
 * and NewPuk.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSEChangePUKRequest extends DieboldTSERequest {

	@SerializedName("OldPuk")
	private byte[] oldPUK;
	
	@SerializedName("NewPuk")
	private byte[] newPUK;

	public DieboldTSEChangePUKRequest(String oldPUK, String newPUK) {
		super(DieboldTSEConstants.TSECommand.ChangePuk);
		
		// getBytes uses the platform default charset, and a null argument throws
		// NullPointerException.
		this.oldPUK = oldPUK.getBytes();
		this.newPUK = newPUK.getBytes();
	}
}
