/*
 * RegisterClientID request naming the client to register, with the password sent as bytes.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSERegisterClientIDRequest extends DieboldTSERequest {

	@SerializedName("ClientID")
	protected String clientID;
	
	@SerializedName("Password")
	protected byte[] password;
	
	public DieboldTSERegisterClientIDRequest(String clientID, String password) {
		super(DieboldTSEConstants.TSECommand.RegisterClientID);
		
		this.clientID = clientID;
		// Unlike the status request, a null password is not allowed here: getBytes throws
		// NullPointerException.
		this.password = password.getBytes();
	}
}
