/*
 * Stand-in for the OSBP host's lazy file downloader (the host is served by no registry): a Vaadin
 * FileDownloader that asks its supplier for the file only when the user clicks the extended
 * component.
 */
package org.eclipse.osbp.blob.component;

import java.io.IOException;
import java.util.function.Supplier;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinSession;

@SuppressWarnings("serial")
public class LazyFileDownloader extends FileDownloader {

	private final Supplier<StreamResource> supplier;

	public LazyFileDownloader(Supplier<StreamResource> supplier) {
		super(new StreamResource(() -> null, "pending"));
		this.supplier = supplier;
	}

	@Override
	public boolean handleConnectorRequest(VaadinRequest request, VaadinResponse response, String path)
			throws IOException {
		StreamResource resource;
		VaadinSession session = getSession();
		session.lock();
		try {
			resource = supplier.get();
			if (resource != null) {
				setFileDownloadResource(resource);
			}
		} finally {
			session.unlock();
		}
		return resource != null && super.handleConnectorRequest(request, response, path);
	}
}
