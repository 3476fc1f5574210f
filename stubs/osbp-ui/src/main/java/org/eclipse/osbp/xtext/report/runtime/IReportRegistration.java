/*
 * Stand-in for the OSBP report registration (the host is served by no registry).
 */
package org.eclipse.osbp.xtext.report.runtime;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.osbp.ui.api.metadata.IDSLMetadataService;
import org.eclipse.osbp.ui.api.themes.IThemeResourceService;
import org.eclipse.osbp.ui.api.user.IUser;

import com.vaadin.ui.VerticalLayout;

public interface IReportRegistration {

	RuntimeBaseReport instantiateReport(VerticalLayout layout, IEclipseContext context, MApplication application,
			IDSLMetadataService dslMetadataService, IThemeResourceService themeResourceService, IUser user);
}
