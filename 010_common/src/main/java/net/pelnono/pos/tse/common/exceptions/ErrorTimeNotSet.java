package net.pelnono.pos.tse.common.exceptions;

/**
 * Is returned when the tse time is not set.
 * 
 */
public class ErrorTimeNotSet extends TSEClientException {
	private static final long serialVersionUID = 1L;

	public ErrorTimeNotSet(String exceptionDescription, String originalExceptionType) {
		super(exceptionDescription, originalExceptionType);
	}

}
