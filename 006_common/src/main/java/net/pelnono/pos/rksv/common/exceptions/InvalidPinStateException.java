package net.pelnono.pos.rksv.common.exceptions;

public class InvalidPinStateException extends Exception {

	/**
	 * A serial id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception parameterized with a given error message.
	 * 
	 * @param errorMessage
	 */
	public InvalidPinStateException(String errorMessage) {
		super(errorMessage);
	}

}
