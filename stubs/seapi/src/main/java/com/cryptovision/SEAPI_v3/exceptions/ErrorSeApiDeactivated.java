/*
 * Stand-in for the cryptovision SE-API (no registry serves it): an error the secure element reports.
 */
package com.cryptovision.SEAPI_v3.exceptions;

public class ErrorSeApiDeactivated extends SEException {

	private static final long serialVersionUID = 1L;

	public ErrorSeApiDeactivated(String message) {
		super(message);
	}
}
