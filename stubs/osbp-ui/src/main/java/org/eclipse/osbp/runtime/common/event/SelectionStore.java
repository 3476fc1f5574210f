/*
 * Stand-in for the OSBP host's selection store (the host is served by no registry): keeps the
 * selected ids per attribute in the transient data of the part's perspective (of the part itself
 * where it has none), so every part of a perspective sees the same selection.
 */
package org.eclipse.osbp.runtime.common.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SelectionStore {

	private static final Logger log = LoggerFactory.getLogger(SelectionStore.class);
	private static final String KEY = "SelectionStore";

	private SelectionStore() {
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> store(MPart part) {
		MUIElement holder = part;
		for (MUIElement e = part; e != null; e = e.getParent()) {
			if (e instanceof MPerspective) {
				holder = e;
				break;
			}
		}
		return (Map<String, Object>) holder.getTransientData().computeIfAbsent(KEY, k -> new ConcurrentHashMap<>());
	}

	public static Object getSelectionFromPerspectiveContext(MPart part, String key) {
		return part == null ? null : store(part).get(key);
	}

	public static void putSelectionToPerspectiveContext(MPart part, String key, Object id) {
		if (part != null && id != null) {
			store(part).put(key, id);
		}
	}

	/** Removes the selection under key; with a value given only where it is that value. */
	public static void removeSelectionFromPerspectiveContext(MPart part, String key, Object id) {
		if (part != null) {
			if (id == null) {
				store(part).remove(key);
			} else {
				store(part).remove(key, id);
			}
		}
	}

	public static void dumpSelectionOfPerspective(MPart part) {
		if (part != null) {
			log.debug("selection: {}", store(part));
		}
	}
}
