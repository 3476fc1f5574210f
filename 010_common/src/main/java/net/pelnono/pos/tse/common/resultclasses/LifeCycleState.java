package net.pelnono.pos.tse.common.resultclasses;

import net.pelnono.pos.tse.common.exceptions.ErrorTSEResponseDataInvalid;

/**
 * The State of the TSE Hardware
 * 
 */
public enum LifeCycleState {
	/**
	 * The TSE state is unknown
	 */
	unknown, 
	
	/**
	 * The TSE state is not initialized
	 */
	notInitialized,
	
	/**
	 * The TSE is in the state noTime.
	 */
	noTime,
	
	/**
	 * The TSE is in the state active
	 */
	active,
	
	/**
	 * The TSE is in the state deactivated
	 */
	deactivated,
	
	/**
	 * The TSE is in the state disabled
	 */
	disabled;

	/**
	 * Returns the enum value of this ordinal.
	 * 
	 * @param value value of the enum value (has to be the ordinal)
	 * @returns LifecycleState as enum
	 * @throws ErrorTSEResponseDataInvalid when the value of the TSE has no corresponding
	 *                                     enum value in this class
	 */
	public static LifeCycleState from(byte value) throws ErrorTSEResponseDataInvalid {
		for (LifeCycleState v : values()) {
			if (v.ordinal() == value) {
				return v;
			}
		}

		throw new ErrorTSEResponseDataInvalid();
	}

}
