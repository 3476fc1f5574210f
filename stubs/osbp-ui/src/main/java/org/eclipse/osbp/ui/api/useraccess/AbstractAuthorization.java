/*
 * Stand-in for the OSBP host's authorization constants (the host is served by no registry).
 */
package org.eclipse.osbp.ui.api.useraccess;

public abstract class AbstractAuthorization {

	public enum Group {
		DTO, ENTITY
	}

	public enum Action {
		CREATABLE, UPDATABLE, DELETABLE
	}
}
