package net.pelnono.pos.rksv.common.exceptions;

/**
 * Signals exceptions created on the client side of the server.
 *
 */
public class RKSVClientException extends Exception {

	/**
	 * For serialization
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The exception class name of exception the client received for non-client
	 * exceptions
	 */
	public String originalExceptionType;

	public RKSVClientException(String message, String originalExceptionType) {
		super(message);
		this.originalExceptionType = originalExceptionType;
	}

}
