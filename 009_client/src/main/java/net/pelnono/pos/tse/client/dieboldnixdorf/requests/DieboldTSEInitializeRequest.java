/*
 * Initialize request with a description and the password as bytes; the description is stored as
 * given, even if null, while a null password throws NullPointerException.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSEInitializeRequest extends DieboldTSERequest {

	@SerializedName("Description")
	protected String description;
	
	@SerializedName("Password")
	protected byte[] password;
	
	public DieboldTSEInitializeRequest(String description, String password) {
		super(DieboldTSEConstants.TSECommand.Initialize);
		
		this.description = description;
		this.password = password.getBytes();
	}
}
