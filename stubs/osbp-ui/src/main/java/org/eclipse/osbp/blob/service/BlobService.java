/*
 * Stand-in for the OSBP host's blob service (the host is served by no registry): keeps each blob
 * as a file named by its id in the folder given by the system property "osbp.blob.dir" (the
 * temporary folder's osbp-blobs by default), its file name beside it.
 */
package org.eclipse.osbp.blob.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.eclipse.osbp.ui.api.customfields.IBlobService;

import com.vaadin.server.StreamResource;

public class BlobService implements IBlobService {

	private static Path folder() throws IOException {
		Path dir = Paths.get(System.getProperty("osbp.blob.dir",
				Paths.get(System.getProperty("java.io.tmpdir"), "osbp-blobs").toString()));
		return Files.createDirectories(dir);
	}

	public String createBlobMapping(InputStream stream, String fileName, String mimeType, boolean persist) {
		String id = UUID.randomUUID().toString();
		try {
			Path dir = folder();
			Files.copy(stream, dir.resolve(id));
			Files.write(dir.resolve(id + ".name"), fileName.getBytes(StandardCharsets.UTF_8));
			return id;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The blob's bytes; null for an unknown id. */
	public byte[] getBytes(String blobId) {
		try {
			Path file = folder().resolve(blobId);
			return blobId != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public StreamResource getResource(String blobId, int resolution, boolean download) {
		byte[] bytes = getBytes(blobId);
		if (bytes == null) {
			return null;
		}
		try {
			String name = new String(Files.readAllBytes(folder().resolve(blobId + ".name")), StandardCharsets.UTF_8);
			StreamResource resource = new StreamResource(() -> new ByteArrayInputStream(bytes), name);
			resource.setCacheTime(0);
			return resource;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
