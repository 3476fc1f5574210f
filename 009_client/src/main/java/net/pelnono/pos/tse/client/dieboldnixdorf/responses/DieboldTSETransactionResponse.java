package net.pelnono.pos.tse.client.dieboldnixdorf.responses;

import com.google.gson.annotations.SerializedName;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

/**
 * Represents the response from the TSE concerning a transaction that came from
 * a Diebold Nixdorf device
 *
 */
public class DieboldTSETransactionResponse extends DieboldTSEResponse {

	@SerializedName (value = "SignatureCounter")
	private int signatureCounter;
	@SerializedName (value = "Signature")
	private String signature; // Signature value in a String with Base64 encoding
	@SerializedName (value = "LogTime")
	private String logTime;

	public int getSignatureCounter () {
		return signatureCounter;
	}

	public String getSignature () {
		return this.signature;
	}

	public String getLogTime () {
		return logTime;
	}

	public long getLogTimeAsUnixTime () {
		return ZonedDateTime.parse (logTime, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toEpochSecond ();
	}

	public byte[] getSignatureBytes () {
		return Base64.getDecoder ().decode (this.signature);
	}
}
