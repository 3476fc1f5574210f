/*
 * Stand-in for the OSBP host's user access service (the host is served by no registry).
 */
package org.eclipse.osbp.ui.api.useraccess;

public interface IUserAccessService {

	/** Whether the signed-in user may do the action on the named DTO or entity class. */
	boolean isGranted(AbstractAuthorization.Group group, AbstractAuthorization.Action action, String className);
}
