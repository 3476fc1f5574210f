/*
 * Pairs a user-authentication outcome with the number of PIN retries left.
 */
package net.pelnono.pos.tse.common.resultclasses;

public class AuthenticateUserResult {
	public AuthenticationResult authenticationResult;
	public short remainingRetries;
}
