/*
 * Stand-in for the OSBP host's commands provider service (the host is served by no registry): the
 * host hands each provider its application model to register commands and handlers in.
 */
package org.eclipse.osbp.ui.api.contextfunction;

import org.eclipse.e4.ui.model.application.MApplication;

public interface ICommandsProvider {

	void init(MApplication application);
}
