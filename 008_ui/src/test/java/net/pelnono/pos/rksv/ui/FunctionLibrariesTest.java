/*
 * Calls the RKSV dialogs' static hooks the way the host would. Each test puts a DTO into a view
 * context as the bean "main" and passes that context to a hook. The export test then lets the
 * exports part list the saved DTO. The key test reloads the stored configuration first. The
 * post-save test swaps in a recording synchronizer and must reset it afterwards.
 */
package net.pelnono.pos.rksv.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.pelnono.pos.rksv.common.utils.EncryptionKeyGenerator;
import net.pelnono.pos.rksv.model.dtos.RksvConfigurationDto;
import net.pelnono.pos.rksv.model.dtos.RksvExportsDto;
import net.pelnono.pos.rksv.ui.functionlibraries.GenerateEncryptionKeys;
import net.pelnono.pos.rksv.ui.functionlibraries.RksvConfigurationDialog;
import net.pelnono.pos.rksv.ui.functionlibraries.RksvExportDialog;
import net.pelnono.pos.rksv.ui.tables.RksvExportsTable;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.osbp.blob.service.BlobService;
import org.eclipse.osbp.dsl.dto.lib.impl.DtoServiceAccess;
import org.eclipse.osbp.ecview.core.common.context.IViewContext;
import org.eclipse.osbp.ecview.core.common.context.ViewContext;
import org.eclipse.osbp.ui.api.user.IUser;
import org.eclipse.osbp.xtext.table.common.CellSetFilterTable;
import org.junit.jupiter.api.Test;

import com.vaadin.ui.Link;
import com.vaadin.ui.VerticalLayout;

class FunctionLibrariesTest {

	/**
	 * Builds a fresh part context whose view context carries the bean as "main" and registers the
	 * part's user as a service.
	 */
	private static IEclipseContext dialog(Object bean) {
		IEclipseContext context = UiHost.partContext();
		ViewContext viewContext = new ViewContext();
		viewContext.setBean("main", bean);
		viewContext.registerService(IUser.class.getName(), context.get(IUser.class));
		context.set(IViewContext.class, viewContext);
		return context;
	}

	@Test
	void exportDialogStoresTheRegistersExportThatTheExportsPartLists() throws Exception {
		RksvExportsDto export = new RksvExportsDto();
		export.setCashRegisterNumber("A");
		export.setCashRegisterId("ID-A");
		// The first argument is null, and the hook still succeeds and sets the DTO's export file.
		assertTrue(RksvExportDialog.exportDialogPreSave(null, dialog(export)));

		// The export file is a key that BlobService resolves to the JSON bytes.
		String json = new String(new BlobService().getBytes(export.getExportFile()), StandardCharsets.UTF_8);
		// Only register A's receipts belong in the export, so register B's code must be absent.
		assertTrue(json.contains("codeA1") && json.contains("codeA2") && !json.contains("codeB1"), json);

		// the host's dialog saves the DTO; the exports part lists it with its file as a download
		DtoServiceAccess.getService(RksvExportsDto.class).update(export);
		IEclipseContext context = UiHost.partContext();
		ContextInjectionFactory.make(RksvExportsTable.class, context);
		CellSetFilterTable table = UiHost.find(context.get(VerticalLayout.class), CellSetFilterTable.class).orElseThrow();
		// Picks the row whose column 4 holds the same blob key as the saved export.
		Object row = table.getItemIds().stream()
				.filter(id -> export.getExportFile().equals(table.getContainerProperty(id, 4).getValue())).findFirst()
				.orElseThrow();
		// Column 4's generator turns the blob into a download link captioned with the file name.
		Link link = (Link) table.getColumnGenerator(4).generateCell(table, row, 4);
		assertEquals("rksv_export.json", link.getCaption());
	}

	@Test
	void generateEncryptionKeyStoresKeyAndChecksum() throws Exception {
		RksvConfigurationDto probe = new RksvConfigurationDto();
		probe.setId(UiHost.CONFIGURATION.getId());
		// Reloads the seeded configuration by its id, so the hook works on the stored row.
		RksvConfigurationDto configuration = DtoServiceAccess.getService(RksvConfigurationDto.class).reload(probe);
		IEclipseContext context = dialog(configuration);
		// Generation is allowed on the seeded configuration, which has no key set yet.
		assertTrue(GenerateEncryptionKeys.encryptionKeyGenerationAllowed(context));

		assertTrue(GenerateEncryptionKeys.generateEncryptionKey(context));
		RksvConfigurationDto stored = (RksvConfigurationDto) context.get(IViewContext.class).getBean("main");
		assertNotNull(stored.getEncryptionKey());
		// The checksum is derived from the key, so recomputing it must give the stored value.
		assertEquals(EncryptionKeyGenerator.computeEncryptionKeyChecksum(stored.getEncryptionKey()),
				stored.getEncryptionKeyChecksum());
		// Once a key is set, generation is refused.
		assertFalse(GenerateEncryptionKeys.encryptionKeyGenerationAllowed(context));
	}

	@Test
	void configurationPostSaveHandsTheConfigurationToTheSynchronizer() {
		List<Object> calls = new ArrayList<>();
		// Replaces the wrapper's static synchronizer with one that records the argument of each
		// call.
		SecurityDeviceConfigSynchronizerWrapper.synchronizer = new ISecurityDeviceConfigSynchronizer() {
			public void generateRksvSecurityDeviceConfig(String storedCashRegisterId) {
				calls.add(storedCashRegisterId);
			}

			public void deleteNonExistentDevices(List<?> addedClientDevices) {
				calls.add(addedClientDevices);
			}

			public String getCashRegisterUUID(String uuid) {
				return null;
			}
		};
		try {
			RksvConfigurationDto configuration = new RksvConfigurationDto();
			configuration.setName("till");
			assertTrue(RksvConfigurationDialog.configurationDialogPostSave(null, dialog(configuration)));
			// Post-save passes the configuration's name first as the register id and then as a
			// one-element list of devices.
			assertEquals(List.of("till", List.of("till")), calls);
		} finally {
			// The reset is in finally so that a failed assertion does not leave the recording
			// synchronizer in place for other tests.
			SecurityDeviceConfigSynchronizerWrapper.synchronizer = null;
		}
	}
}
