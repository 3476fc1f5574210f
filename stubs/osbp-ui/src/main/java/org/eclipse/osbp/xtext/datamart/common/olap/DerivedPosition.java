/*
 * Stand-in for the OSBP cell set position (the host is served by no registry).
 */
package org.eclipse.osbp.xtext.datamart.common.olap;

import java.util.List;

public class DerivedPosition {

	private final List<DerivedMember> members;

	public DerivedPosition(List<DerivedMember> members) {
		this.members = members;
	}

	public List<DerivedMember> getMembers() {
		return members;
	}
}
