/*
 * Stand-in for the OSBP table filter decorator (the host is served by no registry): the locale and
 * the delay after which a typed filter text is taken.
 */
package org.eclipse.osbp.xtext.table.common;

import java.util.Locale;

import org.eclipse.osbp.ui.api.metadata.IDSLMetadataService;

public class TableFilterDecorator {

	private final IDSLMetadataService dslMetadataService;
	private Locale locale;
	private int textChangeTimeout;

	public TableFilterDecorator(IDSLMetadataService dslMetadataService, Locale locale) {
		this.dslMetadataService = dslMetadataService;
		this.locale = locale;
	}

	public void setTextChangeTimeout(int textChangeTimeout) {
		this.textChangeTimeout = textChangeTimeout;
	}

	public int getTextChangeTimeout() {
		return textChangeTimeout;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	public String translate(String key) {
		return dslMetadataService == null ? key : dslMetadataService.translate(locale.toLanguageTag(), key);
	}
}
