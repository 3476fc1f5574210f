/*
 * Maps one row of table RKSV_PROTO per receipt, recording which cash register issued it, its
 * number, ID, type, generation time, the RKSV and machine-readable codes, the turnover sum,
 * whether the signature unit failed, and the card serial number. Every getter and setter first
 * calls checkDisposed, so once dispose has run, any further access throws a RuntimeException. The
 * super-index methods and the JPA lifecycle callbacks are empty, so persisting, updating or
 * removing a row triggers no extra work from this class.
 */
package net.pelnono.pos.rksv.model.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Index;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unique index means a second row with the same CASH_REGISTER_ID and RECEIPT_NUMBER violates
 * the constraint when it is written. The two non-unique indexes serve lookups of one register's
 * rows by NUM_OF_ROW or by RECEIPT_GENERATION_TIME.
 */
@Entity
@Table(indexes = { @Index(name = "RKSV_PROTOKEY_CASHREG_ROW", unique = false, columnList = "CASH_REGISTER_ID, NUM_OF_ROW") , @Index(name = "RKSV_PROTOKEY_CASHREG_TIME", unique = false, columnList = "CASH_REGISTER_ID, RECEIPT_GENERATION_TIME") , @Index(name = "RKSV_PROTOKEY_CASHREG_SLIP", unique = true, columnList = "CASH_REGISTER_ID, RECEIPT_NUMBER") }, name = "RKSV_PROTO")
@SuppressWarnings("unused")
public class RksvProto extends BaseID implements IEntity{

	private static IPersistenceService persistenceService;

	private static Logger log = LoggerFactory.getLogger(RksvProto.class);

	/**
	 * Helper method which returns the default persistence unit name for the
	 * entity manager which persist objects of this entity class.
	 */
	public static String getPersistenceUnit() {
		// The name "rksv" selects which persistence unit's entity manager stores these rows.
		return "rksv";
	}

	public RksvProto() {
		super();
	}

	/**
	 * This helper method is used by the getters and setters.
	 */
	private void checkDisposed() {
		// isDisposed comes from the base class, so the disposed state is whatever dispose has set
		// there.
		if (isDisposed()) {
			throw new RuntimeException("Object already disposed: "+this);
		}
	}

	// The early return means super.dispose runs at most once per instance, however often dispose
	// is called.
	@Dispose
	@Override
	public void dispose() {
		// call only one time
		if (isDisposed()) {
			return;
		}
		super.dispose();
	}

		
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
		
		
	@Column(name = "CASH_REGISTER_NUMBER")
	private String cashRegisterNumber;

	public String getCashRegisterNumber() { 	
		checkDisposed();
		
		return this.cashRegisterNumber;
	}

	public void setCashRegisterNumber(String cashRegisterNumber) {
		checkDisposed();
		
		this.cashRegisterNumber = cashRegisterNumber;
	}
		
		
	@Column(name = "RECEIPT_NUMBER")
	private String receiptNumber;

	public String getReceiptNumber() { 	
		checkDisposed();
		
		return this.receiptNumber;
	}

	public void setReceiptNumber(String receiptNumber) {
		checkDisposed();
		
		this.receiptNumber = receiptNumber;
	}
		
		
	@Column(name = "RECEIPTID")
	private String receiptID;

	public String getReceiptID() { 	
		checkDisposed();
		
		return this.receiptID;
	}

	public void setReceiptID(String receiptID) {
		checkDisposed();
		
		this.receiptID = receiptID;
	}
		
		
	@Column(name = "RECEIPT_TYPE")
	private String receiptType;

	public String getReceiptType() { 	
		checkDisposed();
		
		return this.receiptType;
	}

	public void setReceiptType(String receiptType) {
		checkDisposed();
		
		this.receiptType = receiptType;
	}
		
		
	// TIMESTAMP keeps both date and time of day, which the register-plus-time index depends on to
	// order and find receipts within a day.
	@Column(name = "RECEIPT_GENERATION_TIME")
	@Temporal(TemporalType.TIMESTAMP)
	@Valid
	private Date receiptGenerationTime;

	public Date getReceiptGenerationTime() { 	
		checkDisposed();
		
		return this.receiptGenerationTime;
	}

	public void setReceiptGenerationTime(Date receiptGenerationTime) {
		checkDisposed();
		
		this.receiptGenerationTime = receiptGenerationTime;
	}
		
		
	// The column is declared with length 512 rather than the provider default, to hold the longer
	// code strings.
	@Column(name = "RKSV_CODE", length = 512)
	private String rksvCode;

	public String getRksvCode() { 	
		checkDisposed();
		
		return this.rksvCode;
	}

	public void setRksvCode(String rksvCode) {
		checkDisposed();
		
		this.rksvCode = rksvCode;
	}
		
		
	@Column(name = "MACHINE_READABLE_CODE", length = 512)
	private String machineReadableCode;

	public String getMachineReadableCode() { 	
		checkDisposed();
		
		return this.machineReadableCode;
	}

	public void setMachineReadableCode(String machineReadableCode) {
		checkDisposed();
		
		this.machineReadableCode = machineReadableCode;
	}
		
		
	// As a primitive int this is 0 for a new instance and can never be null; the metamodel exposes
	// it as Integer.
	@Column(name = "TURNOVER_SUM")
	private int turnoverSum;

	public int getTurnoverSum() { 	
		checkDisposed();
		
		return this.turnoverSum;
	}

	public void setTurnoverSum(int turnoverSum) {
		checkDisposed();
		
		this.turnoverSum = turnoverSum;
	}
		
		
	// A primitive boolean, so it is false until set and cannot be null.
	@Column(name = "SIGNATURE_UNIT_FAILED")
	private boolean signatureUnitFailed;

	public boolean getSignatureUnitFailed() { 	
		checkDisposed();
		
		return this.signatureUnitFailed;
	}

	public void setSignatureUnitFailed(boolean signatureUnitFailed) {
		checkDisposed();
		
		this.signatureUnitFailed = signatureUnitFailed;
	}
		
		
	@Column(name = "CARD_SERIAL_NR")
	private String cardSerialNr;

	public String getCardSerialNr() { 	
		checkDisposed();
		
		return this.cardSerialNr;
	}

	public void setCardSerialNr(String cardSerialNr) {
		checkDisposed();
		
		this.cardSerialNr = cardSerialNr;
	}
		
	/* 
	 * Gets called during entity removal.
	 */
	@Override
	@PreRemove
	protected void preRemove() {		
	}

	// A new empty list is built on each call, meaning this entity names no super-index entities.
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
		// Always false, so callers are never asked to do a full rebuild for this entity.
		return false;
	}

	/**
	 * Part of the super indexing concept; rebuilds all super index data.
	 */
	public static void fullyRebuildSuperindexes(EntityManager entityManager) {
	} 

	// Empty JPA callbacks: after insert or update nothing further happens for this entity.
	@PostPersist
	protected void postPersistHook() {
	}

	@PostUpdate
	protected void postUpdateHook() {
	}

}
