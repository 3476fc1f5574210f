/*
 * Stand-in for the OSBP cell set over a SQL result (the host is served by no registry): reads the
 * rows of the result, keeps the values of the columns named on axis 0 (all columns where none are
 * named) and collects the ids of each
 * id column into its primary list, in row order.
 */
package org.eclipse.osbp.xtext.datamart.common.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.osbp.dsl.common.datatypes.IDto;
import org.eclipse.osbp.ui.api.datamart.DatamartPrimary;
import org.eclipse.osbp.ui.api.datamart.IDataMart;
import org.eclipse.osbp.ui.api.user.IUser;
import org.eclipse.osbp.ui.api.useraccess.IUserAccessService;
import org.eclipse.osbp.xtext.datamart.common.DatamartDtoMapper;

public class SqlCellSet {

	private final List<String> columns;
	private final List<Object[]> rows = new ArrayList<>();
	private final OperativeDtoContainer operativeDtoContainer;

	@SuppressWarnings("rawtypes")
	public SqlCellSet(ResultSet rs, ResultSetMetaData metaData, IUser user, Map<String, String> resultAttributes,
			Map<Integer, ArrayList<String>> axisMap, Map<String, IDataMart.EType> idMap, Map<String, String> aliasMap,
			Map<String, IDataMart.AttributeVisibility> hiddenMap, DatamartDtoMapper datamartDtoMapper,
			Class operativeDtoClass, List<IDto> operativeDtos, Map<String, DatamartPrimary> primaryList,
			IUserAccessService userAccessService, boolean historized) throws SQLException {
		columns = new ArrayList<>();
		if (axisMap.get(0) != null) {
			columns.addAll(axisMap.get(0));
		} else {
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				columns.add(metaData.getColumnLabel(i));
			}
		}
		for (DatamartPrimary primary : primaryList.values()) {
			primary.getKeys().clear();
		}
		while (rs.next()) {
			Object[] row = new Object[columns.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getObject(columns.get(i));
			}
			rows.add(row);
			for (String idColumn : idMap.keySet()) {
				DatamartPrimary primary = primaryList.get(idColumn);
				if (primary != null) {
					primary.getKeys().add(rs.getObject(idColumn));
				}
			}
		}
		operativeDtoContainer = operativeDtos == null ? null : new OperativeDtoContainer(operativeDtos);
	}

	public int getFetchedRows() {
		return rows.size();
	}

	public List<String> getColumns() {
		return columns;
	}

	public List<Object[]> getRows() {
		return rows;
	}

	public OperativeDtoContainer getOperativeDtoContainer() {
		return operativeDtoContainer;
	}
}
