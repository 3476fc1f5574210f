/*
 * Registers an empty IFunctionLibraryPackage as an OSGi declarative service component.
 */
package net.pelnono.pos.rksv.ui.functionlibraries;

import org.eclipse.osbp.ui.api.functionlibrary.IFunctionLibraryPackage;
import org.osgi.service.component.annotations.Component;

@Component(service = IFunctionLibraryPackage.class)
public final class FunctionLibraryPackage implements IFunctionLibraryPackage {
	
}
