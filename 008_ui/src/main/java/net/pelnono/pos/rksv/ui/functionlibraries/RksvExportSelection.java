/*
 * Decides whether exporting the selected row is enabled, and on the first check wires the lazy
 * downloader to the tool item's button.
 */
package net.pelnono.pos.rksv.ui.functionlibraries;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.osbp.blob.component.LazyFileDownloader;
import org.eclipse.osbp.runtime.common.event.SelectionStore;
import org.eclipse.osbp.ui.api.functionlibrary.IFunctionLibraryGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RksvExportSelection implements IFunctionLibraryGroup {

  private static Logger log = LoggerFactory.getLogger("functiongroup." + RksvExportSelection.class.getName());

  /**
   * The downloader is created once and cached in the context, so later calls reuse it instead of
   * extending the button again. The result is true only when the perspective selection store holds
   * a value for the RksvProto numOfRow key; that value is cast to Long.
   */
  public static final Boolean exportSelectionAllowed(IEclipseContext context) {
    MPart part = context.get(MPart.class);

    LazyFileDownloader existingDownloader = context.get(LazyFileDownloader.class);
    boolean downloaderMissing = existingDownloader == null;
    if (downloaderMissing) {
      LazyFileDownloader lazyDownloader = ExportFunctions.prepareDownloader(context, part);
      context.set(LazyFileDownloader.class, lazyDownloader);
    }

    Object selection = SelectionStore.getSelectionFromPerspectiveContext(part,
        "net.pelnono.pos.rksv.model.entities.RksvProto.numOfRow");
    Long currentlySelectedId = (Long) selection;
    return currentlySelectedId != null;
  }

  public static final Boolean exportSelection(IEclipseContext context) {
    return true;
  }

}
