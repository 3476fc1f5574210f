/*
 * Stand-in for the OSBP host's dialog type (the host is served by no registry): actions find the
 * dialog under this type in the context and call its IsDirty/IsValid/IsNew/IsPositioned methods.
 */
package org.eclipse.osbp.ui.api.e4;

public interface IE4Dialog {
}
