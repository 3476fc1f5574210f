/*
 * Stand-in for the OSBP datamart filter generator (the host is served by no registry): a combo box
 * for each SQL filter and a from/until pair of date fields for each date range filter, put into the
 * layout's filter area; a change sets the filter and tells the listeners.
 */
package org.eclipse.osbp.xtext.datamart.common;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.osbp.runtime.common.event.EventDispatcherEvent;
import org.eclipse.osbp.ui.api.datamart.DatamartFilter;
import org.eclipse.osbp.ui.api.datamart.IDataMart;
import org.eclipse.osbp.ui.api.datamart.IDatamartFilterGenerator;
import org.eclipse.osbp.ui.api.layout.IViewLayoutManager;

import com.vaadin.ui.ComboBox;
import com.vaadin.ui.DateField;

public class DatamartFilterGenerator implements IDatamartFilterGenerator {

	private final IDataMart datamart;
	private final boolean showCaption;
	private final Set<FilterChangeListener> listeners = new CopyOnWriteArraySet<>();

	public DatamartFilterGenerator(IDataMart datamart, IEclipseContext context, Boolean showCaption, int numMultiRows) {
		this.datamart = datamart;
		this.showCaption = Boolean.TRUE.equals(showCaption);
	}

	public void createUIFilters(IViewLayoutManager layoutManager) {
		datamart.renderFilters();
		for (DatamartFilter filter : datamart.getFilters()) {
			if (filter.getType() == DatamartFilter.FilterType.SQL) {
				ComboBox combo = new ComboBox(showCaption ? filter.getName() : null, filter.getOptions());
				combo.setId(filter.getName());
				combo.setInputPrompt(filter.getName());
				combo.setImmediate(true);
				combo.addValueChangeListener(e -> {
					Object value = combo.getValue();
					filter.setSelectedData(value == null ? null : Collections.singletonList(value.toString()));
					fireChanged(filter);
				});
				layoutManager.getFilterArea().addComponent(combo);
			} else if (filter.getType() == DatamartFilter.FilterType.BETWEEN_DATE) {
				DateField from = new DateField(showCaption ? filter.getName() : null);
				DateField until = new DateField();
				from.setId(filter.getName() + ".from");
				until.setId(filter.getName() + ".until");
				from.setImmediate(true);
				until.setImmediate(true);
				com.vaadin.data.Property.ValueChangeListener listener = e -> {
					filter.setDateRange(from.getValue(), nextDay(until.getValue()));
					fireChanged(filter);
				};
				from.addValueChangeListener(listener);
				until.addValueChangeListener(listener);
				layoutManager.getFilterArea().addComponents(from, until);
			}
		}
	}

	private static Date nextDay(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, 1);
		return cal.getTime();
	}

	private void fireChanged(DatamartFilter filter) {
		for (FilterChangeListener listener : listeners) {
			listener.filterChanged(filter);
		}
	}

	public void addFilterChangeListener(FilterChangeListener listener) {
		listeners.add(listener);
	}

	public void removeFilterChangeListener(FilterChangeListener listener) {
		listeners.remove(listener);
	}

	@SuppressWarnings("unchecked")
	public boolean selectItem(EventDispatcherEvent event, boolean byId) {
		Object data = event.getData().get(EventDispatcherEvent.EventDispatcherDataTag.LIST);
		for (DatamartFilter filter : datamart.getFilters()) {
			if (filter.getName().equals(event.getTopic()) && data instanceof List) {
				filter.setSelectedData((List<String>) data);
				return true;
			}
		}
		return false;
	}
}
