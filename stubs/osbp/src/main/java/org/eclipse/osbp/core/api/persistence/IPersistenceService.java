/*
 * Stand-in for the OSBP host's persistence service (the host is served by no registry).
 * Only the members that this project calls.
 */
package org.eclipse.osbp.core.api.persistence;

import java.sql.Connection;
import java.sql.SQLException;

import javax.persistence.EntityManagerFactory;

public interface IPersistenceService {

	EntityManagerFactory getEntityManagerFactory(String persistenceUnitName);

	Connection getPersistenceUnitConnection(String persistenceUnitName) throws SQLException;
}
