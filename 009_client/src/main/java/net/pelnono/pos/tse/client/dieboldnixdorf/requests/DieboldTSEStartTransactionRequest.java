/*
 * StartTransaction request whose fields all come from DieboldTSETransactionRequest; unlike the
 * finish request it sends no transaction number.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSEStartTransactionRequest extends DieboldTSETransactionRequest {

	
	public DieboldTSEStartTransactionRequest(String clientID, String processType, byte[] processData, String timePIN) {
		super(DieboldTSEConstants.TSECommand.StartTransaction, clientID, processType, processData, timePIN);
	}
}
