/*
 * Stand-in for the OSBP host's DTO mapping context (the host is served by no registry).
 * Holds the objects mapped so far under their hashes and the mapping roots; one context can be
 * made current for the calling thread.
 */
package org.eclipse.osbp.dsl.dto.lib;

import java.util.HashMap;
import java.util.Map;

public class MappingContext {

	private static final ThreadLocal<MappingContext> CURRENT = new ThreadLocal<>();

	private final Map<String, Object> mapped = new HashMap<>();
	private final Map<String, Object> mappingRoots = new HashMap<>();
	private boolean toEntityMapping;

	public static MappingContext getCurrent() {
		return CURRENT.get();
	}

	public void makeCurrent() {
		CURRENT.set(this);
	}

	public void unmakeCurrent() {
		if (CURRENT.get() == this) {
			CURRENT.remove();
		}
	}

	/** True while this context maps DTOs to entities. */
	public boolean isToEntityMapping() {
		return toEntityMapping;
	}

	public void setToEntityMapping(boolean toEntityMapping) {
		this.toEntityMapping = toEntityMapping;
	}

	public void register(String hash, Object object) {
		mapped.put(hash, object);
	}

	public void registerMappingRoot(String hash, Object dto) {
		mappingRoots.put(hash, dto);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String hash) {
		return (T) mapped.get(hash);
	}
}
