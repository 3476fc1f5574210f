/*
 * After a configuration dialog saves, asks the shared security device synchronizer, if one is
 * registered, to generate the device configuration for the saved RksvConfigurationDto's name. It
 * then removes device configurations whose names are no longer among the stored configurations.
 * Failures in either step are logged and do not change the result.
 */
package net.pelnono.pos.rksv.ui.functionlibraries;

import java.util.HashMap;
import java.util.List;

import net.pelnono.pos.rksv.client.RKSVClient;
import net.pelnono.pos.rksv.model.dtos.RksvConfigurationDto;
import net.pelnono.pos.rksv.model.dtos.service.RksvConfigurationDtoService;
import net.pelnono.pos.rksv.ui.SecurityDeviceConfigSynchronizerWrapper;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.osbp.dsl.dto.lib.impl.DtoServiceAccess;
import org.eclipse.osbp.ecview.core.common.context.IViewContext;
import org.eclipse.osbp.jpa.services.JPQL;
import org.eclipse.osbp.runtime.common.filter.IDTOService;
import org.eclipse.osbp.ui.api.functionlibrary.IFunctionLibraryGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RksvConfigurationDialog implements IFunctionLibraryGroup {

  private static Logger log = LoggerFactory.getLogger("functiongroup." + RksvConfigurationDialog.class.getName());

  /**
   * Loads only the name column of every RksvConfiguration through a parameterless JPQL query and
   * passes that list to the synchronizer to delete devices not in it. The synchronizer is used
   * without a null check, so a registered synchronizer is a precondition.
   */
  public static final void deleteObsoleteRksvSecurityDeviceConfigs() {

    IDTOService<RksvConfigurationDto> rksvConfigService = DtoServiceAccess.getService(RksvConfigurationDto.class);

    HashMap<String, Object> params = new HashMap<String, Object>();
    JPQL jpql = RksvConfigurationDtoService.createJPQL("select e.name from RksvConfiguration e", params);
    final List<?> rksvConfigs = rksvConfigService.findValues(jpql);

    SecurityDeviceConfigSynchronizerWrapper.synchronizer.deleteNonExistentDevices(rksvConfigs);

  }

  /**
   * Always returns true, so the save flow continues even when generation or cleanup throws. The
   * error is logged under the RKSVClient logger with the configuration name.
   */
  public static final boolean configurationDialogPostSave(Object clazz, IEclipseContext context) {
    IViewContext viewContext = context.get(IViewContext.class);
    Object bean = viewContext.getBean("main");
    RksvConfigurationDto configParams = (RksvConfigurationDto) bean;

    try {
      /*
       * If there's a registered Synchronizer service, we'll use that to call the generation of the SecurityDevice entity.
       */

      if (SecurityDeviceConfigSynchronizerWrapper.synchronizer != null) {
        SecurityDeviceConfigSynchronizerWrapper.synchronizer.generateRksvSecurityDeviceConfig(configParams.getName());
        deleteObsoleteRksvSecurityDeviceConfigs();
      }
    } catch (Exception e) {
      final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(RKSVClient.class);
      LOGGER.error("SecurityDevice entity for RksvConfiguration entity {} could not be generated.", configParams.getName(), e);
    }

    return true;
  }
}
