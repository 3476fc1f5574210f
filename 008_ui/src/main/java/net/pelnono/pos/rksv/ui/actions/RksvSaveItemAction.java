/*
 * Decides whether the save action for the current dialog is enabled and, when run, sends a save
 * request through the event dispatcher rather than saving anything itself. canExecute asks the
 * dialog found in the injection context for its IsValid and IsDirty results and then checks update
 * permission, first for the DTO class and then for its entity class. execute builds an ACTION
 * event tagged with the toolbar UUID and the save button id, and any failure is logged and shown
 * as a notification.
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
import org.eclipse.osbp.dsl.common.datatypes.IDto;
import org.eclipse.osbp.ecview.core.common.context.IViewContext;
import org.eclipse.osbp.runtime.common.annotations.IsDirty;
import org.eclipse.osbp.runtime.common.annotations.IsValid;
import org.eclipse.osbp.runtime.common.event.EventDispatcherEvent;
import org.eclipse.osbp.runtime.common.event.IEventDispatcher;
import org.eclipse.osbp.ui.api.e4.IE4Dialog;
import org.eclipse.osbp.ui.api.useraccess.AbstractAuthorization;
import org.eclipse.osbp.ui.api.useraccess.IUserAccessService;
import org.eclipse.osbp.utils.vaadin.OurNotification;
import org.eclipse.osbp.xtext.action.DialogActionEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RksvSaveItemAction {

	private static Logger log = LoggerFactory
			.getLogger("action." + RksvSaveItemAction.class.getName());

	private static Map<String, Boolean> isGranted = new HashMap<String, Boolean>();

	private MUIElement activePart;

	public MUIElement getActivePart() {
		return activePart;
	}

	@CanExecute
	public boolean canExecute(IEclipseContext eclipseContext,
			IUserAccessService userAccessService, IViewContext viewContext) {

		// Without a dialog in the context or a "main" bean in the view there is nothing to save,
		// so the action is disabled.
		IE4Dialog dialog = eclipseContext.get(IE4Dialog.class);
		if (dialog == null) {
			return false;
		}

		Object dto = viewContext.getBean("main");
		if (dto == null) {
			return false;
		}

		// ContextInjectionFactory.invoke calls the dialog's method annotated with IsValid, filling
		// its arguments from eclipseContext; the next call does the same for IsDirty.
		boolean result1 = (boolean) ContextInjectionFactory.invoke(dialog,
				IsValid.class, eclipseContext);

		boolean result2 = (boolean) ContextInjectionFactory.invoke(dialog,
				IsDirty.class, eclipseContext);

		boolean result3 = true;
		// Permission is only looked up when the data is valid and dirty; otherwise result3 stays
		// true, but the final check still fails on result1 or result2.
		if (result1 && result2) {
			{
				String clazzName = dto.getClass().getName();
				result3 = userAccessService
						.isGranted(
								AbstractAuthorization.Group.DTO,
								AbstractAuthorization.Action.UPDATABLE,
								clazzName);
			}
			// Entity permission is only a fallback: a DTO grant of true skips it, and a null
			// entity class leaves result3 false. Example: DTO denied but entity granted gives
			// true, so the action is enabled.
			if (!result3) {
				Class<?> ec = ((IDto) dto).getEntityClass();
				if (ec != null) {
					String clazzName = ec.getName();
					result3 = userAccessService
							.isGranted(
									AbstractAuthorization.Group.ENTITY,
									AbstractAuthorization.Action.UPDATABLE,
									clazzName);
				}
			}
		}

		if (result1 && result2 && result3) {
			return true;
		}

		return false;
	}

	@Execute
	public void execute(IEclipseContext eclipseContext,
			IEventDispatcher eventDispatcher) {
		try {
			log.debug("action execute called for rksvSaveItem");
			// The toolbar UUID and the action id travel in the event so receivers can tell which
			// toolbar and action fired it; the BUTTON_ID item marks it as a save request.
			String uuid = (String) eclipseContext.get("TOOLBAR_UUID");
			MPerspective perspective = eclipseContext
					.get(MPerspective.class);
			EventDispatcherEvent evnt = new EventDispatcherEvent(perspective,EventDispatcherEvent.EventDispatcherCommand.ACTION, uuid,
					"net.pelnono.pos.rksv.ui.actions.rksvSaveItem");

			evnt.addItem(EventDispatcherEvent.EventDispatcherDataTag.BUTTON_ID,
					DialogActionEnum.DIALOG_ACTION_SAVE);
			eventDispatcher.sendEvent(evnt);
		} catch (Exception e) {
			log.error("exception in rksvSaveItem:", e);
			OurNotification.show("exception in rksvSaveItem:",
					e.getLocalizedMessage(), OurNotification.Type.EXCEPTION);
		}
	}

}
