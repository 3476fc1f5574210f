/*
 * Stand-in for the OSBP host's column settings reader (the host is served by no registry): reads
 * the table column settings that a user keeps in its properties.
 */
package org.eclipse.osbp.ui.api.user;

import java.util.Map;

public class ColumnUtil {

	private final Map<String, Object> properties;

	public ColumnUtil(Map<String, Object> properties) {
		this.properties = properties;
	}

	@SuppressWarnings("unchecked")
	public Map<Object, Integer> getVisibleColumns(String key) {
		Object value = properties.get(key);
		return value instanceof Map ? (Map<Object, Integer>) value : null;
	}

	public String getColumnWidth(String key) {
		Object value = properties.get(key);
		return value == null ? null : value.toString();
	}

	public String getColumnCollapsed(String key) {
		Object value = properties.get(key);
		return value == null ? null : value.toString();
	}
}
