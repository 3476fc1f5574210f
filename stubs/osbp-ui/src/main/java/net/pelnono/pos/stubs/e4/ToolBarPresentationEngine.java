/*
 * Stand-in for the host's Vaadin presentation engine (vaaclipse, served by no registry), for tool
 * bars only: a tool bar becomes a row of buttons, each the widget of its item. A direct item runs
 * its object's @Execute; a handled item runs the handler that the application registers for its
 * command (the class named at the end of the handler's contribution URI), made in a context that
 * holds the item, with @CanExecute deciding whether its button is enabled.
 */
package net.pelnono.pos.stubs.e4;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationElement;
import org.eclipse.e4.ui.model.application.commands.MHandler;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectToolItem;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledToolItem;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBar;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.model.application.ui.menu.MToolItem;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;

public class ToolBarPresentationEngine implements IPresentationEngine {

	private static final Logger log = LoggerFactory.getLogger(ToolBarPresentationEngine.class);

	private final List<Runnable> enablements = new ArrayList<>();

	public Object createGui(MUIElement element, Object parentWidget, IEclipseContext parentContext) {
		if (!(element instanceof MToolBar)) {
			throw new UnsupportedOperationException("renders tool bars only: " + element);
		}
		HorizontalLayout bar = new HorizontalLayout();
		bar.setSpacing(true);
		for (MToolBarElement child : ((MToolBar) element).getChildren()) {
			MToolItem item = (MToolItem) child;
			Button button = new Button(item.getLabel());
			button.setId(item.getElementId());
			item.setWidget(button);
			bar.addComponent(button);
			if (item instanceof MDirectToolItem) {
				Object handler = ((MDirectToolItem) item).getObject();
				button.addClickListener(e -> ContextInjectionFactory.invoke(handler, Execute.class, parentContext));
			} else if (item instanceof MHandledToolItem) {
				IEclipseContext itemContext = parentContext.createChild(item.getElementId());
				itemContext.set(MHandledToolItem.class, (MHandledToolItem) item);
				Object handler = handler((MHandledToolItem) item, itemContext);
				if (handler != null) {
					button.addClickListener(e -> ContextInjectionFactory.invoke(handler, Execute.class, itemContext));
					Runnable enablement = () -> button
							.setEnabled(Boolean.TRUE.equals(ContextInjectionFactory.invoke(handler, CanExecute.class, itemContext, true)));
					enablements.add(enablement);
					enablement.run();
				}
			}
		}
		element.setWidget(bar);
		return bar;
	}

	private static Object handler(MHandledToolItem item, IEclipseContext context) {
		MApplication application = context.get(MApplication.class);
		if (application == null || item.getCommand() == null) {
			return null;
		}
		for (MHandler handler : application.getHandlers()) {
			if (handler.getCommand() == item.getCommand()) {
				String uri = handler.getContributionURI();
				try {
					Class<?> handlerClass = Class.forName(uri.substring(uri.lastIndexOf('/') + 1));
					return ContextInjectionFactory.make(handlerClass, context);
				} catch (ClassNotFoundException e) {
					log.error("handler {}", uri, e);
				}
			}
		}
		return null;
	}

	/** Asks each handled item's @CanExecute again, as the host does after a change of state. */
	public void updateEnablement() {
		enablements.forEach(Runnable::run);
	}

	public Object createGui(MUIElement element) {
		return createGui(element, null, null);
	}

	public void removeGui(MUIElement element) {
		element.setWidget(null);
	}

	public void focusGui(MUIElement element) {
	}

	public Object run(MApplicationElement uiRoot, IEclipseContext appContext) {
		throw new UnsupportedOperationException();
	}

	public void stop() {
	}
}
