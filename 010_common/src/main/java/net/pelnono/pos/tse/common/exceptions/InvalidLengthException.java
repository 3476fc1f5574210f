/*
 * Checked exception that carries only a message, without cause or exception type.
 */
package net.pelnono.pos.tse.common.exceptions;

public class InvalidLengthException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidLengthException(String errorMessage) {
		super(errorMessage);
	}
}
