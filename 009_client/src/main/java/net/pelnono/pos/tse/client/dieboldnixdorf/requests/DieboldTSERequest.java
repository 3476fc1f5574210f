/*
 * Base of every request: it stores the command's enum name and stamps each instance with the next
 * value of a class-wide counter, sent as PingPong so that a reply can be matched to its request by
 * number.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSERequest {

	/**
	 * Shared by every subclass and pre-incremented, so the first request gets 1; the increment is
	 * not synchronized, and after Integer.MAX_VALUE it wraps to negative values.
	 */
	static int requestNumberCounter = 0;
	
	@SerializedName("Command")
	protected String command;
	
	@SerializedName("PingPong")
	protected int requestNumber;
	
	public DieboldTSERequest(DieboldTSEConstants.TSECommand command) {
		this.command = command.toString();
		// Runs on every construction, so building a request that is never sent still uses up a
		// number.
		this.requestNumber = ++requestNumberCounter;
	}
	
	public int getRequestNumber() {
		return this.requestNumber;
	}
}
