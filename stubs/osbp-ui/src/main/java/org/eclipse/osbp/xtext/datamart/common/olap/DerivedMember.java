/*
 * Stand-in for the OSBP cell set member (the host is served by no registry).
 */
package org.eclipse.osbp.xtext.datamart.common.olap;

public class DerivedMember {

	private final String caption;

	public DerivedMember(String caption) {
		this.caption = caption;
	}

	public String getCaption() {
		return caption;
	}
}
