/*
 * Stand-in for the OSBP host's hash helper (the host is served by no registry).
 * Builds the key under which a mapping context keeps an object: a class name and the id of the
 * given object (its field annotated with an Id annotation).
 */
package org.eclipse.osbp.runtime.common.hash;

import java.lang.reflect.Field;

import org.eclipse.osbp.runtime.common.annotations.Id;

public class HashUtil {

	private HashUtil() {
	}

	public static String createObjectWithIdHash(Class<?> clazz, Object in) {
		return clazz.getName() + "#" + idOf(in);
	}

	private static Object idOf(Object in) {
		for (Class<?> c = in.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(Id.class) || f.isAnnotationPresent(javax.persistence.Id.class)) {
					try {
						f.setAccessible(true);
						return f.get(in);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException("No id field in " + in.getClass().getName());
	}
}
