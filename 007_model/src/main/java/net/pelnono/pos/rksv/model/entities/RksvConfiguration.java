/*
 * Persisted configuration record, one row per unique name, holding a web service endpoint, an
 * encryption key with its checksum, and smartcard settings. Field accessors go through
 * checkDisposed, so a disposed instance throws on any get or set. Before each insert and each
 * update, the JPA callbacks call computeEncryptionChecksum, which derives the checksum from the
 * current encryption key whenever that key is non-empty. The superindex methods are empty stubs:
 * they declare no entities and request no rebuild.
 */
package net.pelnono.pos.rksv.model.entities;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Index;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import net.pelnono.pos.rksv.common.utils.EncryptionKeyGenerator;

import org.eclipse.osbp.core.api.persistence.IPersistenceService;
import org.eclipse.osbp.dsl.common.datatypes.IEntity;
import org.eclipse.osbp.dsl.common.datatypes.PersistenceMode;
import org.eclipse.osbp.runtime.common.annotations.Dispose;
import org.eclipse.osbp.runtime.common.annotations.DomainKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unique index on NAME makes the database reject a second row with the same name.
 */
@Entity
@Table(name = "RKSV_CONFIGURATION", indexes = { @Index(columnList = "NAME", unique = true, name = "RKSV_CONFIGURATIONKEY_NAME") })
public class RksvConfiguration extends BaseUUID implements IEntity {

    private static Logger log = LoggerFactory.getLogger(RksvConfiguration.class);
    private static IPersistenceService persistenceService;

    public static String getPersistenceUnit() {
        return "rksv";
    }

    private void checkDisposed() {
        if (isDisposed()) {
            throw new RuntimeException("Object already disposed: " + this);
        }
    }

    @Dispose
    public void dispose() {
        // Returns early on a repeated call, so super.dispose is reached through this class only
        // while the object is still undisposed.
        if (isDisposed()) {
            return;
        }
        super.dispose();
    }

    // Marks name as the first-ranked domain key, the same column that the unique index covers.
    @DomainKey(rank = 0)
    @Column(name = "NAME")
    private String name;

    @Column(name = "WEBSERVICE_HOST")
    private String webserviceHost;

    // The port is a primitive int, so an unset port reads as 0 rather than null.
    @Column(name = "WEBSERVICE_PORT")
    private int webservicePort;

    @Column(name = "ENCRYPTION_KEY")
    private String encryptionKey;

    @Column(name = "ENCRYPTION_KEY_CHECKSUM")
    private String encryptionKeyChecksum;

    @Column(name = "SMARTCARD_NAME")
    private String smartcardName;

    @Column(name = "SMARTCARDPIN")
    private String smartcardPIN;

    public String getName() {
        checkDisposed();
        return name;
    }

    public void setName(String name) {
        checkDisposed();
        this.name = name;
    }

    public String getWebserviceHost() {
        checkDisposed();
        return webserviceHost;
    }

    public void setWebserviceHost(String webserviceHost) {
        checkDisposed();
        this.webserviceHost = webserviceHost;
    }

    public int getWebservicePort() {
        checkDisposed();
        return webservicePort;
    }

    public void setWebservicePort(int webservicePort) {
        checkDisposed();
        this.webservicePort = webservicePort;
    }

    public String getEncryptionKey() {
        checkDisposed();
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        checkDisposed();
        this.encryptionKey = encryptionKey;
    }

    public String getEncryptionKeyChecksum() {
        checkDisposed();
        return encryptionKeyChecksum;
    }

    public void setEncryptionKeyChecksum(String encryptionKeyChecksum) {
        checkDisposed();
        this.encryptionKeyChecksum = encryptionKeyChecksum;
    }

    public String getSmartcardName() {
        checkDisposed();
        return smartcardName;
    }

    public void setSmartcardName(String smartcardName) {
        checkDisposed();
        this.smartcardName = smartcardName;
    }

    public String getSmartcardPIN() {
        checkDisposed();
        return smartcardPIN;
    }

    public void setSmartcardPIN(String smartcardPIN) {
        checkDisposed();
        this.smartcardPIN = smartcardPIN;
    }

    public void computeEncryptionChecksum() {
        // A null or empty key skips the computation and leaves any earlier checksum in place, so
        // clearing the key does not clear the checksum. The method reads the field directly and
        // bypasses checkDisposed.
        if (encryptionKey != null && !encryptionKey.equals("")) {
            encryptionKeyChecksum = EncryptionKeyGenerator.computeEncryptionKeyChecksum(encryptionKey);
        }
    }

    @PreRemove
    protected void preRemove() {
    }

    public List<Class<? extends IEntity>> getSuperindexEntities() {
        List<Class<? extends IEntity>> superindexes = new ArrayList<>();
        return superindexes;
    }

    public void updateSuperindexes(EntityManager entityManager, PersistenceMode persistenceMode) {
    }

    // Static no-op; since needsFullySuperindexRebuild returns false, this class itself never asks
    // for a full rebuild.
    public static void fullyRebuildSuperindexes(EntityManager entityManager) {
    }

    public static boolean needsFullySuperindexRebuild() {
        return false;
    }

    @PrePersist
    protected void prePersistHook() {
        // Exceptions are logged and rethrown unchanged. computeEncryptionChecksum declares no
        // checked exception, so Java's precise rethrow allows rethrowing the caught Exception
        // here, and a runtime exception from a JPA callback marks the transaction for rollback.
        try {
            computeEncryptionChecksum();
        } catch (Exception e) {
            log.error("exception in prePersistHook: ", e);
            throw e;
        }
    }

    @PreUpdate
    protected void preUpdateHook() {
        // JPA runs this callback only when it flushes changes to the row, and it recomputes the
        // checksum from the key as it stands at that moment.
        try {
            computeEncryptionChecksum();
        } catch (Exception e) {
            log.error("exception in preRemove: ", e);
            throw e;
        }
    }

    @PostPersist
    protected void postPersistHook() {
    }

    @PostUpdate
    protected void postUpdateHook() {
    }
}
