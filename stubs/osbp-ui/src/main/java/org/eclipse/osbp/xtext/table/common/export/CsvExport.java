/*
 * Stand-in for the OSBP CSV export of a table (the host is served by no registry).
 */
package org.eclipse.osbp.xtext.table.common.export;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.osbp.ui.api.themes.IThemeResourceService;
import org.eclipse.osbp.xtext.table.common.CellSetFilterTable;

public class CsvExport extends TableExport {

	public CsvExport(CellSetFilterTable table, IThemeResourceService themeResourceService) {
		super(table);
	}

	protected byte[] content() {
		StringBuilder sb = new StringBuilder();
		for (List<String> line : lines()) {
			sb.append(line.stream().map(v -> "\"" + v.replace("\"", "\"\"") + "\"").collect(Collectors.joining(";")))
					.append("\r\n");
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	protected String extension() {
		return "csv";
	}
}
