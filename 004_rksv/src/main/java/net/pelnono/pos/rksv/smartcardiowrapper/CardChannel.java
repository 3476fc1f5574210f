/*
 * Sends a command to a card over a wrapped javax.smartcardio channel, by reflection. The
 * CommandAPDU wrapper supplies its inner object, the reflective transmit call returns the raw
 * response, and that response is handed back wrapped in ResponseAPDU.
 */
package net.pelnono.pos.rksv.smartcardiowrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CardChannel {

	/** the wrapped type javax.smartcardio.CardChannel */
	private Object originalCardChannel;

	/**
	 * creates a Wrapper
	 * @param originalCardChannel the original card channel to wrap
	 */
	public CardChannel(Object originalCardChannel) {
		this.originalCardChannel = originalCardChannel;
	}

	/**
	 * wrapped method for transmit
	 * @param apdu the wrapped CommandAPDU to be sent
	 * @return ResponseAPDU the wrapped response APDU 
	 */
	public ResponseAPDU transmit(CommandAPDU apdu) {
		try {
			Class<?> originalCardChannelClass = Class.forName("javax.smartcardio.CardChannel");
			Class<?> originalCommandAPDUClass = Class.forName("javax.smartcardio.CommandAPDU");
			// The parameter type must be the javax CommandAPDU class itself, because getMethod
			// matches exact declared parameter types, not the wrapper.
			Method transmitMethod = originalCardChannelClass.getMethod("transmit", originalCommandAPDUClass);
			Object originalResponseAPDU = transmitMethod.invoke(originalCardChannel, apdu.getOriginalCommandAPDU());
			// Unlike the other wrappers, the result is wrapped with no null check.
			return new ResponseAPDU(originalResponseAPDU);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			// An error raised by the card during transmit arrives as InvocationTargetException, so
			// callers see only null.
			return null;
		}
	}
}
