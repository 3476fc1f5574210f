/*
 * Stand-in for the OSBP table export base (the host is served by no registry): takes the table's
 * headers and rows (without collapsed columns where asked) and opens the file made of them in the
 * browser.
 */
package org.eclipse.osbp.xtext.table.common.export;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.osbp.xtext.table.common.CellSetFilterTable;

import com.vaadin.server.StreamResource;
import com.vaadin.ui.UI;

public abstract class TableExport {

	private final CellSetFilterTable table;
	private boolean excludeCollapsed;
	private String reportTitle;

	protected TableExport(CellSetFilterTable table) {
		this.table = table;
	}

	public void excludeCollapsedColumns() {
		excludeCollapsed = true;
	}

	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}

	protected String getReportTitle() {
		return reportTitle == null || reportTitle.isEmpty() ? "export" : reportTitle;
	}

	/** The exported columns' headers first, then one line of cell texts per row. */
	protected List<List<String>> lines() {
		List<Object> columns = new ArrayList<>();
		List<String> header = new ArrayList<>();
		for (Object column : table.getVisibleColumns()) {
			if (!excludeCollapsed || !table.isColumnCollapsed(column)) {
				columns.add(column);
				header.add(table.getColumnHeader(column));
			}
		}
		List<List<String>> lines = new ArrayList<>();
		lines.add(header);
		for (Object itemId : table.getItemIds()) {
			List<String> line = new ArrayList<>();
			for (Object column : columns) {
				Object value = table.getContainerProperty(itemId, column).getValue();
				line.add(value == null ? "" : value.toString());
			}
			lines.add(line);
		}
		return lines;
	}

	protected abstract byte[] content();

	protected abstract String extension();

	public byte[] getContent() {
		return content();
	}

	public void export() {
		byte[] bytes = content();
		StreamResource resource = new StreamResource(() -> new ByteArrayInputStream(bytes),
				getReportTitle() + "." + extension());
		UI.getCurrent().getPage().open(resource, "_blank", false);
	}
}
