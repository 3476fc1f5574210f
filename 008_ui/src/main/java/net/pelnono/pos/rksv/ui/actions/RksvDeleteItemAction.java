/*
 * E4 command handler for the rksvDeleteItem command. It is enabled only when a dialog model is in
 * the context, the view has a "main" bean, the dialog reports the record as not new and
 * positioned, and the user holds DELETABLE access. Access is checked first on the bean's DTO class
 * and, if that is denied, on its entity class. execute sends an ACTION event tagged with the
 * delete button id through the event dispatcher, addressed with the toolbar UUID from the context.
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
import org.eclipse.osbp.runtime.common.annotations.IsNew;
import org.eclipse.osbp.runtime.common.annotations.IsPositioned;
import org.eclipse.osbp.runtime.common.event.EventDispatcherEvent;
import org.eclipse.osbp.runtime.common.event.IEventDispatcher;
import org.eclipse.osbp.ui.api.e4.IE4Dialog;
import org.eclipse.osbp.ui.api.useraccess.AbstractAuthorization;
import org.eclipse.osbp.ui.api.useraccess.IUserAccessService;
import org.eclipse.osbp.utils.vaadin.OurNotification;
import org.eclipse.osbp.xtext.action.DialogActionEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* automatically create an action */
@SuppressWarnings("all")
public class RksvDeleteItemAction {
	/* the active part can be injected */
	private static Logger log = LoggerFactory.getLogger("action." + RksvDeleteItemAction.class.getName());
	private static Map<String, Boolean> isGranted = new HashMap<String, Boolean>();
	private MUIElement activePart;

	public RksvDeleteItemAction() {

	}

	public MUIElement getActivePart() {
		return activePart;
	}

	@CanExecute
	public boolean canExecute(IEclipseContext eclipseContext, IUserAccessService userAccessService,
			IViewContext viewContext) {

		/* obtain the dialog model to examine state conditions */
		IE4Dialog dlg = eclipseContext.get(IE4Dialog.class);
		// No dialog model means no state to inspect, so the command is disabled.
		if (dlg == null) {
			return false;
		}
		// The bean bound as "main" in the view context is the record that would be deleted, and a
		// missing bean disables the command.
		Object dto = viewContext.getBean("main");
		if (dto == null) {
			return false;
		}

		// Both flags come from the dialog's methods marked IsNew and IsPositioned, invoked through
		// context injection and unboxed, so null results would throw.
		boolean _isntnew = !(Boolean) ContextInjectionFactory.invoke(dlg, IsNew.class, eclipseContext);
		boolean _ispos = (Boolean) ContextInjectionFactory.invoke(dlg, IsPositioned.class, eclipseContext);
		boolean _isallow = true;

		// Permissions are only looked up when the record state already allows deletion, which
		// saves the access service calls otherwise.
		if (_isntnew && _ispos) {

			/* access to DTO class? */
			String clazzName = dto.getClass().getName();
			_isallow = userAccessService.isGranted(AbstractAuthorization.Group.DTO,
					AbstractAuthorization.Action.DELETABLE, clazzName);

			if (!_isallow) {
				/* access to Entity class? */
				Class<?> entityClazz = ((IDto) dto).getEntityClass();
				// A null entity class leaves the DTO denial in place.
				if (entityClazz != null) {
					clazzName = entityClazz.getName();
					_isallow = userAccessService.isGranted(AbstractAuthorization.Group.ENTITY,
							AbstractAuthorization.Action.DELETABLE, clazzName);
				}
			}
		}

		// Example: a saved, positioned record whose DTO class is denied but whose entity class is
		// granted returns true; a new record returns false with no permission lookup at all.
		if (_isntnew && _ispos && _isallow) {
			return true;
		} else
			return false;
	}

	@Execute
	public void execute(IEclipseContext eclipseContext, IEventDispatcher eventDispatcher) {
		try {
			log.debug("action execute called for rksvDeleteItem");
	
			String eventToUuidfilter = (String) eclipseContext.get("TOOLBAR_UUID");
	
			MPerspective perspective = eclipseContext.get(MPerspective.class);
	
			EventDispatcherEvent evnt = new EventDispatcherEvent(perspective,
					EventDispatcherEvent.EventDispatcherCommand.ACTION, eventToUuidfilter,
					"net.pelnono.pos.rksv.ui.actions.rksvDeleteItem");
	
			// The delete button id marks this event for listeners, distinguishing it from the new
			// and cancel events.
			evnt.addItem(EventDispatcherEvent.EventDispatcherDataTag.BUTTON_ID, DialogActionEnum.DIALOG_ACTION_DELETE);
	
			eventDispatcher.sendEvent(evnt);
		} catch(Exception e) {
			// Failures are logged and shown, never rethrown.
			log.error("exception in rksvDeleteItem:", e);
			OurNotification.show("exception in rksvDeleteItem:",
					e.getLocalizedMessage(), OurNotification.Type.EXCEPTION);
		}
	}

}
