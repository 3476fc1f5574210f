package net.pelnono.pos.tse.common.exceptions;

/*
 * This class is used as a wrapper for all exceptions that are raised in the TSE.
 */
public class TSEClientException extends Exception {
	private static final long serialVersionUID = 1L;
	public String originalExceptionType; // in Java: fully qualified name of class

	public TSEClientException(String message, String originalExceptionType) {
		super(message);
		this.originalExceptionType = originalExceptionType;
	}
}
