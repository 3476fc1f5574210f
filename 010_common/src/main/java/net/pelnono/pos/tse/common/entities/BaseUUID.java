/*
 * Shared entity base keyed by a random UUID string id that it assigns itself, with an optimistic
 * lock version and a transient disposed flag; the superindex hooks are empty.
 */
package net.pelnono.pos.tse.common.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PreRemove;
import javax.persistence.Transient;
import javax.persistence.Version;

import org.eclipse.osbp.dsl.common.datatypes.IEntity;
import org.eclipse.osbp.dsl.common.datatypes.PersistenceMode;
import org.eclipse.osbp.runtime.common.annotations.Dispose;

/**
 * As a mapped superclass, these fields are persisted in the table of each subclass entity.
 */
@MappedSuperclass
public class BaseUUID implements IEntity {

	/**
	 * Transient, so the flag is never stored; once it is set, every id and version accessor
	 * throws.
	 */
	@Transient
	@Dispose
	private boolean disposed;

	/**
	 * The id is set when the object is constructed, so a new entity has its key before it is
	 * persisted; setId, as BaseUUIDDtoMapper.mapToEntity calls it, replaces it.
	 */
	@Id
	@Column(name = "ID")
	private String id = UUID.randomUUID().toString();

	@Version
	@Column(name = "VERSION")
	private int version;

	@Dispose
	public boolean isDisposed() {
		return disposed;
	}

	private void checkDisposed() {
		if (isDisposed()) {
			throw new RuntimeException("Object already disposed: " + this);
		}
	}

	/**
	 * Idempotent: a second call returns at once.
	 */
	@Dispose
	public void dispose() {
		if (isDisposed()) {
			return;
		}
		disposed = true;
	}

	public String getId() {
		checkDisposed();
		return id;
	}

	public void setId(String id) {
		checkDisposed();
		this.id = id;
	}

	public int getVersion() {
		checkDisposed();
		return version;
	}

	public void setVersion(int version) {
		checkDisposed();
		this.version = version;
	}

	/**
	 * Equal only for the same runtime class, a non-null equal id and the same version, so two
	 * distinct objects with null ids are never equal; it reads the fields directly and does not
	 * throw after dispose.
	 */
	public boolean equalVersions(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		BaseUUID other = (BaseUUID) obj;
		return id != null && id.equals(other.id) && version == other.version;
	}

	@Override
	public boolean equals(final Object obj) {
		return equalVersions(obj);
	}

	/**
	 * Hashes the id alone, so two objects that differ only in version share a hash, which stays
	 * consistent with equals.
	 */
	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@PreRemove
	protected void preRemove() {
	}

	/**
	 * Returns a new empty list on every call.
	 */
	public List<Class<? extends IEntity>> getSuperindexEntities() {
		return new ArrayList<>();
	}

	public void updateSuperindexes(EntityManager em, PersistenceMode mode) {
	}
}
