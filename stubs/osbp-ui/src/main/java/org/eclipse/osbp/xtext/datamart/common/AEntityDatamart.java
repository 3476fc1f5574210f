/*
 * Stand-in for the OSBP base of generated entity datamarts (the host is served by no registry):
 * keeps the filters and the user, fills the filters' choices and puts the filters into the
 * statement.
 */
package org.eclipse.osbp.xtext.datamart.common;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.osbp.ui.api.datamart.DatamartFilter;
import org.eclipse.osbp.ui.api.datamart.DatamartPrimary;
import org.eclipse.osbp.ui.api.datamart.IDataMart;
import org.eclipse.osbp.ui.api.user.IUser;
import org.eclipse.osbp.xtext.datamart.common.olap.DerivedCellSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AEntityDatamart implements IDataMart {

	private static final Logger log = LoggerFactory.getLogger(AEntityDatamart.class);

	protected IUser user;

	private ArrayList<DatamartFilter> filters;

	protected abstract ArrayList<DatamartFilter> initializeFilterMap();

	public abstract Map<String, EType> getIdMap();

	public abstract Map<String, DatamartPrimary> getPrimaryList();

	public abstract Map<Integer, ArrayList<String>> getAxisMap();

	public abstract Map<String, String> getAliasMap();

	public abstract Map<String, AttributeVisibility> getHiddenMap();

	public abstract Map<String, String> getTypesProp();

	public abstract List<Object> getPrimaryListKeys(String columnId);

	public abstract boolean contains(Object key);

	public abstract String getPrimaryFilterId();

	public abstract void clearCache();

	public abstract String getResultAttribute(String attributeName);

	public abstract Map<String, EType> getTypesMap();

	public abstract String getPersistenceUnit();

	public abstract boolean isMoreToLoad();

	public abstract DerivedCellSet getResults();

	public ArrayList<DatamartFilter> getFilters() {
		if (filters == null) {
			filters = initializeFilterMap();
		}
		return filters;
	}

	public void renderFilters() {
		Connection connection = null;
		for (DatamartFilter filter : getFilters()) {
			if (filter.getType() != DatamartFilter.FilterType.SQL) {
				continue;
			}
			if (connection == null && (connection = connect()) == null) {
				return;
			}
			filter.getOptions().clear();
			try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(filter.getSql())) {
				while (rs.next()) {
					filter.getOptions().add(rs.getString(1));
				}
			} catch (SQLException e) {
				log.error("filter {}", filter.getName(), e);
			}
		}
		if (connection != null) {
			disconnect();
		}
	}

	/** The statement with each #filter# replaced by its condition. */
	public String applyFilters(String statement, boolean limited) {
		String result = statement;
		for (DatamartFilter filter : getFilters()) {
			result = result.replace("#" + filter.getName() + "#", filter.getCondition());
		}
		return result;
	}
}
