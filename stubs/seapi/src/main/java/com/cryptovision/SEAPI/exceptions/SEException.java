/*
 * Stand-in for the cryptovision SE-API (no registry serves it): the base of every error the
 * secure element reports.
 */
package com.cryptovision.SEAPI.exceptions;

public class SEException extends Exception {

	private static final long serialVersionUID = 1L;

	public SEException() {
	}

	public SEException(String message) {
		super(message);
	}
}
