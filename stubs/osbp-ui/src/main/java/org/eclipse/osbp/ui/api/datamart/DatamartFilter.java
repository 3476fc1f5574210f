/*
 * Stand-in for the OSBP datamart filter (the host is served by no registry). A filter stands in the
 * datamart's statement as #name#: a SQL filter offers the values its query gives and is replaced by
 * the selected value (by the column itself while none is selected); a date range filter is
 * replaced by a condition on its column (1=1 while no date is set); an id filter by its id.
 */
package org.eclipse.osbp.ui.api.datamart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DatamartFilter {

	public enum MultipleType {
		NONE, SINGLE, MULTIPLE
	}

	public enum FilterType {
		SQL, BETWEEN_DATE, BY_ID, BY_HISTUUID
	}

	private final MultipleType multipleType;
	private final FilterType type;
	private final String name;
	private final Map<String, String> properties;
	private String sql;
	private final boolean optional;
	private final boolean selectbyid;
	private final List<String> options = new ArrayList<>();
	private final List<String> selectedData = new ArrayList<>();
	private Date from;
	private Date until;

	public DatamartFilter(MultipleType multipleType, FilterType type, String name, String sql, boolean optional) {
		this(multipleType, type, (Map<String, String>) null, name, sql, optional, false);
	}

	public DatamartFilter(MultipleType multipleType, FilterType type, Map<String, String> properties, String name,
			String sql, boolean optional) {
		this(multipleType, type, properties, name, sql, optional, false);
	}

	public DatamartFilter(MultipleType multipleType, FilterType type, String name, String condition, String sql,
			boolean optional, boolean selectbyid) {
		this(multipleType, type, (Map<String, String>) null, name, sql, optional, selectbyid);
	}

	private DatamartFilter(MultipleType multipleType, FilterType type, Map<String, String> properties, String name,
			String sql, boolean optional, boolean selectbyid) {
		this.multipleType = multipleType;
		this.type = type;
		this.properties = properties;
		this.name = name;
		this.sql = sql;
		this.optional = optional;
		this.selectbyid = selectbyid;
	}

	public MultipleType getMultipleType() {
		return multipleType;
	}

	public FilterType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/** The entity part of the name (RksvProto of RksvProto.numOfRow). */
	public String getEntityName() {
		return name.substring(0, name.indexOf('.'));
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public boolean isOptional() {
		return optional;
	}

	public boolean isSelectbyid() {
		return selectbyid;
	}

	public List<String> getOptions() {
		return options;
	}

	public List<String> getSelectedData() {
		return selectedData;
	}

	public void setSelectedData(List<String> values) {
		selectedData.clear();
		if (values != null) {
			selectedData.addAll(values);
		}
	}

	public void setDateRange(Date from, Date until) {
		this.from = from;
		this.until = until;
	}

	public Date getFrom() {
		return from;
	}

	public Date getUntil() {
		return until;
	}

	/** What stands for #name# in the statement. */
	public String getCondition() {
		switch (type) {
		case BETWEEN_DATE:
			List<String> parts = new ArrayList<>();
			if (from != null) {
				parts.add(name + " >= " + timestamp(from));
			}
			if (until != null) {
				parts.add(name + " < " + timestamp(until));
			}
			return parts.isEmpty() ? "1=1" : String.join(" and ", parts);
		case BY_ID:
		case BY_HISTUUID:
			return sql == null || sql.isEmpty() ? name : sql;
		default:
			if (selectedData.isEmpty()) {
				return name;
			}
			return selectedData.stream().map(v -> "'" + v.replace("'", "''") + "'").collect(Collectors.joining(","));
		}
	}

	private static String timestamp(Date date) {
		return "{ts '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date) + "'}";
	}
}
