/*
 * Stand-in for the OSBP cell set table (the host is served by no registry): a CustomTable with the
 * filter settings and a selection that drops ids no longer in the container.
 */
package org.eclipse.osbp.xtext.table.common;

import java.util.Collection;
import java.util.stream.Collectors;

import com.vaadin.ui.CustomTable;

@SuppressWarnings("serial")
public class CellSetFilterTable extends CustomTable {

	private TableFilterDecorator filterDecorator;
	private boolean filterBarVisible;

	public void setFilterDecorator(TableFilterDecorator filterDecorator) {
		this.filterDecorator = filterDecorator;
	}

	public TableFilterDecorator getFilterDecorator() {
		return filterDecorator;
	}

	public void setFilterBarVisible(boolean filterBarVisible) {
		this.filterBarVisible = filterBarVisible;
	}

	public boolean isFilterBarVisible() {
		return filterBarVisible;
	}

	/** Drops selected ids that the container no longer holds. */
	public void sanitizeSelection() {
		Object value = getValue();
		if (value instanceof Collection) {
			Collection<?> kept = ((Collection<?>) value).stream().filter(this::containsId).collect(Collectors.toSet());
			if (kept.size() != ((Collection<?>) value).size()) {
				setValue(kept);
			}
		} else if (value != null && !containsId(value)) {
			setValue(null);
		}
	}
}
