/*
 * Stand-in for the OSBP host's persistence mode (the host is served by no registry):
 * the kind of write that an entity's superindexes are updated for.
 */
package org.eclipse.osbp.dsl.common.datatypes;

public enum PersistenceMode {
	ADD, UPDATE, REMOVE
}
