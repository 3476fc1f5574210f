/*
 * Stand-in for the OSBP column lookup (the host is served by no registry): how a table column shows
 * its values (date format, blob download, collapsed).
 */
package org.eclipse.osbp.xtext.table.common;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.eclipse.osbp.ui.api.customfields.IBlobService;
import org.eclipse.osbp.ui.api.metadata.IDSLMetadataService;
import org.eclipse.osbp.ui.api.themes.IThemeResourceService;

public class PropertyLookup {

	private final IBlobService blobService;
	private Locale locale;
	private String format;
	private boolean hideLabel;
	private boolean collapseColumn;
	private boolean blob;
	private int blobResolution;

	/**
	 * This stub ignores the theme and metadata services and keeps only the blob service and the
	 * locale.
	 */
	public PropertyLookup(IThemeResourceService themeResourceService, IDSLMetadataService dslMetadataService,
			IBlobService blobService, Locale locale) {
		this.blobService = blobService;
		this.locale = locale;
	}

	public PropertyLookup setFormat(String format) {
		this.format = format;
		return this;
	}

	public PropertyLookup setHideLabel(boolean hideLabel) {
		this.hideLabel = hideLabel;
		return this;
	}

	public PropertyLookup setCollapseColumn(boolean collapseColumn) {
		this.collapseColumn = collapseColumn;
		return this;
	}

	public PropertyLookup setBlob(boolean blob, int resolution) {
		this.blob = blob;
		this.blobResolution = resolution;
		return this;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public boolean isCollapseColumn() {
		return collapseColumn;
	}

	public boolean isBlob() {
		return blob;
	}

	public int getBlobResolution() {
		return blobResolution;
	}

	public IBlobService getBlobService() {
		return blobService;
	}

	/** The value as the column shows it; MEDIUMDATESHORTTIME formats dates. */
	public Object format(Object value) {
		// Only a Date under MEDIUMDATESHORTTIME is formatted; other formats and values come back
		// unchanged.
		if (value instanceof Date && "MEDIUMDATESHORTTIME".equals(format)) {
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format((Date) value);
		}
		return value;
	}
}
