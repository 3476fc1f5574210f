/*
 * GetDeviceInfo request with no fields beyond the command name and request number set by the base
 * class.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSEGetDeviceInfoRequest extends DieboldTSERequest {
	
	public DieboldTSEGetDeviceInfoRequest() {
		super(DieboldTSEConstants.TSECommand.GetDeviceInfo);
	}
}
