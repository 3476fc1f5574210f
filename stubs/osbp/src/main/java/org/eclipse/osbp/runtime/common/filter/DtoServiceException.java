/*
 * Stand-in for the OSBP host's DTO service exception (the host is served by no registry).
 */
package org.eclipse.osbp.runtime.common.filter;

public class DtoServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DtoServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
