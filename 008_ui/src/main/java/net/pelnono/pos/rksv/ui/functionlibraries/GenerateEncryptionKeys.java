/*
 * Checks and fills the turnover encryption key of the RksvConfigurationDto bound as "main" in the
 * view context. Generation is allowed only while the key is null or empty. Generating writes a
 * random key, persists the DTO, reloads it, and binds the reloaded copy back into the view.
 */
package net.pelnono.pos.rksv.ui.functionlibraries;

import net.pelnono.pos.rksv.common.utils.EncryptionKeyGenerator;
import net.pelnono.pos.rksv.model.dtos.RksvConfigurationDto;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.osbp.dsl.dto.lib.impl.DtoServiceAccess;
import org.eclipse.osbp.ecview.core.common.context.IViewContext;
import org.eclipse.osbp.runtime.common.filter.DtoServiceException;
import org.eclipse.osbp.runtime.common.filter.IDTOService;
import org.eclipse.osbp.ui.api.functionlibrary.IFunctionLibraryGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GenerateEncryptionKeys implements IFunctionLibraryGroup {

  private static Logger log = LoggerFactory.getLogger("functiongroup." + GenerateEncryptionKeys.class.getName());

  /**
   * Requires the "main" bean to be an RksvConfigurationDto; a missing view context or another bean
   * type makes this throw instead of returning false.
   */
  public static final Boolean encryptionKeyGenerationAllowed(IEclipseContext context) {
    IViewContext viewContext = context.get(IViewContext.class);
    Object bean = viewContext.getBean("main");
    RksvConfigurationDto configuration = (RksvConfigurationDto) bean;
    return configuration.getEncryptionKey() == null || configuration.getEncryptionKey().equals("");
  }

  public static final Boolean generateEncryptionKey(IEclipseContext context) {
    try {
      IViewContext viewContext = context.get(IViewContext.class);
      Object bean = viewContext.getBean("main");
      RksvConfigurationDto configuration = (RksvConfigurationDto) bean;
      IDTOService<RksvConfigurationDto> configurationSrv = DtoServiceAccess.getService(RksvConfigurationDto.class);
      configuration.setEncryptionKey(EncryptionKeyGenerator.generateRandomTurnoverEncryptionKey());
      configurationSrv.update(configuration);

      // reload the configuration
      configuration = configurationSrv.reload(configuration);

      // Binding the reloaded DTO replaces the edited instance, so later reads of "main" see the
      // persisted values. Only DtoServiceException is turned into false; other runtime failures
      // propagate to the caller.
      viewContext.setBean("main", configuration);
      return true;
    } catch (DtoServiceException e) {
      log.error("generateEncryptionKey failed! ", e);
      return false;
    }
  }
}
