package net.pelnono.pos.rksv.model.entities;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Index;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.PreRemove;
import javax.persistence.Table;

import org.eclipse.osbp.core.api.persistence.IPersistenceService;
import org.eclipse.osbp.dsl.common.datatypes.IEntity;
import org.eclipse.osbp.dsl.common.datatypes.PersistenceMode;
import org.eclipse.osbp.runtime.common.annotations.Dispose;
import org.eclipse.osbp.runtime.common.annotations.DomainKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(indexes = { @Index(name = "RKSV_TURNOVERSKEY_REGISTR", unique = true, columnList = "CASH_REGISTER_ID") }, name = "RKSV_TURNOVERS")
@SuppressWarnings("unused")
public class RksvTurnovers extends BaseUUID implements IEntity{

	private static IPersistenceService persistenceService;

	private static Logger log = LoggerFactory.getLogger(RksvTurnovers.class);

	/**
	 * Helper method which returns the default persistence unit name for the
	 * entity manager which persist objects of this entity class.
	 */
	public static String getPersistenceUnit() {
		return "rksv";
	}

	public RksvTurnovers() {
		super();
	}

	/**
	 * This helper method is used by the getters and setters.
	 */
	private void checkDisposed() {
		if (isDisposed()) {
			throw new RuntimeException("Object already disposed: "+this);
		}
	}

	@Dispose
	@Override
	public void dispose() {
		// call only one time
		if (isDisposed()) {
			return;
		}
		super.dispose();
	}

		
	@DomainKey(rank=0)
	@Column(name = "CASH_REGISTER_ID")
	private String cashRegisterId;

	public String getCashRegisterId() { 	
		checkDisposed();
		
		return this.cashRegisterId;
	}

	public void setCashRegisterId(String cashRegisterId) {
		checkDisposed();
		
		this.cashRegisterId = cashRegisterId;
	}
		
		
	@Column(name = "TURNOVER_COUNTER")
	private long turnoverCounter;

	public long getTurnoverCounter() { 	
		checkDisposed();
		
		return this.turnoverCounter;
	}

	public void setTurnoverCounter(long turnoverCounter) {
		checkDisposed();
		
		this.turnoverCounter = turnoverCounter;
	}
		
	/* 
	 * Gets called during entity removal.
	 */
	@Override
	@PreRemove
	protected void preRemove() {		
	}

	@Override
	public List<Class<? extends IEntity>> getSuperindexEntities(){
		List<Class<? extends IEntity>> superindexes = new ArrayList<>();
		return superindexes;
	}

	/**
	 * Part of the super indexing concept; this entity has no super indexes to update.
	 */
	@Override
	public void updateSuperindexes(EntityManager entityManager,	PersistenceMode persistenceMode) {
	}

	/**
	 * Part of the super indexing concept; tells whether all super index data
	 * has to be rebuilt instead of partly updated.
	 */
	public static boolean needsFullySuperindexRebuild(){
		return false;
	}

	/**
	 * Part of the super indexing concept; rebuilds all super index data.
	 */
	public static void fullyRebuildSuperindexes(EntityManager entityManager) {
	} 

	@PostPersist
	protected void postPersistHook() {
	}

	@PostUpdate
	protected void postUpdateHook() {
	}

}
