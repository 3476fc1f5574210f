package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSEFinishTransactionRequest extends DieboldTSETransactionRequest {

	/**
	 * Sent under TransactionNumber; start requests lack this field.
	 */
	@SerializedName("TransactionNumber")
	protected long transactionNumber;
	
	public DieboldTSEFinishTransactionRequest(String clientID, long transactionNumber, String processType, byte[] processData, String timePIN) {
		// The parent turns timePIN into bytes, so a null timePIN fails there before this number is
		// stored.
		super(DieboldTSEConstants.TSECommand.FinishTransaction, clientID, processType, processData, timePIN);
		
		this.transactionNumber = transactionNumber;
	}
}
