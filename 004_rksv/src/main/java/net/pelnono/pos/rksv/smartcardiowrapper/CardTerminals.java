/*
 * Wraps the javax.smartcardio collection of card readers by reflection, so callers can find one
 * reader by name or list them all, each returned as a CardTerminal wrapper. Both methods look up
 * the javax class and method on every call, and on any failure they print the stack trace and
 * return null.
 */
package net.pelnono.pos.rksv.smartcardiowrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CardTerminals {

	/** the wrapped type javax.smartcardio.CardTerminals */
	private Object originalCardTerminals;

	/**
	 * creates a Wrapper
	 * @param originalCardTerminals the original card terminals
	 */
	public CardTerminals(Object originalCardTerminals) {
		this.originalCardTerminals = originalCardTerminals;
	}

	/**
	 * get a wrapped terminal via name of that terminal
	 * @param name the name of the terminal to lookup
	 * @return the wrapped terminal, null if not found
	 */
	public CardTerminal getTerminal(String name) {
		try {
			Class<?> originalCardTerminalsClass = Class.forName("javax.smartcardio.CardTerminals");
			Method getTerminalMethod = originalCardTerminalsClass.getMethod("getTerminal", String.class);
			Object originalTerminal = getTerminalMethod.invoke(originalCardTerminals, name);
			// A name with no matching reader gives null, the same value a failure gives.
			return (originalTerminal==null ? null : new CardTerminal(originalTerminal));
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * returns the list of wrapped terminals
	 * @return the list of wrapped terminals
	 */
	public List<CardTerminal> list() {
		try {
			Class<?> originalCardTerminalsClass = Class.forName("javax.smartcardio.CardTerminals");
			Method listMethod = originalCardTerminalsClass.getMethod("list");
			List<?> originalTerminalList = (List<?>)listMethod.invoke(originalCardTerminals);
			// A new list is built on each call, so adding or removing items here does not change
			// the readers seen by the wrapped object.
			List<CardTerminal> wrappedList = new ArrayList<CardTerminal>();
			// An empty result gives an empty list, so null from this method means a failure such
			// as an error from the reader system, not zero readers.
			for(Object item: originalTerminalList) {
				wrappedList.add(new CardTerminal(item));
			}
			return wrappedList;
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}
	}
}
