/*
 * Holds one static, publicly assignable synchronizer, which stays null until assigned.
 */
package net.pelnono.pos.rksv.ui;

public class SecurityDeviceConfigSynchronizerWrapper {
	public static ISecurityDeviceConfigSynchronizer synchronizer = null;
}
