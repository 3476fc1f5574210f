/*
 * Stand-in for the OSBP cell set container (the host is served by no registry): one item per row
 * (item id = row index), one property per column (property id = column index), values shown as the
 * column's lookup says; blob columns show a download link.
 */
package org.eclipse.osbp.xtext.table.common;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.osbp.xtext.datamart.common.olap.DerivedCellSet;

import com.vaadin.data.Item;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Link;

@SuppressWarnings("serial")
public class CellSetIndexedContainer extends IndexedContainer {

	private final Map<String, PropertyLookup> lookups;
	private DerivedCellSet cellSet;
	private Locale locale;

	public CellSetIndexedContainer(IEclipseContext context, Map<String, PropertyLookup> lookups,
			DerivedCellSet cellSet, List<Integer> coordinateSystem, boolean historized) {
		this.lookups = lookups;
		for (int c = 0; c < cellSet.getColumns().size(); c++) {
			addContainerProperty(c, Object.class, null);
		}
		fill(cellSet);
	}

	private PropertyLookup lookup(int column) {
		return lookups.get(cellSet.getColumns().get(column).toUpperCase());
	}

	private void fill(DerivedCellSet cellSet) {
		this.cellSet = cellSet;
		removeAllItems();
		List<Object[]> rows = cellSet.getRows();
		for (int r = 0; r < rows.size(); r++) {
			Item item = addItem(r);
			for (int c = 0; c < rows.get(r).length; c++) {
				PropertyLookup lookup = lookup(c);
				Object value = rows.get(r)[c];
				item.getItemProperty(c).setValue(lookup == null || lookup.isBlob() ? value : lookup.format(value));
			}
		}
	}

	/** Refills the container from a new cell set with the same columns; false where they differ. */
	public boolean updateContainer(DerivedCellSet newCellSet) {
		if (newCellSet == null || !newCellSet.getColumns().equals(cellSet.getColumns())) {
			return false;
		}
		fill(newCellSet);
		return true;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/** Column headers, collapsed columns and blob download links on the table. */
	public void addExtras(CellSetFilterTable table) {
		for (int c = 0; c < cellSet.getColumns().size(); c++) {
			table.setColumnHeader(c, cellSet.getColumns().get(c));
			PropertyLookup lookup = lookup(c);
			if (lookup == null) {
				continue;
			}
			if (lookup.isBlob() && lookup.getBlobService() != null) {
				table.addGeneratedColumn(c, (source, itemId, columnId) -> {
					Object blobId = source.getItem(itemId).getItemProperty(columnId).getValue();
					StreamResource resource = blobId == null ? null
							: lookup.getBlobService().getResource(blobId.toString(), lookup.getBlobResolution(), true);
					if (resource == null) {
						return null;
					}
					Link link = new Link(resource.getFilename(), resource);
					link.setTargetName("_blank");
					return link;
				});
			}
			if (table.isColumnCollapsingAllowed()) {
				table.setColumnCollapsed(c, lookup.isCollapseColumn());
			}
		}
	}
}
