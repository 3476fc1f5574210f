/*
 * Stand-in for the OSBP table action ids (the host is served by no registry).
 */
package org.eclipse.osbp.xtext.action;

public enum TableActionEnum {
	EXPORT_EXCEL, EXPORT_CSV, EXPORT_PDF, DOWNLOAD_REPORT
}
