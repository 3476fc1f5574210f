/*
 * Stand-in for the OSBP datamart primary key column (the host is served by no registry): the id
 * alias, the entity attribute it stands for and the ids of the rows last fetched, in row order.
 */
package org.eclipse.osbp.ui.api.datamart;

import java.util.ArrayList;
import java.util.List;

public class DatamartPrimary {

	private final String alias;
	private final String attributeName;
	private final String entityName;
	private final List<Object> keys = new ArrayList<>();

	public DatamartPrimary(String alias, String attributeName, String entityName, boolean historized) {
		this.alias = alias;
		this.attributeName = attributeName;
		this.entityName = entityName;
	}

	public String getAlias() {
		return alias;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getEntityName() {
		return entityName;
	}

	public List<Object> getKeys() {
		return keys;
	}
}
