/*
 * Builds a downloadable stream resource holding the RKSV export for the row selected in a table
 * part. get reads the selected row number from the perspective selection store and hands it to the
 * RKSV client export. It registers the returned bytes as a blob named rksv_export.json and returns
 * that blob's resource, or null when nothing is selected or the export fails.
 */
package net.pelnono.pos.rksv.ui;

import com.vaadin.server.StreamResource;

import java.io.ByteArrayInputStream;
import java.util.function.Supplier;

import net.pelnono.pos.rksv.client.RKSVClient;
import net.pelnono.pos.rksv.common.exceptions.RKSVClientException;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.osbp.blob.service.BlobService;
import org.eclipse.osbp.runtime.common.event.SelectionStore;
import org.eclipse.osbp.ui.api.customfields.IBlobService;

public class RKSVExportFileSupplier implements Supplier<StreamResource> {
	
	private MPart tablePartForSelection;

	public RKSVExportFileSupplier(MPart tablePartForSelection) {
		this.tablePartForSelection = tablePartForSelection;
	}

	public StreamResource get() {

		// The stored selection must be a Long or null, because any other type fails this cast.
		Long id = (Long) SelectionStore.getSelectionFromPerspectiveContext(tablePartForSelection,
				"net.pelnono.pos.rksv.model.entities.RksvProto.numOfRow");

		byte[] dataForExport;
		if (id != null) {
			try {
				dataForExport = RKSVClient.exportData(id, id, 1, null);
			} catch (RKSVClientException e) {
				// A client failure yields null, the same result as an empty selection, so callers
				// cannot tell the two cases apart.
				return null;
			}

			ByteArrayInputStream fileStream = new ByteArrayInputStream(dataForExport);

			// A new blob service is created on every call.
			IBlobService blobService = new BlobService();
			String blobId = blobService.createBlobMapping(fileStream, "rksv_export.json", null, true);
			return blobService.getResource(blobId, 0, true);
		} else {
			return null;
		}
	}

}
