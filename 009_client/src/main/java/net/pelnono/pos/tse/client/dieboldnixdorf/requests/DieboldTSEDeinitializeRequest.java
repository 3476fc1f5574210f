/*
 * Deinitialize request holding the password as bytes under the key Password; a null password
 * throws NullPointerException in the constructor.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSEDeinitializeRequest extends DieboldTSERequest {

	@SerializedName("Password")
	protected byte[] password;
		
	public DieboldTSEDeinitializeRequest(String password) {
		super(DieboldTSEConstants.TSECommand.Deinitialize);
		
		this.password = password.getBytes();
	}

}
