/*
 * Stand-in for the OSBP host's JPQL query holder (the host is served by no registry):
 * a JPQL statement and its named parameters.
 */
package org.eclipse.osbp.jpa.services;

import java.util.Collections;
import java.util.Map;

public class JPQL {

	private final String jpql;
	private final Map<String, Object> parameters;

	private JPQL(String jpql, Map<String, Object> parameters) {
		this.jpql = jpql;
		this.parameters = parameters == null ? Collections.emptyMap() : parameters;
	}

	public static JPQL create(String jpql, Map<String, Object> parameters) {
		return new JPQL(jpql, parameters);
	}

	public String getJPQL() {
		return jpql;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}
}
