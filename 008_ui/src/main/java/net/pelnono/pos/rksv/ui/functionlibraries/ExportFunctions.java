/*
 * Attaches a lazy file download to the Vaadin button of the current handled tool item, with the
 * file content supplied by an RKSVExportFileSupplier built for the given part.
 */
package net.pelnono.pos.rksv.ui.functionlibraries;

import com.vaadin.ui.Button;

import net.pelnono.pos.rksv.ui.RKSVExportFileSupplier;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledToolItem;
import org.eclipse.osbp.blob.component.LazyFileDownloader;
import org.eclipse.osbp.ui.api.functionlibrary.IFunctionLibraryGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExportFunctions implements IFunctionLibraryGroup {

  private static Logger log = LoggerFactory.getLogger("functiongroup." + ExportFunctions.class.getName());

  /**
   * Requires the context to hold an MHandledToolItem whose widget is a Vaadin Button, or the
   * lookup or cast fails. The returned downloader lets the caller cache it so the button is
   * extended only once.
   */
  public static final LazyFileDownloader prepareDownloader(IEclipseContext context, MPart part) {
    MHandledToolItem item = context.get(MHandledToolItem.class);
    Object widget = item.getWidget();
    Button button = (Button) widget;
    RKSVExportFileSupplier layzFileSupplier = new RKSVExportFileSupplier(part);
    LazyFileDownloader lazyDownloader = new LazyFileDownloader(layzFileSupplier);
    lazyDownloader.extend(button);
    return lazyDownloader;
  }
}
