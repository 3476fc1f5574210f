/*
 * Stand-in for the OSBP host's monitoring service (the host is served by no registry).
 * Only the members that this project calls.
 */
package org.eclipse.osbp.system.monitoring.api;

import java.util.List;

public interface IMonitoringService {

	enum MonitorStatus {
		INPROGRESS, ERROR
	}

	/** Reports a state of the named source to the host's monitor. */
	void updateMonitor(String application, String source, String name, String status, MonitorStatus monitorStatus,
			List<String> values);
}
