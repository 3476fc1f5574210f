/*
 * Stand-in for the OSBP host's part layout manager (the host is served by no registry): a caption,
 * an area for filters and an area for the data.
 */
package org.eclipse.osbp.ui.api.layout;

import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.VerticalLayout;

public interface IViewLayoutManager {

	void init(VerticalLayout parent);

	AbstractOrderedLayout getFilterArea();

	VerticalLayout getDataArea();

	void setLabelValue(String caption);

	String getCaption();
}
