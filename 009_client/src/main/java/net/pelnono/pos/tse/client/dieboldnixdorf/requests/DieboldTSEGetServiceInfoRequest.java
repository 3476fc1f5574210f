/*
 * GetServiceInfo request carrying only the base-class command name and request number.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSEGetServiceInfoRequest extends DieboldTSERequest {

	public DieboldTSEGetServiceInfoRequest() {
		super(DieboldTSEConstants.TSECommand.GetServiceInfo);
	}
}
