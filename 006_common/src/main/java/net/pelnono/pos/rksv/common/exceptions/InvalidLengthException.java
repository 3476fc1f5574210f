package net.pelnono.pos.rksv.common.exceptions;

public class InvalidLengthException extends Exception {

	/**
	 * A serial id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception parameterized with a given error message.
	 * 
	 * @param errorMessage
	 */
	public InvalidLengthException(String errorMessage) {
		super(errorMessage);
	}

}
