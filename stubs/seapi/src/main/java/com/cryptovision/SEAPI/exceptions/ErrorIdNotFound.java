/*
 * Stand-in for the cryptovision SE-API (no registry serves it): an error the secure element reports.
 */
package com.cryptovision.SEAPI.exceptions;

public class ErrorIdNotFound extends SEException {

	private static final long serialVersionUID = 1L;

	public ErrorIdNotFound(String message) {
		super(message);
	}
}
