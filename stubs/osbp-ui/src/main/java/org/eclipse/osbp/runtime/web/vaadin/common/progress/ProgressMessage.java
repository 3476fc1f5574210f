/*
 * Stand-in for the OSBP host's progress message (the host is served by no registry): while it
 * runs, it shows a translated "in progress" notification on its UI every refresh interval, until
 * stopped.
 */
package org.eclipse.osbp.runtime.web.vaadin.common.progress;

import org.eclipse.osbp.ui.api.metadata.IDSLMetadataService;
import org.eclipse.osbp.ui.api.user.IUser;

import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

public class ProgressMessage implements Runnable {

	private final IDSLMetadataService metadataService;
	private final IUser user;
	private final UI ui;
	private volatile boolean running = true;
	private int refreshInterval = 1000;

	public ProgressMessage(IDSLMetadataService metadataService, IUser user, UI ui) {
		this.metadataService = metadataService;
		this.user = user;
		this.ui = ui;
	}

	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public void stop() {
		running = false;
		synchronized (this) {
			notifyAll();
		}
	}

	public void run() {
		while (running) {
			synchronized (this) {
				try {
					wait(refreshInterval);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			if (running && ui != null && ui.isAttached()) {
				String text = metadataService == null || user == null ? "in progress"
						: metadataService.translate(user.getLocale().toLanguageTag(), "in progress");
				ui.access(() -> Notification.show(text, Notification.Type.TRAY_NOTIFICATION));
			}
		}
	}
}
