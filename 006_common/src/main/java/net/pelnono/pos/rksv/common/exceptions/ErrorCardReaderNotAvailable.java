package net.pelnono.pos.rksv.common.exceptions;

/**
 * An Error signaling that the card reader is not available.
 * 
 */
public class ErrorCardReaderNotAvailable extends RKSVClientException {

	/**
	 * A serial id
	 */
	private static final long serialVersionUID = 1L;

	public ErrorCardReaderNotAvailable(String message, String originalExceptionType) {
		super(message, originalExceptionType);
	}

}
