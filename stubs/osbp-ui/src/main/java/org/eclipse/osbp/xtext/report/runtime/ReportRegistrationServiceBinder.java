/*
 * Stand-in for the OSBP report registry (the host is served by no registry): the reports the host
 * registers, by name.
 */
package org.eclipse.osbp.xtext.report.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportRegistrationServiceBinder {

	private static final Map<String, IReportRegistration> REGISTRATIONS = new ConcurrentHashMap<>();

	public static void register(String reportName, IReportRegistration registration) {
		REGISTRATIONS.put(reportName, registration);
	}

	public static IReportRegistration getReportRegistrationService(String reportName) {
		return REGISTRATIONS.get(reportName);
	}
}
