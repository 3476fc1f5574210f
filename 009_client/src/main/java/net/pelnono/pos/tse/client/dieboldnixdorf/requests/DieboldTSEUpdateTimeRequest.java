/*
 * Builds the UpdateTime command request, carrying the time admin PIN as bytes under the JSON key
 * Password so it is sent with the command.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

/**
 * Embodies a Diebold Update Time Request
 */

public class DieboldTSEUpdateTimeRequest extends DieboldTSERequest {
	
	@SerializedName(value="Password")
	protected byte[] timeAdminPIN;

	public DieboldTSEUpdateTimeRequest (String timeAdminPIN) {
		super (DieboldTSEConstants.TSECommand.UpdateTime);
		// getBytes uses the platform default charset, so the bytes sent depend on the JVM's
		// settings. A null PIN throws NullPointerException here.
		this.timeAdminPIN = timeAdminPIN.getBytes();
	}
}
