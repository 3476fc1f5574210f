/*
 * Shared base of the start and finish transaction requests, holding the client ID, the process
 * type under the key Typ, the process data under Data64 and the time PIN as bytes under Password.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSETransactionRequest extends DieboldTSERequest {
	
	@SerializedName("ClientID")
	protected String clientID;
	
	@SerializedName("Typ")
	protected String processType;
	
	@SerializedName("Data64")
	protected byte[] processData;
	
	@SerializedName("Password")
	protected byte[] timePIN;
	
	public DieboldTSETransactionRequest(DieboldTSEConstants.TSECommand command, String clientID, String processType, byte[] processData, String timePIN) {
		super(command);
		
		this.clientID = clientID;
		this.processType = processType;
		// The array is stored by reference, so later changes to the caller's array change what
		// gets serialized.
		this.processData = processData;
		// A null timePIN throws NullPointerException here.
		this.timePIN = timePIN.getBytes();
	}
}
