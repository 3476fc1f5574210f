/*
 * Checked exception for TSE response data that cannot be turned into a valid value;
 * LifeCycleState.from throws it without a message when a byte matches no ordinal.
 */
package net.pelnono.pos.tse.common.exceptions;

/**
 * Thrown, when there is something wrong with the response data from the TSE.
 * 
 */
public class ErrorTSEResponseDataInvalid extends Exception {
	private static final long serialVersionUID = 1L;

	public ErrorTSEResponseDataInvalid() {
		super();
	}

	public ErrorTSEResponseDataInvalid(String message) {
		super(message);
	}

	public ErrorTSEResponseDataInvalid(Throwable cause) {
		super(cause);
	}

	public ErrorTSEResponseDataInvalid(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Passes both flags to Exception, so with writableStackTrace false no stack trace is recorded.
	 */
	public ErrorTSEResponseDataInvalid(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
