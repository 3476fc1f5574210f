/*
 * Stand-in for the OSBP container of operative DTOs (the host is served by no registry): the DTOs
 * that a task hands a datamart, in row order.
 */
package org.eclipse.osbp.xtext.datamart.common.sql;

import java.util.List;

import org.eclipse.osbp.dsl.common.datatypes.IDto;

public class OperativeDtoContainer {

	private final List<IDto> operativeDtos;

	public OperativeDtoContainer(List<IDto> operativeDtos) {
		this.operativeDtos = operativeDtos;
	}

	public List<IDto> getOperativeDtos() {
		return operativeDtos;
	}
}
