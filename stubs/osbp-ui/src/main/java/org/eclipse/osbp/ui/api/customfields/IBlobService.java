/*
 * Stand-in for the OSBP host's blob service (the host is served by no registry).
 */
package org.eclipse.osbp.ui.api.customfields;

import java.io.InputStream;

import com.vaadin.server.StreamResource;

public interface IBlobService {

	/** Stores the stream's bytes under a new blob id, with its file name and MIME type. */
	String createBlobMapping(InputStream stream, String fileName, String mimeType, boolean persist);

	/** The stored blob as a download; null for an unknown id. */
	StreamResource getResource(String blobId, int resolution, boolean download);
}
