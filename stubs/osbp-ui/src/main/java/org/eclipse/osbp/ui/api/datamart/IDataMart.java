/*
 * Stand-in for the OSBP datamart API (the host is served by no registry): attribute types and
 * visibility, and what a filter generator asks of a datamart.
 */
package org.eclipse.osbp.ui.api.datamart;

import java.sql.Connection;
import java.util.ArrayList;

public interface IDataMart {

	enum EType {
		NONE, BOOLEAN, INTEGER, LONG, DOUBLE, STRING, DATE, TIMESTAMP, BLOPMAPPING
	}

	enum AttributeVisibility {
		HIDDEN, VISIBLE
	}

	String getName();

	ArrayList<DatamartFilter> getFilters();

	/** Fills the choices of the filters that take them from the database. */
	void renderFilters();

	Connection connect();

	void disconnect();
}
