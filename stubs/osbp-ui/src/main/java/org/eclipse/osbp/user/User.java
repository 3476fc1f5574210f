/*
 * Stand-in for the OSBP host's user (the host is served by no registry): a named user with a
 * locale and its properties kept in memory.
 */
package org.eclipse.osbp.user;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.osbp.ui.api.user.ColumnUtil;
import org.eclipse.osbp.ui.api.user.IUser;

public class User implements IUser {

	private final String userName;
	private Locale locale = Locale.getDefault();
	private final Map<String, Object> properties = new ConcurrentHashMap<>();
	private final List<UserLocaleListener> localeListeners = new CopyOnWriteArrayList<>();

	public User(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
		for (UserLocaleListener listener : localeListeners) {
			listener.localeChanged(locale);
		}
	}

	public void addUserLocaleListener(UserLocaleListener listener) {
		localeListeners.add(listener);
	}

	public void removeUserLocaleListener(UserLocaleListener listener) {
		localeListeners.remove(listener);
	}

	public ColumnUtil getColumnUtil() {
		return new ColumnUtil(properties);
	}

	public void addToProperties(String key, Object value) {
		properties.put(key, value);
	}

	public void removeFromProperties(String key) {
		properties.remove(key);
	}
}
