/*
 * E4 command handler for exporting the current selection. It delegates both its enable check and
 * the export itself to RksvExportSelection, passing each the current Eclipse context. Exceptions
 * raised during the export are caught, logged and shown to the user as an exception notification
 * rather than propagated.
 */
package net.pelnono.pos.rksv.ui.actions;

import java.util.HashMap;
import java.util.Map;

import net.pelnono.pos.rksv.ui.functionlibraries.RksvExportSelection;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.osbp.utils.vaadin.OurNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* automatically create an action */
@SuppressWarnings("all")
public class RksvExportSelectionAction {
	/* the active part can be injected */
	private static Logger log = LoggerFactory.getLogger("action." + RksvExportSelectionAction.class.getName());
	private static Map<String, Boolean> isGranted = new HashMap<String, Boolean>();
	private MUIElement activePart;

	public RksvExportSelectionAction() {

	}

	public MUIElement getActivePart() {
		return activePart;
	}

	/**
	 * The library's answer directly sets whether the export button is enabled.
	 */
	@CanExecute
	public boolean canExecute(IEclipseContext eclipseContext) {

		/* control the button enable / disable state */
		return  RksvExportSelection
				.exportSelectionAllowed(eclipseContext);
	}

	@Execute
	public void execute(IEclipseContext eclipseContext) {
		// Any Exception from the export ends here, so a failed export only logs and notifies.
		try {
			RksvExportSelection.exportSelection(eclipseContext);
		} catch(Exception e) {
			log.error("exception in rksvExportSelection:", e);
			OurNotification.show("exception in rksvExportSelection:",
					e.getLocalizedMessage(), OurNotification.Type.EXCEPTION);
		}
	}

}
