/*
 * Builds a javax.smartcardio command APDU by reflection and keeps it so CardChannel.transmit can
 * pass the inner object on. The wrapper keeps no copy of the fields; getBytes reads the encoded
 * command back from the inner object.
 */
package net.pelnono.pos.rksv.smartcardiowrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CommandAPDU {

	/** the command apdu original instance */
	private Object originalCommandAPDU;

	/**
	 * creates a Wrapper
	 */
	public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data,
			int offset, int length) {
		// Only length bytes of data starting at offset are sent; for example, a 10-byte array with
		// offset 2 and length 3 carries bytes 2, 3 and 4 as the command body.
		try {
			Class<?> originalCommandAPDUClass = Class.forName("javax.smartcardio.CommandAPDU");
			Constructor<?> getAPDUConstructor = originalCommandAPDUClass.getConstructor(int.class, int.class, int.class,int.class, byte[].class, int.class, int.class);
			// Values the javax constructor rejects, such as a slice that runs past the end of the
			// array, come back as InvocationTargetException; the catch then leaves
			// originalCommandAPDU null while the wrapper itself is still built.
			this.originalCommandAPDU = getAPDUConstructor.newInstance(cla, ins, p1, p2, data, offset, length);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * creates a Wrapper
	 */
	public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int offset, int length, int ne) {
		try {
			Class<?> originalCommandAPDUClass = Class.forName("javax.smartcardio.CommandAPDU");
			Constructor<?> getAPDUConstructor = originalCommandAPDUClass.getConstructor(int.class, int.class, int.class,int.class, byte[].class, int.class, int.class, int.class);
			// ne is the largest number of response bytes expected, passed on to the javax
			// constructor with the same signature.
			this.originalCommandAPDU = getAPDUConstructor.newInstance(cla, ins, p1, p2, data, offset, length, ne);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * get original command apdu instance
	 * @return the original command apdu instance
	 */
	public Object getOriginalCommandAPDU() {
		// Null when construction failed.
		return originalCommandAPDU;
	}

	/**
	 * get wrapped method getBytes
	 * @return the byte array of the wrapped original command apdu instance
	 */
	public byte[] getBytes() {
		try {
			Class<?> originalCommandAPDUClass = Class.forName("javax.smartcardio.CommandAPDU");
			Method getBytesMethod = originalCommandAPDUClass.getMethod("getBytes");
			// The encoded command from the javax object: the header bytes, then the length and
			// data fields and any expected-length field.
			return (byte[]) getBytesMethod.invoke(originalCommandAPDU);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}
	}	
}
