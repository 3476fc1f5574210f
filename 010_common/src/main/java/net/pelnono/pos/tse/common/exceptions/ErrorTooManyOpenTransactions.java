/*
 * Checked exception holding only a message, outside the TSEClientException hierarchy.
 */
package net.pelnono.pos.tse.common.exceptions;

public class ErrorTooManyOpenTransactions extends Exception {
	private static final long serialVersionUID = 1L;

	public ErrorTooManyOpenTransactions(String errorMessage) {
		super(errorMessage);
	}
}
