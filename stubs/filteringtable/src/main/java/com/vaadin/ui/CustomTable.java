/*
 * Stand-in for CustomTable of the Vaadin add-on filteringtable (served by no reachable registry).
 * Built on the Vaadin 7 Table, so the default widget set renders it; it declares the nested
 * listener and event types that callers name through CustomTable and hands Table's column events
 * on to them.
 */
package com.vaadin.ui;

@SuppressWarnings("serial")
public class CustomTable extends Table {

	public static class ColumnCollapseEvent extends Table.ColumnCollapseEvent {
		public ColumnCollapseEvent(Component source, Object propertyId) {
			super(source, propertyId);
		}
	}

	public interface ColumnCollapseListener {
		void columnCollapseStateChange(ColumnCollapseEvent event);
	}

	public static class ColumnReorderEvent extends Table.ColumnReorderEvent {
		public ColumnReorderEvent(Component source) {
			super(source);
		}
	}

	public interface ColumnReorderListener {
		void columnReorder(ColumnReorderEvent event);
	}

	public static class ColumnResizeEvent extends Table.ColumnResizeEvent {
		public ColumnResizeEvent(Table source, Object propertyId, int previous, int current) {
			super(source, propertyId, previous, current);
		}
	}

	public interface ColumnResizeListener {
		void columnResize(ColumnResizeEvent event);
	}

	public void addColumnCollapseListener(ColumnCollapseListener listener) {
		super.addColumnCollapseListener((Table.ColumnCollapseListener) e -> listener
				.columnCollapseStateChange(new ColumnCollapseEvent(this, e.getPropertyId())));
	}

	public void addColumnReorderListener(ColumnReorderListener listener) {
		super.addColumnReorderListener((Table.ColumnReorderListener) e -> listener
				.columnReorder(new ColumnReorderEvent(this)));
	}

	public void addColumnResizeListener(ColumnResizeListener listener) {
		super.addColumnResizeListener((Table.ColumnResizeListener) e -> listener.columnResize(
				new ColumnResizeEvent(this, e.getPropertyId(), e.getPreviousWidth(), e.getCurrentWidth())));
	}
}
