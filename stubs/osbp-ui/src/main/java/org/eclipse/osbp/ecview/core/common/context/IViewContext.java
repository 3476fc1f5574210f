/*
 * Stand-in for the OSBP view context of a dialog (the host is served by no registry): the beans
 * the dialog shows (the DTO under "main") and the services it hands its view.
 */
package org.eclipse.osbp.ecview.core.common.context;

public interface IViewContext {

	Object getBean(String selector);

	void setBean(String selector, Object bean);

	Object getService(String serviceName);
}
