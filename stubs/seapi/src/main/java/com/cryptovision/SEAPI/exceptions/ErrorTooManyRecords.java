/*
 * Stand-in for the cryptovision SE-API (no registry serves it): an error the secure element reports.
 */
package com.cryptovision.SEAPI.exceptions;

public class ErrorTooManyRecords extends SEException {

	private static final long serialVersionUID = 1L;

	public ErrorTooManyRecords(String message) {
		super(message);
	}
}
