/*
 * Stand-in for the OSBP host's UI session (the host is served by no registry).
 */
package org.eclipse.osbp.runtime.common.session;

public interface ISession {
}
