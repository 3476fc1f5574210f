/*
 * Common base for the response classes here, holding the command name, status, error code and
 * description, and the PingPong number that Gson reads from each reply. Subclasses add fields
 * specific to their command.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.responses;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;
import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEReceivedMessage;

public class DieboldTSEResponse extends DieboldTSEReceivedMessage {

	@SerializedName (value = "Command")
	private String command;
	@SerializedName (value = "Desc")
	private String errorDescription;
	@SerializedName (value = "Code")
	private int errorCode;
	@SerializedName (value = "PingPong")
	private int responseNumber;

	@SerializedName (value = "Status")
	private String status;

	public DieboldTSEConstants.TSEResponseStatus getStatus () {
		// Converts with Enum.valueOf on each call. The text must match a constant name exactly,
		// case included, or IllegalArgumentException is thrown, and a missing Status throws
		// NullPointerException.
		return DieboldTSEConstants.TSEResponseStatus.valueOf (status);
	}

	public String getErrorDescription () {
		return errorDescription;
	}

	/**
	 * 0 when the reply has no Code key.
	 */
	public int getErrorCode () {
		return errorCode;
	}

	public int getResponseNumber () {
		return responseNumber;
	}

	public String getCommandName () {
		return command;
	}
}
