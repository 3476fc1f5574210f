/*
 * Checked exception with just a message; callers must catch or declare it.
 */
package net.pelnono.pos.tse.common.exceptions;

public class InvalidPinStateException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidPinStateException(String errorMessage) {
		super(errorMessage);
	}
}
