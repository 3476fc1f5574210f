/*
 * Gives one process-wide entry point to the default javax.smartcardio terminal factory, reached by
 * reflection. Creating the single instance fetches the javax default factory once into a static
 * field. terminals() then asks that factory for its card readers and returns them wrapped as
 * CardTerminals.
 */
package net.pelnono.pos.rksv.smartcardiowrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TerminalFactory {
	
	/** factory is singleton */
	public final static TerminalFactory SINGLE_INSTANCE = new TerminalFactory();
	
	/** def instance of the original factory */
	private static Object originalTerminalFactory;
	
	/**
	 * creates the wrapped default instance 
	 */
	private TerminalFactory() {
		try {
			Class<?> originalTerminalFactoryClass = Class.forName("javax.smartcardio.TerminalFactory");
			Method getDefaultMethod = originalTerminalFactoryClass.getMethod("getDefault");
			// getDefault is static, so the receiver passed to invoke is ignored; on failure the
			// stack trace is printed and the field stays null.
			originalTerminalFactory = getDefaultMethod.invoke(originalTerminalFactoryClass);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * expose default instance of wrapped factory
	 * @return the default instance of the wrapped factory
	 */
	public static TerminalFactory getDefault() {
		return SINGLE_INSTANCE;
	}

	/**
	 * get the wrapped terminals of the default wrapped factory
	 * @return the wrapped terminals
	 */
	public CardTerminals terminals() {
		try {
			Class<?> originalTerminalFactoryClass = Class.forName("javax.smartcardio.TerminalFactory");
			Method terminalsMethod = originalTerminalFactoryClass.getMethod("terminals");
			Object originalTerminals = terminalsMethod.invoke(originalTerminalFactory);
			// The readers object is wrapped only when the factory returns one.
			return (originalTerminals==null ? null : new CardTerminals(originalTerminals));
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}
	}
}
