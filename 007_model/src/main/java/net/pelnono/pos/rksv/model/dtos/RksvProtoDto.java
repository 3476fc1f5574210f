/*
 * Holds one protocol row: cash register id and number, receipt number, id and type, the receipt
 * generation time, an rksv code and a machine-readable code string, an int turnover sum, a
 * signature-unit-failed flag and a card serial number. RksvProto is named as its paired entity
 * class, and it extends BaseIDDto rather than the UUID base used by the export and turnover DTOs.
 * Each setter calls checkDisposed, records the old value, assigns the new one and passes both to
 * the inherited firePropertyChange. Getters keep working after disposal and only log at debug
 * level.
 */
package net.pelnono.pos.rksv.model.dtos;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import javax.validation.Valid;

import net.pelnono.pos.rksv.model.entities.RksvProto;

import org.eclipse.osbp.dsl.common.datatypes.IDto;
import org.eclipse.osbp.runtime.common.annotations.Dispose;
import org.eclipse.osbp.runtime.common.annotations.IsDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all") 
@IsDto
public class RksvProtoDto extends BaseIDDto implements IDto, Serializable, PropertyChangeListener {

	
	/**
	 * The logger is static, so one instance serves all objects of this class; it writes the
	 * disposed-read debug line and the setter trace line.
	 */
	private static Logger log = LoggerFactory.getLogger(RksvProtoDto.class);
	
	
	private String cashRegisterId;
	private String cashRegisterNumber;
	private String receiptNumber;
	private String receiptID;
	private String receiptType;
	@Valid
	private Date receiptGenerationTime;
	private String rksvCode;
	private String machineReadableCode;
	/**
	 * Being a primitive int, this starts at 0 and can never hold null, unlike the String and Date
	 * fields, which start as null.
	 */
	private int turnoverSum;
	/**
	 * Being a primitive boolean, this starts as false.
	 */
	private boolean signatureUnitFailed;
	private String cardSerialNr;

	/**
	 * Returns a new single-element list with this class's fully qualified name on each call.
	 */
	public ArrayList<String> getSubtypes() {
		ArrayList<String> result = new ArrayList<String>();
		
		result.add("net.pelnono.pos.rksv.model.dtos.RksvProtoDto");
		
		return result;
	}
	
	/**
	 * After the base constructor, installLazyCollections runs. No collection fields exist here, so
	 * it only calls the BaseIDDto version.
	 */
	public RksvProtoDto() {
		super();
		installLazyCollections();
	}
	

	/**
	 * install lazy collections
	 */
	protected void installLazyCollections() {
		super.installLazyCollections();

	}

	
	/**
	 * Setters use this guard to reject writes after disposal with a RuntimeException. Getters log
	 * instead of calling it, so reads never fail for this reason.
	 */
	private void checkDisposed() {
		if(isDisposed()){
			throw new RuntimeException("Object already disposed: "+this);
		}
	}
	
	@Dispose
	@java.lang.Override
	public void dispose() {
		// A second dispose call stops here, so the base dispose is reached only once through this
		// override.
		if(isDisposed()){
			return;
		}
		super.dispose();
	}

	/**
	 * Returns the class object of the entity this DTO pairs with.
	 */
	public Class<?> getEntityClass() {
		return RksvProto.class;
	}

	
	public String getCashRegisterId() {
		// A read after disposal is only logged at debug level; the stored value is still returned.
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return cashRegisterId;
	}
	
	public void setCashRegisterId(String cashRegisterId) {
		checkDisposed();
		// This is a reference comparison for a String, so a new but equal string still produces a
		// trace line. The message also reports the listener count from the inherited
		// propertyChangeSupport.
		if(log.isTraceEnabled() && this.cashRegisterId != cashRegisterId)
			log.trace("firePropertyChange(\"cashRegisterId\", {}, {}, {} ) to {} listeners", this.hashCode(),this.cashRegisterId, cashRegisterId, propertyChangeSupport.getPropertyChangeListeners().length);
		// The previous value is kept before overwriting so both values reach firePropertyChange.
		String oldCashRegisterId = this.cashRegisterId;
		this.cashRegisterId = cashRegisterId;
		firePropertyChange("cashRegisterId", oldCashRegisterId, cashRegisterId);
	}
	

	
	public String getCashRegisterNumber() {
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return cashRegisterNumber;
	}
	
	public void setCashRegisterNumber(String cashRegisterNumber) {
		checkDisposed();
		if(log.isTraceEnabled() && this.cashRegisterNumber != cashRegisterNumber)
			log.trace("firePropertyChange(\"cashRegisterNumber\", {}, {}, {} ) to {} listeners", this.hashCode(),this.cashRegisterNumber, cashRegisterNumber, propertyChangeSupport.getPropertyChangeListeners().length);
		String oldCashRegisterNumber = this.cashRegisterNumber;
		this.cashRegisterNumber = cashRegisterNumber;
		firePropertyChange("cashRegisterNumber", oldCashRegisterNumber, cashRegisterNumber);
	}
	

	
	public String getReceiptNumber() {
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return receiptNumber;
	}
	
	public void setReceiptNumber(String receiptNumber) {
		checkDisposed();
		if(log.isTraceEnabled() && this.receiptNumber != receiptNumber)
			log.trace("firePropertyChange(\"receiptNumber\", {}, {}, {} ) to {} listeners", this.hashCode(),this.receiptNumber, receiptNumber, propertyChangeSupport.getPropertyChangeListeners().length);
		String oldReceiptNumber = this.receiptNumber;
		this.receiptNumber = receiptNumber;
		firePropertyChange("receiptNumber", oldReceiptNumber, receiptNumber);
	}
	

	
	public String getReceiptID() {
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return receiptID;
	}
	
	public void setReceiptID(String receiptID) {
		checkDisposed();
		if(log.isTraceEnabled() && this.receiptID != receiptID)
			log.trace("firePropertyChange(\"receiptID\", {}, {}, {} ) to {} listeners", this.hashCode(),this.receiptID, receiptID, propertyChangeSupport.getPropertyChangeListeners().length);
		String oldReceiptID = this.receiptID;
		this.receiptID = receiptID;
		firePropertyChange("receiptID", oldReceiptID, receiptID);
	}
	

	
	public String getReceiptType() {
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return receiptType;
	}
	
	public void setReceiptType(String receiptType) {
		checkDisposed();
		if(log.isTraceEnabled() && this.receiptType != receiptType)
			log.trace("firePropertyChange(\"receiptType\", {}, {}, {} ) to {} listeners", this.hashCode(),this.receiptType, receiptType, propertyChangeSupport.getPropertyChangeListeners().length);
		String oldReceiptType = this.receiptType;
		this.receiptType = receiptType;
		firePropertyChange("receiptType", oldReceiptType, receiptType);
	}
	

	
	public Date getReceiptGenerationTime() {
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return receiptGenerationTime;
	}
	
	public void setReceiptGenerationTime(Date receiptGenerationTime) {
		checkDisposed();
		if(log.isTraceEnabled() && this.receiptGenerationTime != receiptGenerationTime)
			log.trace("firePropertyChange(\"receiptGenerationTime\", {}, {}, {} ) to {} listeners", this.hashCode(),this.receiptGenerationTime, receiptGenerationTime, propertyChangeSupport.getPropertyChangeListeners().length);
		Date oldReceiptGenerationTime = this.receiptGenerationTime;
		this.receiptGenerationTime = receiptGenerationTime;
		firePropertyChange("receiptGenerationTime", oldReceiptGenerationTime, receiptGenerationTime);
	}
	

	
	public String getRksvCode() {
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return rksvCode;
	}
	
	public void setRksvCode(String rksvCode) {
		checkDisposed();
		if(log.isTraceEnabled() && this.rksvCode != rksvCode)
			log.trace("firePropertyChange(\"rksvCode\", {}, {}, {} ) to {} listeners", this.hashCode(),this.rksvCode, rksvCode, propertyChangeSupport.getPropertyChangeListeners().length);
		String oldRksvCode = this.rksvCode;
		this.rksvCode = rksvCode;
		firePropertyChange("rksvCode", oldRksvCode, rksvCode);
	}
	

	
	public String getMachineReadableCode() {
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return machineReadableCode;
	}
	
	public void setMachineReadableCode(String machineReadableCode) {
		checkDisposed();
		if(log.isTraceEnabled() && this.machineReadableCode != machineReadableCode)
			log.trace("firePropertyChange(\"machineReadableCode\", {}, {}, {} ) to {} listeners", this.hashCode(),this.machineReadableCode, machineReadableCode, propertyChangeSupport.getPropertyChangeListeners().length);
		String oldMachineReadableCode = this.machineReadableCode;
		this.machineReadableCode = machineReadableCode;
		firePropertyChange("machineReadableCode", oldMachineReadableCode, machineReadableCode);
	}
	

	
	public int getTurnoverSum() {
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return turnoverSum;
	}
	
	public void setTurnoverSum(int turnoverSum) {
		checkDisposed();
		// For an int, != compares values. Example: with turnoverSum at 200, a call with 500 writes
		// a trace line, while a call with 200 writes none but still reaches firePropertyChange
		// with two equal values.
		if(log.isTraceEnabled() && this.turnoverSum != turnoverSum)
			log.trace("firePropertyChange(\"turnoverSum\", {}, {}, {} ) to {} listeners", this.hashCode(),this.turnoverSum, turnoverSum, propertyChangeSupport.getPropertyChangeListeners().length);
		// The old int is boxed into an Integer so it is passed as an object. For the 200-to-500
		// example, firePropertyChange receives ("turnoverSum", 200, 500), with the new value boxed
		// as well.
		Integer oldTurnoverSum = this.turnoverSum;
		this.turnoverSum = turnoverSum;
		firePropertyChange("turnoverSum", oldTurnoverSum, turnoverSum);
	}
	

	
	/**
	 * The getter is named get rather than is, although the field is a boolean.
	 */
	public boolean getSignatureUnitFailed() {
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return signatureUnitFailed;
	}
	
	public void setSignatureUnitFailed(boolean signatureUnitFailed) {
		checkDisposed();
		if(log.isTraceEnabled() && this.signatureUnitFailed != signatureUnitFailed)
			log.trace("firePropertyChange(\"signatureUnitFailed\", {}, {}, {} ) to {} listeners", this.hashCode(),this.signatureUnitFailed, signatureUnitFailed, propertyChangeSupport.getPropertyChangeListeners().length);
		// The old flag is boxed into a Boolean before the new one is assigned, so the change event
		// reports both values as objects.
		Boolean oldSignatureUnitFailed = this.signatureUnitFailed;
		this.signatureUnitFailed = signatureUnitFailed;
		firePropertyChange("signatureUnitFailed", oldSignatureUnitFailed, signatureUnitFailed);
	}
	

	
	public String getCardSerialNr() {
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return cardSerialNr;
	}
	
	public void setCardSerialNr(String cardSerialNr) {
		checkDisposed();
		if(log.isTraceEnabled() && this.cardSerialNr != cardSerialNr)
			log.trace("firePropertyChange(\"cardSerialNr\", {}, {}, {} ) to {} listeners", this.hashCode(),this.cardSerialNr, cardSerialNr, propertyChangeSupport.getPropertyChangeListeners().length);
		String oldCardSerialNr = this.cardSerialNr;
		this.cardSerialNr = cardSerialNr;
		firePropertyChange("cardSerialNr", oldCardSerialNr, cardSerialNr);
	}
	


	/**
	 * Reading the source has no effect, because its result is not used. The event is passed on to
	 * the BaseIDDto handler.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		event.getSource();
		super.propertyChange(event);
	}
	
}
