/*
 * Stand-in for the OSBP cell set axis (the host is served by no registry).
 */
package org.eclipse.osbp.xtext.datamart.common.olap;

import java.util.List;

public class DerivedAxis {

	private final List<DerivedPosition> positions;

	public DerivedAxis(List<DerivedPosition> positions) {
		this.positions = positions;
	}

	public List<DerivedPosition> getPositions() {
		return positions;
	}
}
