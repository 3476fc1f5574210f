/*
 * Defines a checked exception whose constructors each hand their arguments unchanged to the
 * matching Exception constructor, so callers can attach a message, a cause, or both.
 */
package net.pelnono.pos.rksv.common.exceptions;

/**
 * An exception designated to the server automaton.
 *
 */
public class RKSVServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public RKSVServerException() {
		super();
	}

	public RKSVServerException(String message) {
		super(message);
	}

	public RKSVServerException(Throwable cause) {
		super(cause);
	}

	public RKSVServerException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Passing false for writableStackTrace skips filling in the stack trace, and false for
	 * enableSuppression makes addSuppressed ignore added exceptions.
	 */
	public RKSVServerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
