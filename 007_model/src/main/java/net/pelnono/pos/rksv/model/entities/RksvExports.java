/*
 * Persisted record for a cash register, holding its register number and id, a time range given as
 * start and end timestamps, and an export file kept as a string. Accessors call checkDisposed, so
 * a disposed instance throws on any get or set. Unlike RksvConfiguration, it has no pre-insert or
 * pre-update logic: its lifecycle hooks and superindex methods are all empty.
 */
package net.pelnono.pos.rksv.model.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.PreRemove;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.Valid;

import org.eclipse.osbp.core.api.persistence.IPersistenceService;
import org.eclipse.osbp.dsl.common.datatypes.IEntity;
import org.eclipse.osbp.dsl.common.datatypes.PersistenceMode;
import org.eclipse.osbp.runtime.common.annotations.Dispose;
import org.eclipse.osbp.runtime.common.annotations.Properties;
import org.eclipse.osbp.runtime.common.annotations.Property;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "RKSV_EXPORTS")
public class RksvExports extends BaseUUID implements IEntity {

    private static Logger log = LoggerFactory.getLogger(RksvExports.class);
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
        if (isDisposed()) {
            return;
        }
        super.dispose();
    }

    @Column(name = "CASH_REGISTER_NUMBER")
    private String cashRegisterNumber;

    @Column(name = "CASH_REGISTER_ID")
    private String cashRegisterId;

    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
    @Column(name = "START_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    @Valid
    private Date startDate;

    @Column(name = "END_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    @Valid
    private Date endDate;

    /**
     * The Properties annotation is metadata only: nothing in this class reads it, and the value is
     * stored as a plain String column.
     */
    @Column(name = "EXPORT_FILE")
    @Properties(properties = { @Property(key = "Blob", value = "0"), @Property(key = "directlyfromfile", value = "true") })
    private String exportFile;

    public String getCashRegisterNumber() {
        checkDisposed();
        return cashRegisterNumber;
    }

    public void setCashRegisterNumber(String cashRegisterNumber) {
        checkDisposed();
        this.cashRegisterNumber = cashRegisterNumber;
    }

    public String getCashRegisterId() {
        checkDisposed();
        return cashRegisterId;
    }

    public void setCashRegisterId(String cashRegisterId) {
        checkDisposed();
        this.cashRegisterId = cashRegisterId;
    }

    /**
     * Returns the stored Date itself, not a copy, so a caller that mutates it changes this
     * entity's state; setStartDate likewise keeps the passed reference.
     */
    public Date getStartDate() {
        checkDisposed();
        return startDate;
    }

    public void setStartDate(Date startDate) {
        checkDisposed();
        this.startDate = startDate;
    }

    public Date getEndDate() {
        checkDisposed();
        return endDate;
    }

    public void setEndDate(Date endDate) {
        checkDisposed();
        this.endDate = endDate;
    }

    public String getExportFile() {
        checkDisposed();
        return exportFile;
    }

    public void setExportFile(String exportFile) {
        checkDisposed();
        this.exportFile = exportFile;
    }

    @PreRemove
    protected void preRemove() {
    }

    /**
     * Returns a new empty list on each call, because no superindex entities are declared.
     */
    public List<Class<? extends IEntity>> getSuperindexEntities() {
        List<Class<? extends IEntity>> superindexes = new ArrayList<>();
        return superindexes;
    }

    public void updateSuperindexes(EntityManager entityManager, PersistenceMode persistenceMode) {
    }

    public static void fullyRebuildSuperindexes(EntityManager entityManager) {
    }

    /**
     * Always returns false, so this flag never asks for the empty fullyRebuildSuperindexes to run.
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
