/*
 * SetDefaultClientID request holding the client ID exactly as given, even if it is null or empty.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSESetDefaultClientIDRequest extends DieboldTSERequest {

	@SerializedName("ClientID")
	protected String clientID;
		
	public DieboldTSESetDefaultClientIDRequest(String clientID) {
		super(DieboldTSEConstants.TSECommand.SetDefaultClientID);
		
		this.clientID = clientID;
	}
}
