package net.pelnono.pos.tse.common.constants;

// TSE WEBSERVICE HEADERS
// DO NOT CHANGE ANYTHING HERE
public class TSEWebserviceHeaders {
	// TSE HTTP Header names
	public static final String HEADER_ORIGINAL_EXCEPTION_MESSAGE = "OriginalExceptionMessage";
	public static final String HEADER_EXCEPTION_DESCRIPTION = "ExceptionDescription";
	public static final String HEADER_ORIGINAL_EXCEPTION_TYPE = "OriginalExceptionType";
}
