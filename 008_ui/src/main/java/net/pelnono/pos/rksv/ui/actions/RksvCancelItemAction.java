/*
 * E4 command handler for the rksvCancelItem command. It is enabled only while the dialog model
 * found in the Eclipse context reports unsaved changes. execute builds an ACTION event, addresses
 * it with the toolbar UUID taken from the context, tags it with the cancel button id and sends it
 * through the event dispatcher. Any exception while building or sending the event is logged and
 * shown as a notification instead of being rethrown.
 */
package net.pelnono.pos.rksv.ui.actions;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.osbp.ecview.core.common.context.IViewContext;
import org.eclipse.osbp.runtime.common.annotations.IsDirty;
import org.eclipse.osbp.runtime.common.event.EventDispatcherEvent;
import org.eclipse.osbp.runtime.common.event.IEventDispatcher;
import org.eclipse.osbp.ui.api.e4.IE4Dialog;
import org.eclipse.osbp.ui.api.useraccess.IUserAccessService;
import org.eclipse.osbp.utils.vaadin.OurNotification;
import org.eclipse.osbp.xtext.action.DialogActionEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* automatically create an action */
@SuppressWarnings("all")
public class RksvCancelItemAction {
	/* the active part can be injected */
	private static Logger log = LoggerFactory.getLogger("action." + RksvCancelItemAction.class.getName());
	private static Map<String, Boolean> isGranted = new HashMap<String, Boolean>();
	private MUIElement activePart;

	public RksvCancelItemAction() {

	}

	public MUIElement getActivePart() {
		return activePart;
	}

	@CanExecute
	public boolean canExecute(IEclipseContext eclipseContext, IUserAccessService userAccessService,
			IViewContext viewContext) {

		/* obtain the dialog model to examine state conditions */
		IE4Dialog dlg = eclipseContext.get(IE4Dialog.class);
		// Without a dialog model in the context there is no state to inspect, so the command stays
		// disabled.
		if (dlg == null) {
			return false;
		}
		// Calls the dialog's method marked with IsDirty through context injection; the Boolean
		// result is unboxed, so a null return would throw here.
		boolean _dirty = (Boolean) ContextInjectionFactory.invoke(dlg, IsDirty.class, eclipseContext);

		return _dirty;
	}

	@Execute
	public void execute(IEclipseContext eclipseContext, IEventDispatcher eventDispatcher) {
		try {
			log.debug("action execute called for rksvCancelItem");
	
			// The toolbar UUID from the context becomes the event's filter argument, tying the
			// event to the toolbar that raised it.
			String eventToUuidfilter = (String) eclipseContext.get("TOOLBAR_UUID");
	
			MPerspective perspective = eclipseContext.get(MPerspective.class);
	
			// The command id is passed as the event's id, so listeners can tell which action
			// fired.
			EventDispatcherEvent evnt = new EventDispatcherEvent(perspective,
					EventDispatcherEvent.EventDispatcherCommand.ACTION, eventToUuidfilter,
					"net.pelnono.pos.rksv.ui.actions.rksvCancelItem");
	
			// The button id is what sets this event apart from the new and delete actions, which
			// send events of the same shape.
			evnt.addItem(EventDispatcherEvent.EventDispatcherDataTag.BUTTON_ID, DialogActionEnum.DIALOG_ACTION_CANCEL);
	
			eventDispatcher.sendEvent(evnt);
		} catch(Exception e) {
			// Failures are reported to the user, not propagated to the framework.
			log.error("exception in rksvCancelItem:", e);
			OurNotification.show("exception in rksvCancelItem:",
					e.getLocalizedMessage(), OurNotification.Type.EXCEPTION);
		}
	}

}
