/*
 * Stand-in for the OSBP host's JPA entity listener (the host is served by no registry).
 * Named by entity superclasses in @EntityListeners; it logs the writes it is told of.
 */
package org.eclipse.osbp.jpa.services.listener;

import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityInfoListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(EntityInfoListener.class);

	@PostPersist
	@PostUpdate
	@PostRemove
	public void written(Object entity) {
		LOGGER.debug("entity written: {}", entity);
	}
}
