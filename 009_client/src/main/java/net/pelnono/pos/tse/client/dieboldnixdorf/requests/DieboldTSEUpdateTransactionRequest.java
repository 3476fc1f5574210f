/*
 * Builds the UpdateTransaction request. The superclass receives the command, client ID, process
 * type, process data and password, and this class adds the transaction number and the unsigned
 * flag for serialization.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

@SuppressWarnings ("unused")
public class DieboldTSEUpdateTransactionRequest extends DieboldTSETransactionRequest {

	@SerializedName (value = "TransactionNumber")
	protected long transactionNumber;
	@SerializedName (value = "Unsigned")
	protected boolean unsigned;

	public DieboldTSEUpdateTransactionRequest (String clientID, long transactionNumber, String processType,
			byte[] processData, String password, boolean unsigned) {
		super (DieboldTSEConstants.TSECommand.UpdateTransaction, clientID, processType, processData, password);
		this.transactionNumber = transactionNumber;
		this.unsigned = unsigned;
	}
}
