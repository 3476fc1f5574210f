/*
 * GetDeviceData request naming one device parameter under the key Name.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSEGetDeviceDataRequest extends DieboldTSERequest {

	@SerializedName("Name")
	protected String parameterName;
	
	/**
	 * The field initializer presets Format to Base64 for every instance.
	 */
	@SerializedName("Format")
	protected String format = "Base64";
	
	public DieboldTSEGetDeviceDataRequest(String parameterName) {
		super(DieboldTSEConstants.TSECommand.GetDeviceData);
		
		this.parameterName = parameterName;
	}

}
