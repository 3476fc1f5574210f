/*
 * Maps authentication outcomes from a response byte by declaration order.
 */
package net.pelnono.pos.tse.common.resultclasses;

import net.pelnono.pos.tse.common.exceptions.ErrorTSEResponseDataInvalid;

public enum AuthenticationResult {
	ok,
	failed,
	pinIsBlocked,
	unknownUserId,
	error;
	
	public static AuthenticationResult from (byte value) throws ErrorTSEResponseDataInvalid {
		for (AuthenticationResult v : AuthenticationResult.values()) {
			// Byte 0 gives ok, 4 gives error; any other value throws.
			if (v.ordinal() == value) {
				return v;
			}
	    }
		throw new ErrorTSEResponseDataInvalid();
	}
}
