/*
 * Stand-in for the OSBP view context (the host is served by no registry): beans and services kept
 * by name.
 */
package org.eclipse.osbp.ecview.core.common.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ViewContext implements IViewContext {

	private final Map<String, Object> beans = new ConcurrentHashMap<>();
	private final Map<String, Object> services = new ConcurrentHashMap<>();

	public Object getBean(String selector) {
		return beans.get(selector);
	}

	public void setBean(String selector, Object bean) {
		if (bean == null) {
			beans.remove(selector);
		} else {
			beans.put(selector, bean);
		}
	}

	public Object getService(String serviceName) {
		return services.get(serviceName);
	}

	public void registerService(String serviceName, Object service) {
		services.put(serviceName, service);
	}
}
