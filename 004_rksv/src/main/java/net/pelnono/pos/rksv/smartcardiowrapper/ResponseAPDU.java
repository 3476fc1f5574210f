/*
 * Reads a card's reply through a wrapped javax.smartcardio response object, by reflection.
 * CardChannel.transmit creates it, and the getters return the body and the status word, whole or
 * as its two bytes. Each call looks up the javax class and method again, and a failed call prints
 * its stack trace and returns null for data or 0 for the status values.
 */
package net.pelnono.pos.rksv.smartcardiowrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ResponseAPDU {

	/** the wrapped type javax.smartcardio.ResponseAPDU */
	private Object originalResponseAPDU;

	/**
	 * creates a Wrapper
	 * @param originalResponseAPDU the original response apdu to wrap
	 */
	public ResponseAPDU(Object originalResponseAPDU) {
		this.originalResponseAPDU = originalResponseAPDU;
	}

	/**
	 * calls getData on the original
	 * @return the data of the original
	 */
	public byte[] getData() {
		try {
			Class<?> originalResponseAPDUClass = Class.forName("javax.smartcardio.ResponseAPDU");
			Method getDataMethod = originalResponseAPDUClass.getMethod("getData");
			// The body without the two trailing status bytes.
			return (byte[]) getDataMethod.invoke(originalResponseAPDU);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * calls getSW on the original
	 * @return the SW of the original
	 */
	public int getSW() {
		try {
			Class<?> originalResponseAPDUClass = Class.forName("javax.smartcardio.ResponseAPDU");
			Method getSWMethod = originalResponseAPDUClass.getMethod("getSW");
			// The full status word, SW1 shifted left by 8 and combined with SW2; a reply ending in
			// 0x90 0x00 gives 0x9000.
			return (int) getSWMethod.invoke(originalResponseAPDU);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			// Here 0 stands for a failed call, so callers cannot tell it apart from a reply whose
			// status bytes are both zero.
			return 0;
		}
	}

	/**
	 * calls getSW1 on the original
	 * @return the SW1 of the original
	 */
	public int getSW1() {
		try {
			Class<?> originalResponseAPDUClass = Class.forName("javax.smartcardio.ResponseAPDU");
			Method getSW1Method = originalResponseAPDUClass.getMethod("getSW1");
			// The first status byte, in the range 0 to 255.
			return (int) getSW1Method.invoke(originalResponseAPDU);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * calls getSW2 on the original
	 * @return the SW2 of the original
	 */
	public int getSW2() {
		try {
			Class<?> originalResponseAPDUClass = Class.forName("javax.smartcardio.ResponseAPDU");
			Method getSW2Method = originalResponseAPDUClass.getMethod("getSW2");
			// The second status byte, in the range 0 to 255; together with SW1 it rebuilds the
			// full word as getSW1() * 256 + getSW2().
			return (int) getSW2Method.invoke(originalResponseAPDU);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * the original's text (length and status word), as shown in the log lines
	 */
	@Override
	public String toString() {
		return String.valueOf(originalResponseAPDU);
	}
}
