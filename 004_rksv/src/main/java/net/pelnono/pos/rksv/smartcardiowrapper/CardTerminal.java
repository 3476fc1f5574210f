/*
 * Wraps one javax.smartcardio card reader by reflection. It reports the reader's name, checks or
 * waits for card presence, and opens a connection that comes back as a Card wrapper, the start of
 * the Card to CardChannel chain. Every method looks up the javax class and method by name on each
 * call. Lookup failures are logged and mapped to null or false, while the two presence methods let
 * errors raised by the reader itself escape.
 */
package net.pelnono.pos.rksv.smartcardiowrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardTerminal {

 protected static final Logger LOGGER = LoggerFactory.getLogger(CardTerminal.class);

	/** the wrapped type javax.smartcardio.CardTerminal */
	private Object originalCardTerminal;

	/**
	 * creates a Wrapper
	 * @param originalCardTerminal the original card terminal to wrap
	 */
	public CardTerminal(Object originalCardTerminal) {
		this.originalCardTerminal = originalCardTerminal;
	}

	/**
	 * name of the terminal
	 * @return the wrapped name of the terminal
	 */
	public String getName() {
		try {
			Class<?> originalCardTerminalClass = Class.forName("javax.smartcardio.CardTerminal");
			Method getNameMethod = originalCardTerminalClass.getMethod("getName");
			return (String) getNameMethod.invoke(originalCardTerminal);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			// Logged with an empty message; the stack trace carries the detail.
			LOGGER.error("", e);
			return null;
		}
	}

	/**
	 * tries to connect to the terminal
	 * @param protocol one of "T=0", "T=1" or "T=CL"
	 * @return wrapped card instance, null if no card present
	 */
	public Card connect(String protocol) {
		try {
			Class<?> originalCardTerminalClass = Class.forName("javax.smartcardio.CardTerminal");
			Method connectMethod = originalCardTerminalClass.getMethod("connect", String.class);
			Object originalCard = connectMethod.invoke(originalCardTerminal, protocol);
			// A card is wrapped only when the call returns one; a connect error raised by the
			// reader comes back as InvocationTargetException and ends as null below.
			return (originalCard==null ? null : new Card(originalCard));
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			LOGGER.error("", e);
			return null;
		}
	}

	/**
	 * is a card inserted?
	 * @return true if card present else false
	 */
	public boolean isCardPresent() throws Exception {
		try {
			Class<?> originalCardTerminalClass = Class.forName("javax.smartcardio.CardTerminal");
			Method isCardPresentMethod = originalCardTerminalClass.getMethod("isCardPresent");
			// invoke returns a boxed Boolean, which this cast unboxes.
			return (boolean) isCardPresentMethod.invoke(originalCardTerminal);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException e) {
			LOGGER.error("", e);
			return false;
		}
	}

	/**
	 * wait for removal of a card
	 * @param timeOut the timeout
	 * @return true if card absent else false
	 */
	public boolean waitForCardAbsent(long timeOut) throws Exception {
		try {
			Class<?> originalCardTerminalClass = Class.forName("javax.smartcardio.CardTerminal");
			Method waitForCardAbsentMethod = originalCardTerminalClass.getMethod("waitForCardAbsent", long.class);
			// The long argument is boxed for invoke and matched to the primitive long parameter
			// looked up above. In javax.smartcardio a timeout of 0 waits without limit and a
			// negative one is rejected; that rejection arrives as InvocationTargetException, not
			// as the IllegalArgumentException caught below, which covers only a reflective
			// argument mismatch.
			return (boolean) waitForCardAbsentMethod.invoke(originalCardTerminal, timeOut);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException e) {
			LOGGER.error("", e);
			return false;
		}
	}	
}
