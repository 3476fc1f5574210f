/*
 * Stand-in for the OSBP base of Vaadin parts (the host is served by no registry): builds the view
 * into the part's layout (createView, then the first rendering through createComponents) and gives
 * the part's context, model elements and the security prompt.
 */
package org.eclipse.osbp.osgi.hybrid.api;

import java.util.List;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.osbp.dsl.common.datatypes.IDto;

import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

public abstract class AbstractHybridVaaclipseView {

	private final VerticalLayout parent;
	private final IEclipseContext context;
	private final MApplication application;

	public AbstractHybridVaaclipseView(VerticalLayout parent, IEclipseContext context, MApplication application) {
		this.parent = parent;
		this.context = context;
		this.application = application;
	}

	public abstract void createView(VerticalLayout parent);

	public abstract void createComponents();

	public void initView() {
		createView(parent);
		renderData();
	}

	public void destroyView() {
		parent.removeAllComponents();
	}

	public void renderData() {
		createComponents();
	}

	public IEclipseContext getContext() {
		return context;
	}

	public MApplication getApplication() {
		return application;
	}

	public MPart getPart() {
		return context.get(MPart.class);
	}

	public MPerspective getPerspective() {
		return context.get(MPerspective.class);
	}

	@SuppressWarnings("rawtypes")
	public Class getTaskOperativeDtoClass() {
		return null;
	}

	public List<IDto> getTaskInitialOperativeDtos() {
		return null;
	}

	public void promptSecurityMessage(String message, AbstractLayout area) {
		area.removeAllComponents();
		area.addComponent(new Label(message));
	}
}
