package net.pelnono.pos.rksv.ui;

import java.util.List;

/**
 * Wrapper interface to synchronize the rksv security devices with the 
 * configured security device in the entity database
 *
 */
public interface ISecurityDeviceConfigSynchronizer {
	void generateRksvSecurityDeviceConfig(String storedCashRegisterId);

	void deleteNonExistentDevices(List<?> addedClientDevices);
	
	String getCashRegisterUUID(String uuid);
}
