/*
 * Builds the RKSV table parts in a host-like part context and checks what they show. For turnovers
 * and exports it checks the row counts. For protocols it checks the register filter and that the
 * export tool item becomes enabled after a selection. It also checks that the export supplier
 * returns JSON for the selected receipt only.
 */
package net.pelnono.pos.rksv.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.VerticalLayout;

import net.pelnono.pos.rksv.ui.actions.CommandsProvider;
import net.pelnono.pos.rksv.ui.tables.RksvExportsTable;
import net.pelnono.pos.rksv.ui.tables.RksvProtocolsTable;
import net.pelnono.pos.rksv.ui.tables.RksvTurnoversTable;
import net.pelnono.pos.stubs.e4.ToolBarPresentationEngine;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledToolItem;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.osbp.blob.component.LazyFileDownloader;
import org.eclipse.osbp.runtime.common.event.EventDispatcherEvent;
import org.eclipse.osbp.runtime.common.event.IEventDispatcher;
import org.eclipse.osbp.runtime.common.event.SelectionStore;
import org.eclipse.osbp.xtext.table.common.CellSetFilterTable;
import org.junit.jupiter.api.Test;

class PartsTest {

	/**
	 * Finds the first CellSetFilterTable, depth first, under the context's VerticalLayout.
	 */
	private static CellSetFilterTable table(IEclipseContext context) {
		return UiHost.find(context.get(VerticalLayout.class), CellSetFilterTable.class).orElseThrow();
	}

	@Test
	void turnoversAndExportsPartsShowTheirRows() {
		IEclipseContext context = UiHost.partContext();
		ContextInjectionFactory.make(RksvTurnoversTable.class, context);
		// One turnover row is seeded.
		assertEquals(1, table(context).size());
		context = UiHost.partContext();
		ContextInjectionFactory.make(RksvExportsTable.class, context);
		// Other tests can add export rows, so the expected count is read from the database instead
		// of being fixed.
		assertEquals(((Number) UiHost.EMF.createEntityManager().createQuery("select count(e) from RksvExports e")
				.getSingleResult()).intValue(), table(context).size());
	}

	@Test
	void protocolsFilterSelectAndExportTheSelectedReceipt() throws IOException {
		IEclipseContext context = UiHost.partContext();
		// Runs before the part is made, on the same application that the part context holds.
		new CommandsProvider().init(context.get(MApplication.class));
		List<EventDispatcherEvent> events = new ArrayList<>();
		// Records every event the dispatcher sends, so the selection event can be checked later.
		context.get(IEventDispatcher.class).addEventReceiver(events::add);
		ContextInjectionFactory.make(RksvProtocolsTable.class, context);
		assertEquals(3, table(context).size());

		// the register filter narrows the rows
		ComboBox register = UiHost.find(context.get(VerticalLayout.class), ComboBox.class).orElseThrow();
		// Picking register A leaves that register's two receipts.
		register.setValue("A");
		CellSetFilterTable table = table(context);
		assertEquals(2, table.size());
		assertEquals(8, table.getVisibleColumns().length);

		// the tool item of the export is disabled until a receipt is selected
		MPart part = context.get(MPart.class);
		// The export is the fourth item on the part's toolbar.
		MHandledToolItem item = (MHandledToolItem) part.getToolbar().getChildren().get(3);
		Button button = (Button) item.getWidget();
		assertFalse(button.isEnabled());
		// The button carries a LazyFileDownloader.
		assertTrue(button.getExtensions().stream().anyMatch(LazyFileDownloader.class::isInstance));

		// Selecting item id 1 stores the selection in the perspective context under the row-number
		// key and dispatches a SELECT event that carries the same id.
		table.setValue(1);
		Object selected = SelectionStore.getSelectionFromPerspectiveContext(part,
				"net.pelnono.pos.rksv.model.entities.RksvProto.numOfRow");
		assertEquals(EventDispatcherEvent.EventDispatcherCommand.SELECT, events.get(events.size() - 1).getCommand());
		assertEquals(selected, events.get(events.size() - 1).getData().get(EventDispatcherEvent.EventDispatcherDataTag.ID));
		((ToolBarPresentationEngine) context.get(IPresentationEngine.class)).updateEnablement();
		assertTrue(button.isEnabled());

		// what the downloader hands out: the export of the selected receipt only
		StreamResource resource = new RKSVExportFileSupplier(part).get();
		ByteArrayOutputStream json = new ByteArrayOutputStream();
		resource.getStreamSource().getStream().transferTo(json);
		String text = json.toString(StandardCharsets.UTF_8);
		assertEquals("rksv_export.json", resource.getFilename());
		// Column 4 holds the receipt's code; row 1 is the selected receipt and row 0 is the other
		// register-A receipt.
		String shown = (String) table.getContainerProperty(1, 4).getValue();
		String other = (String) table.getContainerProperty(0, 4).getValue();
		// The export holds the selected code as a one-element JSON array and nothing from the
		// other receipt.
		assertTrue(text.contains("[\"" + shown + "\"]"), text);
		assertFalse(text.contains(other), text);
	}
}
