/*
 * Before an export record is saved, fetches RKSV export data for one cash register over a date
 * range and stores it as a blob named rksv_export.json. The blob id is written into the
 * RksvExportsDto bound as "main". The cash register number is first resolved to its id through the
 * registered synchronizer. A ProgressMessage runs on its own thread during the export and is
 * stopped in a finally block even when the export fails.
 */
package net.pelnono.pos.rksv.ui.functionlibraries;

import com.vaadin.ui.UI;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import net.pelnono.pos.rksv.client.RKSVClient;
import net.pelnono.pos.rksv.model.dtos.RksvExportsDto;
import net.pelnono.pos.rksv.ui.SecurityDeviceConfigSynchronizerWrapper;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.osbp.blob.service.BlobService;
import org.eclipse.osbp.ecview.core.common.context.IViewContext;
import org.eclipse.osbp.runtime.web.vaadin.common.progress.ProgressMessage;
import org.eclipse.osbp.ui.api.customfields.IBlobService;
import org.eclipse.osbp.ui.api.functionlibrary.IFunctionLibraryGroup;
import org.eclipse.osbp.ui.api.metadata.IDSLMetadataService;
import org.eclipse.osbp.ui.api.user.IUser;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RksvExportDialog implements IFunctionLibraryGroup {

	private static Logger log = LoggerFactory
			.getLogger("functiongroup." + RksvExportDialog.class.getName());

	/**
	 * Leaves the cash register id unchanged when no synchronizer is registered.
	 */
	public static final void extendByCashRegisterId(RksvExportsDto exportParams) {
		String cashRegisterNumber = exportParams.getCashRegisterNumber();
		if (SecurityDeviceConfigSynchronizerWrapper.synchronizer != null) {
			exportParams.setCashRegisterId(
					SecurityDeviceConfigSynchronizerWrapper.synchronizer.getCashRegisterUUID(cashRegisterNumber));
		}
	}

	public static final boolean exportDialogPreSave(Object clazz, IEclipseContext context) {
		try {
			IBlobService blobService = new BlobService();
			if(blobService == null) {
				return false;
			}
			IViewContext viewContext = context.get(IViewContext.class);
			Object bean = viewContext.getBean("main");
			RksvExportsDto exportParams = (RksvExportsDto) bean;
			IUser user = (IUser) viewContext.getService(IUser.class.getName());

			extendByCashRegisterId(exportParams);

			Date tempStartTime = exportParams.getStartDate();
			Date tempEndTime = exportParams.getEndDate();

			Instant startTime;
			Instant endTime;

			// A missing start date becomes the epoch, and a missing end date becomes 1 January
			// 3000 in the default time zone, so an open bound imposes no practical limit.
			if (tempStartTime == null) {
				tempStartTime = new Date(0);
			}

			if (tempEndTime == null) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, 3000); // far-future end date when none is given
				cal.set(Calendar.MONTH, Calendar.JANUARY);
				cal.set(Calendar.DATE, 1);
				tempEndTime = cal.getTime();
			}

			ZoneId timezone = ZoneId.of("Europe/Berlin");
			

			// Both dates are cut to whole days in Europe/Berlin. The start becomes midnight of its
			// own day, and the end becomes midnight of the following day. For example, an end date
			// of 10 March 15:00 Berlin time yields 11 March 00:00 Berlin, so the range reaches
			// past the whole end day.
			startTime = tempStartTime.toInstant().atZone(timezone).toLocalDate().atStartOfDay().atZone(timezone).toInstant();
			endTime = tempEndTime.toInstant().atZone(timezone).toLocalDate().atStartOfDay().plusDays(1).atZone(timezone).toInstant();

			IDSLMetadataService metadataService = RKSVClient.getMetadataService();
			UI current = UI.getCurrent();
			ProgressMessage progressMessage = new ProgressMessage(metadataService, user, current);
			progressMessage.setRefreshInterval(1000);
			Thread progressMessageThread = new Thread(progressMessage);
			progressMessageThread.start();
			try {

			final byte[] dataForExport = RKSVClient.exportData(exportParams.getCashRegisterId(), startTime,
					endTime, Integer.MAX_VALUE, null);

			InputStream fileStream = new ByteArrayInputStream(dataForExport);

			String blobId = blobService.createBlobMapping(fileStream, "rksv_export.json", null, true);
			exportParams.setExportFile(blobId);
			
			} finally {
				progressMessage.stop();
			}

			return true;
		} catch (Throwable e) {
			// Any checked or unchecked failure is rethrown unchanged, so callers see the original
			// exception rather than a false return.
			throw Exceptions.sneakyThrow(e);
		}
	}

}
