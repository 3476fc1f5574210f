/*
 * Stand-in for the OSBP host's entity marker type (the host is served by no registry).
 */
package org.eclipse.osbp.dsl.common.datatypes;

public interface IEntity {
}
