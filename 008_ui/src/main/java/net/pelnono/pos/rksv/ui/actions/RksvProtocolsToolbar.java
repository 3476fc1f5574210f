/*
 * Builds an application-model toolbar for the protocols table, then hands it to the current part
 * and to the renderer. getToolbar returns null until createToolbar has run. createToolbar adds
 * three direct items whose handlers post table actions, plus one handled item bound to a command
 * looked up by element id. It then attaches the toolbar to the part and renders it.
 */
package net.pelnono.pos.rksv.ui.actions;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MCommand;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectToolItem;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledToolItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBar;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.osbp.runtime.common.event.EventDispatcherEvent;
import org.eclipse.osbp.runtime.common.event.IEventDispatcher;
import org.eclipse.osbp.ui.api.themes.IThemeResourceService;
import org.eclipse.osbp.xtext.action.TableActionEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The toolbar of the RKSV protocols table: Excel, CSV and PDF export (each sends an ACTION event
 * with its TableActionEnum to the table's toolbar id) and the export of the selected receipt (the
 * command rksvExportSelection that CommandsProvider registers). The part gets the toolbar and the
 * presentation engine renders it.
 */
public class RksvProtocolsToolbar {

	/**
	 * The logger name is the class name prefixed with "action.", so logging settings for that
	 * prefix apply here.
	 */
	private static Logger log = LoggerFactory.getLogger("action." + RksvProtocolsToolbar.class.getName());

	/** Handler of a table action item: sends the ACTION event that the table handles. */
	public static class TableActionHandler {
		private final String toolbarUUID;
		private final TableActionEnum actionId;

		public TableActionHandler(String toolbarUUID, TableActionEnum actionId) {
			this.toolbarUUID = toolbarUUID;
			this.actionId = actionId;
		}

		/**
		 * Builds a fresh event on each call from four parts: the perspective found in the context,
		 * ACTION as command, the stored toolbar UUID as topic and this class's name. The action
		 * enum is added under BUTTON_ID.
		 */
		@Execute
		public void execute(IEclipseContext eclipseContext, IEventDispatcher eventDispatcher) {
			log.debug("table action {}", actionId);
			EventDispatcherEvent evnt = new EventDispatcherEvent(eclipseContext.get(MPerspective.class),
					EventDispatcherEvent.EventDispatcherCommand.ACTION, toolbarUUID,
					"net.pelnono.pos.rksv.ui.actions.RksvProtocolsToolbar");
			evnt.addItem(EventDispatcherEvent.EventDispatcherDataTag.BUTTON_ID, actionId);
			eventDispatcher.sendEvent(evnt);
		}
	}

	/**
	 * Null until createToolbar runs; each later call replaces it with a new toolbar.
	 */
	private MToolBar toolbar;

	public MToolBar getToolbar() {
		return toolbar;
	}

	public void createToolbar(IEclipseContext eclipseContext, IPresentationEngine renderingEngine,
			IThemeResourceService themeResourceService, String toolbarUUID) {
		toolbar = MMenuFactory.INSTANCE.createToolBar();
		toolbar.setElementId("net.pelnono.pos.rksv.ui.actions.RksvProtocolsToolbar");
		toolbar.getChildren().add(tableAction(toolbarUUID, TableActionEnum.EXPORT_EXCEL, "Excel"));
		toolbar.getChildren().add(tableAction(toolbarUUID, TableActionEnum.EXPORT_CSV, "CSV"));
		toolbar.getChildren().add(tableAction(toolbarUUID, TableActionEnum.EXPORT_PDF, "PDF"));

		MHandledToolItem exportSelection = MMenuFactory.INSTANCE.createHandledToolItem();
		exportSelection.setElementId("net.pelnono.pos.rksv.ui.actions.rksvExportSelection.toolitem");
		exportSelection.setLabel("rksvExportSelection");
		MApplication application = eclipseContext.get(MApplication.class);
		if (application != null) {
			// Every command is checked, so if several share this element id, the last one wins.
			// With no application or no match, the item keeps no command.
			for (MCommand command : application.getCommands()) {
				if ("net.pelnono.pos.rksv.ui.actions.rksvExportSelection".equals(command.getElementId())) {
					exportSelection.setCommand(command);
				}
			}
		}
		toolbar.getChildren().add(exportSelection);

		MPart part = eclipseContext.get(MPart.class);
		// With no part in the context, the toolbar is still built and rendered but attached to no
		// part.
		if (part != null) {
			part.setToolbar(toolbar);
		}
		renderingEngine.createGui(toolbar, null, eclipseContext);
	}

	private static MDirectToolItem tableAction(String toolbarUUID, TableActionEnum actionId, String label) {
		MDirectToolItem item = MMenuFactory.INSTANCE.createDirectToolItem();
		// Element ids end with the enum name. For example, EXPORT_CSV gives
		// "net.pelnono.pos.rksv.ui.actions.RksvProtocolsToolbar.EXPORT_CSV". The handler object
		// keeps toolbarUUID and the action for later execution.
		item.setElementId("net.pelnono.pos.rksv.ui.actions.RksvProtocolsToolbar." + actionId.name());
		item.setLabel(label);
		item.setObject(new TableActionHandler(toolbarUUID, actionId));
		return item;
	}
}
