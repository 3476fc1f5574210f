/*
 * Stand-in for the OSBP report base (the host is served by no registry): a report renders itself
 * as PDF.
 */
package org.eclipse.osbp.xtext.report.runtime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import com.vaadin.server.StreamResource;

@SuppressWarnings("serial")
public abstract class RuntimeBaseReport implements StreamResource.StreamSource {

	/** Clears the report's id filters; false where the report cannot be made without them. */
	public abstract boolean resetIdFilters();

	public abstract ByteArrayInputStream getPDF();

	public InputStream getStream() {
		return getPDF();
	}
}
