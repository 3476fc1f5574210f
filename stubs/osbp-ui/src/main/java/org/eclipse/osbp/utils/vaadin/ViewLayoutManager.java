/*
 * Stand-in for the OSBP host's part layout manager (the host is served by no registry): a caption
 * label, a row of filters and an expanding data area in the part's layout.
 */
package org.eclipse.osbp.utils.vaadin;

import org.eclipse.osbp.ui.api.layout.IViewLayoutManager;

import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

public class ViewLayoutManager implements IViewLayoutManager {

	private final Label label = new Label();
	private final HorizontalLayout filterArea = new HorizontalLayout();
	private final VerticalLayout dataArea = new VerticalLayout();

	public void init(VerticalLayout parent) {
		filterArea.setSpacing(true);
		filterArea.setId("filterArea");
		dataArea.setSizeFull();
		dataArea.setId("dataArea");
		parent.addComponents(label, filterArea, dataArea);
		parent.setExpandRatio(dataArea, 1f);
	}

	public AbstractOrderedLayout getFilterArea() {
		return filterArea;
	}

	public VerticalLayout getDataArea() {
		return dataArea;
	}

	public void setLabelValue(String caption) {
		label.setValue(caption);
	}

	public String getCaption() {
		return label.getValue();
	}
}
