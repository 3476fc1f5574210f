/*
 * Stand-in for the OSBP id of historized entities (the host is served by no registry).
 */
package org.eclipse.osbp.runtime.common.historized;

public class UUIDHist {

	public String id;
}
