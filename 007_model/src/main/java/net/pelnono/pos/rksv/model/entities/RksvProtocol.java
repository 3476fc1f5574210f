/*
 * JPA entity for one row of the RKSV_PROTOCOL table, holding a receipt's cash register, numbers,
 * type, generation time, code strings, turnover sum and signature-unit failure flag. Every getter
 * and setter first calls checkDisposed. Once dispose has marked the object disposed, any further
 * property access throws a RuntimeException instead of reading or writing the field. The disposed
 * state and the inherited columns come from BaseID; this class adds its own columns and the guard.
 */
package net.pelnono.pos.rksv.model.entities;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.PreRemove;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.Valid;

import org.eclipse.osbp.dsl.common.datatypes.IEntity;
import org.eclipse.osbp.runtime.common.annotations.Dispose;

/**
 * All three indexes lead with CASH_REGISTER_ID and serve per-register lookups by ROW_NUMBER, by
 * generation time or by receipt number. The last index is unique, so with a schema built from
 * these annotations the database rejects a second row with the same register id and receipt
 * number.
 */
@Entity
@Table(name = "RKSV_PROTOCOL", indexes = { 
	@Index(name = "RKSV_PROTOCOLKEY_CASHREG_ROW", columnList = "CASH_REGISTER_ID, ROW_NUMBER"),
	@Index(name = "RKSV_PROTOCOLKEY_CASHREG_TIME", columnList = "CASH_REGISTER_ID, RECEIPT_GENERATION_TIME"),
	@Index(name = "RKSV_PROTOCOLKEY_CASHREG_SLIP", columnList = "CASH_REGISTER_ID, RECEIPT_NUMBER", unique = true) 
})
public class RksvProtocol extends BaseID implements IEntity {

	@Column(name = "CASH_REGISTER_ID")
	private String cashRegisterId;
	@Column(name = "CASH_REGISTER_NUMBER")
	private String cashRegisterNumber;
	@Column(name = "RECEIPT_NUMBER")
	private String receiptNumber;
	@Column(name = "RECEIPTID")
	private String receiptID;
	@Column(name = "RECEIPT_TYPE")
	private String receiptType;
	@Column(name = "RECEIPT_GENERATION_TIME")
	@Temporal(TemporalType.TIMESTAMP)
	@Valid
	private Date receiptGenerationTime;
	// Both code columns are widened to 512 characters, above the JPA default column length of 255.
	@Column(name = "RKSV_CODE", length = 512)
	private String rksvCode;
	@Column(name = "MACHINE_READABLE_CODE", length = 512)
	private String machineReadableCode;

	// Stored as a primitive int, so an unset sum reads as 0 rather than null.
	@Column(name = "TURNOVER_SUM")
	private int turnoverSum;

	@Column(name = "SIGNATURE_UNIT_FAILED")
	private boolean signatureUnitFailed;

	// Runs at the start of each accessor; the exception message includes this object's toString.
	private void checkDisposed() {
		if(this.isDisposed()) {
			throw new RuntimeException("Object already disposed: " + this);
		}
	}
		
	@Override
	@Dispose
	public void dispose() {
		// Repeated calls stop here, so the base dispose is not reached again once isDisposed
		// reports true.
		if(isDisposed()) {
            return;
		}
		super.dispose();
	}
		

	public String getCashRegisterId() {
		checkDisposed();
		return cashRegisterId;
	}
	
	public void setCashRegisterId(String cashRegisterId) {
		checkDisposed();
		this.cashRegisterId = cashRegisterId; 
	}
	
	public String getCashRegisterNumber() {
		checkDisposed();
		return cashRegisterNumber;
	}
	
	public void setCashRegisterNumber(String cashRegisterNumber) {
		checkDisposed();
		this.cashRegisterNumber = cashRegisterNumber; 
	}
	
	public String getReceiptNumber() {
		checkDisposed();
		return receiptNumber;
	}
	
	public void setReceiptNumber(String receiptNumber) {
		checkDisposed();
		this.receiptNumber = receiptNumber; 
	}
	
	public String getReceiptID() {
		checkDisposed();
		return receiptID;
	}
	
	public void setReceiptID(String receiptID) {
		checkDisposed();
		this.receiptID = receiptID; 
	}
	
	public String getReceiptType() {
		checkDisposed();
		return receiptType;
	}
	
	public void setReceiptType(String receiptType) {
		checkDisposed();
		this.receiptType = receiptType; 
	}
	
	public Date getReceiptGenerationTime() {
		checkDisposed();
		return receiptGenerationTime;
	}
	
	public void setReceiptGenerationTime(Date receiptGenerationTime) {
		checkDisposed();
		this.receiptGenerationTime = receiptGenerationTime; 
	}
	
	public String getRksvCode() {
		checkDisposed();
		return rksvCode;
	}
	
	public void setRksvCode(String rksvCode) {
		checkDisposed();
		this.rksvCode = rksvCode; 
	}
	
	public String getMachineReadableCode() {
		checkDisposed();
		return machineReadableCode;
	}
	
	public void setMachineReadableCode(String machineReadableCode) {
		checkDisposed();
		this.machineReadableCode = machineReadableCode; 
	}
	
	public int getTurnoverSum() {
		checkDisposed();
		return turnoverSum;
	}
	
	public void setTurnoverSum(int turnoverSum) {
		checkDisposed();
		this.turnoverSum = turnoverSum; 
	}
	
	public boolean getSignatureUnitFailed() {
		checkDisposed();
		return signatureUnitFailed;
	}
	
	public void setSignatureUnitFailed(boolean signatureUnitFailed) {
		checkDisposed();
		this.signatureUnitFailed = signatureUnitFailed; 
	}
	
	// The JPA provider calls this hook before removing the row; here it does nothing.
	@Override
	@PreRemove 
	protected void preRemove() {
	}
	
}
