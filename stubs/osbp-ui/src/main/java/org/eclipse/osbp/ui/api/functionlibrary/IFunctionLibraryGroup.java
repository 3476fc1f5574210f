/*
 * Stand-in for the OSBP function library group type (the host is served by no registry).
 */
package org.eclipse.osbp.ui.api.functionlibrary;

public interface IFunctionLibraryGroup {
}
