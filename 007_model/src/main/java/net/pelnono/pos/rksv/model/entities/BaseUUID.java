/*
 * Supplies the shared persistent fields for mapped entities. The String primary key gets a random
 * UUID when the object is created, and the int version column is the JPA version field. Every
 * getter and setter checks a disposed flag that is not persisted and throws once dispose has run.
 * Equality compares class, id and version, while the hash uses the id alone.
 */
package net.pelnono.pos.rksv.model.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.EntityListeners;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PreRemove;
import javax.persistence.Transient;
import javax.persistence.Version;

import org.eclipse.osbp.dsl.common.datatypes.IEntity;
import org.eclipse.osbp.dsl.common.datatypes.PersistenceMode;
import org.eclipse.osbp.jpa.services.listener.EntityInfoListener;
import org.eclipse.osbp.runtime.common.annotations.Dispose;

@MappedSuperclass
@EntityListeners(EntityInfoListener.class)
public class BaseUUID implements IEntity {

    /**
     * Transient, so the flag never reaches the database, and a newly loaded entity starts as not
     * disposed.
     */
    @Transient
    @Dispose
    private boolean disposed;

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
     * A second call does nothing, and no method ever clears the flag.
     */
    @Dispose
    public void dispose() {
        if (isDisposed()) {
            return;
        }
        disposed = true;
    }

    @Id
    @Column(name = "ID")
    private String id = UUID.randomUUID().toString();

    @Version
    @Column(name = "VERSION")
    private int version;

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
     * Reads the fields directly, so it works on disposed objects too. Two objects with the same id
     * but versions 1 and 2 are not equal.
     */
    public boolean equalVersions(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BaseUUID other = (BaseUUID) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (other.version != version)
            return false;
        return true;
    }

    @Override
    public boolean equals(final Object obj) {
        return equalVersions(obj);
    }

    @Override
    public int hashCode() {
        // Objects that are equal share an id, so they also share a hash. A null id gives 31;
        // otherwise the hash is 31 + id.hashCode().
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @PreRemove
    protected void preRemove() {
    }

    /**
     * Returns a new empty list on every call.
     */
    public List<Class<? extends IEntity>> getSuperindexEntities() {
        List<Class<? extends IEntity>> superindexes = new ArrayList<>();
        return superindexes;
    }

    public void updateSuperindexes(EntityManager entityManager, PersistenceMode persistenceMode) {
    }

}
