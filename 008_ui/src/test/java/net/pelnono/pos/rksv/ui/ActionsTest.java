/*
 * Checks the RKSV item actions and their command registration inside a part context from UiHost. A
 * test dialog exposes four flags through the state annotations, and a view context holds a
 * configuration dto as the main bean. An access service records each question it is asked and
 * grants everything except DELETABLE outside the ENTITY group. Tests set the flags with state,
 * build each action through context injection and read its CanExecute result, or run Execute and
 * inspect the event it sends.
 */
package net.pelnono.pos.rksv.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.pelnono.pos.rksv.model.dtos.RksvConfigurationDto;
import net.pelnono.pos.rksv.ui.actions.CommandsProvider;
import net.pelnono.pos.rksv.ui.actions.RksvCancelItemAction;
import net.pelnono.pos.rksv.ui.actions.RksvDeleteItemAction;
import net.pelnono.pos.rksv.ui.actions.RksvNewItemAction;
import net.pelnono.pos.rksv.ui.actions.RksvSaveItemAction;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MKeyBinding;
import org.eclipse.osbp.ecview.core.common.context.IViewContext;
import org.eclipse.osbp.ecview.core.common.context.ViewContext;
import org.eclipse.osbp.runtime.common.annotations.IsDirty;
import org.eclipse.osbp.runtime.common.annotations.IsNew;
import org.eclipse.osbp.runtime.common.annotations.IsPositioned;
import org.eclipse.osbp.runtime.common.annotations.IsValid;
import org.eclipse.osbp.runtime.common.event.EventDispatcherEvent;
import org.eclipse.osbp.runtime.common.event.IEventDispatcher;
import org.eclipse.osbp.ui.api.e4.IE4Dialog;
import org.eclipse.osbp.ui.api.useraccess.AbstractAuthorization;
import org.eclipse.osbp.ui.api.useraccess.IUserAccessService;
import org.eclipse.osbp.xtext.action.DialogActionEnum;
import org.junit.jupiter.api.Test;

class ActionsTest {

	public static class Dialog implements IE4Dialog {
		/**
		 * state sets these directly; the annotated methods below only report them.
		 */
		boolean dirty, valid, isNew, positioned;

		@IsDirty
		public boolean dirty() {
			return dirty;
		}

		@IsValid
		public boolean valid() {
			return valid;
		}

		@IsNew
		public boolean isNew() {
			return isNew;
		}

		@IsPositioned
		public boolean positioned() {
			return positioned;
		}
	}

	private final Dialog dialog = new Dialog();
	/**
	 * Collects "group action" strings in the order they are asked, so the tail of the list shows
	 * which groups the latest checks asked about.
	 */
	private final List<String> asked = new ArrayList<>();
	private final IEclipseContext context = UiHost.partContext();

	ActionsTest() {
		ViewContext viewContext = new ViewContext();
		viewContext.setBean("main", new RksvConfigurationDto());
		context.set(IViewContext.class, viewContext);
		context.set(IE4Dialog.class, dialog);
		context.set("TOOLBAR_UUID", "dialog-toolbar");
		// deleting is granted on the entity only
		context.set(IUserAccessService.class, (group, action, className) -> {
			asked.add(group + " " + action);
			// Worked through: DTO with DELETABLE gives false || false, so false. ENTITY with
			// DELETABLE gives false || true, so true. Any other action gives true.
			return action != AbstractAuthorization.Action.DELETABLE || group == AbstractAuthorization.Group.ENTITY;
		});
	}

	/**
	 * Creates a new action instance on each call, so no state carries over from an earlier check.
	 * The cast expects the CanExecute method to return a Boolean.
	 */
	private boolean enabled(Class<?> action) {
		return (Boolean) ContextInjectionFactory.invoke(ContextInjectionFactory.make(action, context), CanExecute.class,
				context);
	}

	private void state(boolean dirty, boolean valid, boolean isNew, boolean positioned) {
		dialog.dirty = dirty;
		dialog.valid = valid;
		dialog.isNew = isNew;
		dialog.positioned = positioned;
	}

	@Test
	void enabledAsTheDialogStateSays() {
		state(false, true, false, true); // a stored DTO shown unchanged
		assertEquals(List.of(true, false, true, false), List.of(enabled(RksvNewItemAction.class),
				enabled(RksvSaveItemAction.class), enabled(RksvDeleteItemAction.class), enabled(RksvCancelItemAction.class)));
		assertEquals(List.of("DTO DELETABLE", "ENTITY DELETABLE"), asked.subList(asked.size() - 2, asked.size()));
		state(true, true, true, false); // a new DTO being edited
		assertEquals(List.of(false, true, false, true), List.of(enabled(RksvNewItemAction.class),
				enabled(RksvSaveItemAction.class), enabled(RksvDeleteItemAction.class), enabled(RksvCancelItemAction.class)));
		state(true, false, true, false); // invalid input
		assertEquals(false, enabled(RksvSaveItemAction.class));
		context.remove(IE4Dialog.class);
		assertEquals(false, enabled(RksvNewItemAction.class));
	}

	/** Another user's rights are asked anew, not taken from the user before. */
	@Test
	void eachUsersOwnRightsDecide() {
		state(true, true, true, false);
		assertEquals(true, enabled(RksvSaveItemAction.class));
		state(false, true, false, true);
		assertEquals(List.of(true, true), List.of(enabled(RksvNewItemAction.class), enabled(RksvDeleteItemAction.class)));
		// Swapping the access service in the same context reaches the later checks, because
		// enabled injects a freshly made action each time.
		context.set(IUserAccessService.class, (group, action, className) -> false);
		assertEquals(List.of(false, false), List.of(enabled(RksvNewItemAction.class), enabled(RksvDeleteItemAction.class)));
		state(true, true, true, false);
		assertEquals(false, enabled(RksvSaveItemAction.class));
	}

	@Test
	void executeSendsTheDialogAction() {
		List<EventDispatcherEvent> events = new ArrayList<>();
		context.get(IEventDispatcher.class).addEventReceiver(events::add);
		// events.get(0), read right after Execute, depends on the dispatcher delivering the event
		// during sendEvent.
		ContextInjectionFactory.invoke(ContextInjectionFactory.make(RksvSaveItemAction.class, context), Execute.class,
				context);
		EventDispatcherEvent event = events.get(0);
		assertEquals(EventDispatcherEvent.EventDispatcherCommand.ACTION, event.getCommand());
		// The topic is the value stored under TOOLBAR_UUID in the constructor.
		assertEquals("dialog-toolbar", event.getTopic());
		assertEquals(DialogActionEnum.DIALOG_ACTION_SAVE,
				event.getData().get(EventDispatcherEvent.EventDispatcherDataTag.BUTTON_ID));
	}

	@Test
	void commandsProviderRegistersTheCommandsAndHandlers() {
		MApplication application = context.get(MApplication.class);
		new CommandsProvider().init(application);
		// CommandsProvider.init is expected to register six commands, the save action as the
		// second handler and rksvSaveItem as the first key binding of the first binding table.
		assertEquals(6, application.getCommands().size());
		assertEquals("bundleclass://net.pelnono.pos.rksv.ui.actions/net.pelnono.pos.rksv.ui.actions.RksvSaveItemAction",
				application.getHandlers().get(1).getContributionURI());
		MKeyBinding binding = (MKeyBinding) application.getBindingTables().get(0).getBindings().get(0);
		assertEquals("rksvSaveItem", binding.getCommand().getCommandName());
	}
}
