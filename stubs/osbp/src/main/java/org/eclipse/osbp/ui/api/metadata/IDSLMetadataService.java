/*
 * Stand-in for the OSBP host's metadata service (the host is served by no registry).
 * Only the members that this project calls.
 */
package org.eclipse.osbp.ui.api.metadata;

public interface IDSLMetadataService {

	/** Translates a key into the language given by its tag; the key itself where none is known. */
	String translate(String languageTag, String key);
}
