package net.pelnono.pos.tse.client.dieboldnixdorf.responses;

import com.google.gson.annotations.SerializedName;

import java.util.Base64;

/**
 * Represents the response from the TSE to a
 * {@link DieboldTSEStartTransactionRequest}
 * 
 *
 */
@SuppressWarnings ("unused")
public class DieboldTSEStartTransactionResponse extends DieboldTSETransactionResponse {

	@SerializedName (value = "TransactionNumber")
	private int transactionNumber;
	@SerializedName (value = "SerialNumber")
	private String serialNumber; // "Base64 encoded serial number of the TSE."

	public int getTransactionNumber () {
		return transactionNumber;
	}

	public String getSerialNumber () {
		return serialNumber;
	}

	public byte[] getSerialNumberBytes () {
		return Base64.getDecoder ().decode (serialNumber);
	}
}
