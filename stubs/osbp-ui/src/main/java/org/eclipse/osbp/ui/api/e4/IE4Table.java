/*
 * Stand-in for the OSBP host's table part type (the host is served by no registry): a table puts
 * itself into its context under this type.
 */
package org.eclipse.osbp.ui.api.e4;

public interface IE4Table {
}
