/*
 * Names three header keys for passing on an exception's original message, a description and its
 * original type.
 */
package net.pelnono.pos.rksv.common.constants;

public class RKSVWebserviceHeaders {
	public static final String HEADER_ORIGINAL_EXCEPTION_MESSAGE = "OriginalExceptionMessage";
	public static final String HEADER_EXCEPTION_DESCRIPTION = "ExceptionDescription";
	public static final String HEADER_ORIGINAL_EXCEPTION_TYPE = "OriginalExceptionType";

}
