/*
 * Stand-in for the OSBP datamart filter generator API (the host is served by no registry).
 */
package org.eclipse.osbp.ui.api.datamart;

import org.eclipse.osbp.runtime.common.event.EventDispatcherEvent;
import org.eclipse.osbp.ui.api.layout.IViewLayoutManager;

public interface IDatamartFilterGenerator {

	interface FilterChangeListener {
		void filterChanged(DatamartFilter changedFilter);
	}

	void createUIFilters(IViewLayoutManager layoutManager);

	void addFilterChangeListener(FilterChangeListener listener);

	void removeFilterChangeListener(FilterChangeListener listener);

	/** Takes over a selection sent by another part into the filter it names; true where one took it. */
	boolean selectItem(EventDispatcherEvent event, boolean byId);
}
