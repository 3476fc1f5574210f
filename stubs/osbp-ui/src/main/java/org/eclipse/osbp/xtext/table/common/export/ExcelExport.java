/*
 * Stand-in for the OSBP Excel export of a table (the host is served by no registry): an Excel
 * XML spreadsheet (SpreadsheetML) with one sheet.
 */
package org.eclipse.osbp.xtext.table.common.export;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.osbp.ui.api.themes.IThemeResourceService;
import org.eclipse.osbp.xtext.table.common.CellSetFilterTable;

public class ExcelExport extends TableExport {

	/**
	 * This stub ignores the theme service.
	 */
	public ExcelExport(CellSetFilterTable table, IThemeResourceService themeResourceService) {
		super(table);
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	protected byte[] content() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<?mso-application progid=\"Excel.Sheet\"?>\n"
				+ "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" "
				+ "xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n<Worksheet ss:Name=\"")
				.append(xml(getReportTitle())).append("\"><Table>\n");
		for (List<String> line : lines()) {
			sb.append("<Row>");
			for (String value : line) {
				// Every cell is typed String, so numbers and dates are written as text.
				sb.append("<Cell><Data ss:Type=\"String\">").append(xml(value)).append("</Data></Cell>");
			}
			sb.append("</Row>\n");
		}
		sb.append("</Table></Worksheet></Workbook>\n");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	protected String extension() {
		return "xml";
	}
}
