/*
 * Stand-in for the OSBP datamart-to-DTO mapping (the host is served by no registry): which result
 * column holds which attribute of which DTO.
 */
package org.eclipse.osbp.xtext.datamart.common;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.osbp.ui.api.datamart.IDataMart;

public class DatamartDtoMapper {

	public static class Entry {
		public final String dtoClassName;
		public final String attribute;
		public final IDataMart.EType type;
		public final String alias;

		Entry(String dtoClassName, String attribute, IDataMart.EType type, String alias) {
			this.dtoClassName = dtoClassName;
			this.attribute = attribute;
			this.type = type;
			this.alias = alias;
		}
	}

	private final List<Entry> entries = new ArrayList<>();

	public DatamartDtoMapper add(String dtoClassName, String attribute, IDataMart.EType type, String alias) {
		entries.add(new Entry(dtoClassName, attribute, type, alias));
		return this;
	}

	public List<Entry> getEntries() {
		return entries;
	}
}
