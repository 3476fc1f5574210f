/*
 * Stand-in for the OSBP host's notification helper (the host is served by no registry): a Vaadin
 * notification where a UI is current, a log line always.
 */
package org.eclipse.osbp.utils.vaadin;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

public final class OurNotification {

	private static final Logger log = LoggerFactory.getLogger(OurNotification.class);

	public enum Type {
		EXCEPTION(Notification.Type.ERROR_MESSAGE), WARNING_MESSAGE(Notification.Type.WARNING_MESSAGE),
		TRAY_NOTIFICATION(Notification.Type.TRAY_NOTIFICATION);

		private final Notification.Type vaadinType;

		Type(Notification.Type vaadinType) {
			this.vaadinType = vaadinType;
		}
	}

	private OurNotification() {
	}

	public static void show(String caption, String description, Type type, Object... params) {
		String text = params.length == 0 ? description : description + " " + Arrays.toString(params);
		log.info("{}: {} {}", type, caption, text);
		if (UI.getCurrent() != null) {
			Notification.show(caption, text, type.vaadinType);
		}
	}
}
