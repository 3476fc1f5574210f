/*
 * Stand-in for the OSBP host's user API (the host is served by no registry): the signed-in user's
 * locale and the properties in which tables keep their column settings.
 */
package org.eclipse.osbp.ui.api.user;

import java.util.Locale;

public interface IUser {

	interface UserLocaleListener {
		void localeChanged(Locale locale);
	}

	String getUserName();

	Locale getLocale();

	void addUserLocaleListener(UserLocaleListener listener);

	void removeUserLocaleListener(UserLocaleListener listener);

	ColumnUtil getColumnUtil();

	void addToProperties(String key, Object value);

	void removeFromProperties(String key);
}
