/*
 * Wraps a javax.smartcardio card object held as a plain Object and reaches it only through
 * reflection, so nothing here refers to javax.smartcardio at compile time. getBasicChannel finds
 * the class and method by name on each call and returns the channel in a CardChannel wrapper, or
 * null on any failure.
 */
package net.pelnono.pos.rksv.smartcardiowrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Card {

	/** the wrapped type javax.smartcardio.Card */
	private Object originalCard;

	/**
	 * creates a Wrapper
	 * @param originalCard the original card to wrap
	 */
	public Card(Object originalCard) {
		this.originalCard = originalCard;
	}

	/**
	 * get the wrapped card channel
	 * @return the wrapped card channel
	 */
	public CardChannel getBasicChannel() {
		try {
			Class<?> originalCardClass = Class.forName("javax.smartcardio.Card");
			Method getBasicChannelMethod = originalCardClass.getMethod("getBasicChannel");
			Object originalBasicChannel = getBasicChannelMethod.invoke(originalCard);
			return (originalBasicChannel==null ? null : new CardChannel(originalBasicChannel));
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			// Any failure becomes null, including an error from the card itself, which arrives
			// wrapped in InvocationTargetException.
			e.printStackTrace();
			return null;
		}
	}
}
