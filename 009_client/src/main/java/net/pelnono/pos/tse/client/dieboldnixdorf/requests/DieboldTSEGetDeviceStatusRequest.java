/*
 * GetDeviceStatus request for a client ID, with an optional password sent as bytes.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSEGetDeviceStatusRequest extends DieboldTSERequest {

	@SerializedName("ClientID")
	protected String clientID;
	
	@SerializedName("Password")
	protected byte[] password;
	
	public DieboldTSEGetDeviceStatusRequest(String clientID, String password) {
		super(DieboldTSEConstants.TSECommand.GetDeviceStatus);
		
		this.clientID = clientID;
		
		// A null password leaves the field null instead of throwing, so the status can be
		// requested without a password.
		if (password != null) {
			this.password = password.getBytes();
		}
	}
}
