/*
 * Persistent entity mapped to the TSE_DUMMY table in the TseDummyPU unit, adding no fields beyond
 * those of BaseUUID. Its lifecycle and superindex hooks are all empty, so persisting, updating or
 * removing it starts no extra work, and no superindex is ever kept or rebuilt.
 */
package net.pelnono.pos.tse.common.entities;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.PreRemove;
import javax.persistence.Table;

import org.eclipse.osbp.core.api.persistence.IPersistenceService;
import org.eclipse.osbp.dsl.common.datatypes.IEntity;
import org.eclipse.osbp.dsl.common.datatypes.PersistenceMode;
import org.eclipse.osbp.runtime.common.annotations.Dispose;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "TSE_DUMMY")
@SuppressWarnings("restriction")
public class Tse_dummy extends BaseUUID implements IEntity {
	private static Logger log = LoggerFactory.getLogger(Tse_dummy.class);
	private static IPersistenceService persistenceService;

	public static String getPersistenceUnit() {
		return "TseDummyPU";
	}


	private void checkDisposed() {
		if (isDisposed()) {
			throw new RuntimeException(
					new StringBuilder("Object already disposed: ").append(this).toString());
		}
	}
	
	@Override
	@Dispose
	public void dispose() {
		// Returning early makes a second dispose a no-op instead of disposing the base twice.
		if (isDisposed()) {
			return;
		}
		super.dispose();
	}

	@Override
	@PreRemove
	protected void preRemove() {		
	}

	@Override
	public List<Class<? extends IEntity>> getSuperindexEntities() {
		// A new empty list on each call, so callers always get no superindex entity classes.
		List<Class<? extends IEntity>> superindexes = new ArrayList<Class<? extends IEntity>>();
		return superindexes;
	}

	@Override
	public void updateSuperindexes(EntityManager em, PersistenceMode mode) {
	}

	public static void fullyRebuildSuperindexes(EntityManager em) {
		return;
	}

	/**
	 * Always false, consistent with the empty fullyRebuildSuperindexes.
	 */
	public static boolean needsFullySuperindexRebuild() {
		return false;
	}

	@PostPersist
	protected void postPersistHook() {
	}

	@PostUpdate
	protected void postUpdateHook() {
	}
	
	

}
