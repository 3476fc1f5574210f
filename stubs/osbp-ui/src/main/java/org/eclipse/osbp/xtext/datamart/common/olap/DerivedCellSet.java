/*
 * Stand-in for the OSBP derived cell set (the host is served by no registry): a SQL cell set as two
 * axes, the columns (axis 0) and the rows (axis 1).
 */
package org.eclipse.osbp.xtext.datamart.common.olap;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.osbp.ui.api.metadata.IDSLMetadataService;
import org.eclipse.osbp.ui.api.user.IUser;
import org.eclipse.osbp.xtext.datamart.common.sql.OperativeDtoContainer;
import org.eclipse.osbp.xtext.datamart.common.sql.SqlCellSet;

public class DerivedCellSet {

	private final SqlCellSet sqlCellSet;
	private final List<DerivedAxis> axes = new ArrayList<>();

	public DerivedCellSet(SqlCellSet sqlCellSet, ResultSetMetaData metaData, IDSLMetadataService dslMetadataService,
			IUser user) {
		this.sqlCellSet = sqlCellSet;
		List<DerivedPosition> columns = new ArrayList<>();
		for (String column : sqlCellSet.getColumns()) {
			columns.add(new DerivedPosition(Collections.singletonList(new DerivedMember(column))));
		}
		List<DerivedPosition> rows = new ArrayList<>();
		for (int i = 0; i < sqlCellSet.getFetchedRows(); i++) {
			rows.add(new DerivedPosition(Collections.singletonList(new DerivedMember(Integer.toString(i)))));
		}
		axes.add(new DerivedAxis(columns));
		axes.add(new DerivedAxis(rows));
	}

	public List<DerivedAxis> getAxes() {
		return axes;
	}

	public List<String> getColumns() {
		return sqlCellSet.getColumns();
	}

	public List<Object[]> getRows() {
		return sqlCellSet.getRows();
	}

	public OperativeDtoContainer getOperativeDtoContainer() {
		return sqlCellSet.getOperativeDtoContainer();
	}
}
