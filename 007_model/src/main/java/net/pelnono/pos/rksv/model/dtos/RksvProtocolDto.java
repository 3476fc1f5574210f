/*
 * Holds one RKSV protocol record as a transfer object: cash register id and number, receipt
 * number, id and type, generation time, two code strings, a turnover sum and a signature-unit
 * failure flag. Each setter first rejects a disposed instance, then logs at debug level, saves the
 * old value, stores the new one and passes both to firePropertyChange, so listeners see every
 * assignment made through a setter. Getters never throw; after dispose they log and still return
 * the stored value. Disposal, the listener list and the change events come from BaseIDDto, which
 * this class extends.
 */
package net.pelnono.pos.rksv.model.dtos;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Date;

import javax.validation.Valid;

import org.eclipse.osbp.dsl.common.datatypes.IDto;
import org.eclipse.osbp.runtime.common.annotations.Dispose;
import org.eclipse.osbp.runtime.common.annotations.IsDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides sending change events, the class implements PropertyChangeListener so it can be
 * registered on other objects; incoming events go to the superclass handler.
 */
@IsDto
@SuppressWarnings("all")
public class RksvProtocolDto extends BaseIDDto implements IDto, Serializable, PropertyChangeListener {
  /**
   * One static logger is shared by every instance and is used only for the debug messages in the
   * getters and setters.
   */
  private static Logger log = LoggerFactory.getLogger(RksvProtocolDto.class);
  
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
   * A primitive int, so it is 0 until set and can never be null; the mapper copies it as an int in
   * both directions.
   */
  private int turnoverSum;
  
  /**
   * A primitive boolean, false until set, read through getSignatureUnitFailed rather than an
   * is-prefixed getter.
   */
  private boolean signatureUnitFailed;
  
  /**
   * Runs the lazy-collection hook in the constructor, so the superclass setup is done before any
   * setter can be called.
   */
  public RksvProtocolDto() {
    
    // initialize lazy collections
    installLazyCollections();
    
  }
  
  /**
   * install lazy collections.
   */
  protected void installLazyCollections() {
    
    // This type adds no collections of its own, so the hook only delegates to the superclass.
    super.installLazyCollections();
    
  }
  
  /**
   * Setters call this guard first, so a write to a disposed object fails with a RuntimeException
   * before any field changes or event fires.
   */
  private void checkDisposed() {
    if (isDisposed()) {
      throw new RuntimeException("Object already disposed: " + this);
    }
  }
  
  /**
   * dispose. Disconnect this instance from all other objects.
   */
  @Override
  @Dispose
  public void dispose() {
    // The early return makes a second dispose call do nothing here, so super.dispose runs only
    // while the object is not yet disposed.
    if (isDisposed()) {
    	return;
    }
    super.dispose();
  }
  
  public String getCashRegisterId() {
  // Reads are allowed after disposal: the getter only logs a debug message and returns the last
  // stored value, unlike the setters, which throw.
  if(isDisposed()) {
  	log.debug("!!!!{} isDisposed!!!",this);
  };
    return cashRegisterId;
  }
  
  public void setCashRegisterId(final String cashRegisterId) {
    checkDisposed();
    // Both the log and the listener count are built only when debug logging is on; the != test
    // compares references, so two equal but distinct strings still log.
    if(log.isDebugEnabled() && this.cashRegisterId != cashRegisterId) {
    log.debug("firePropertyChange(\"cashRegisterId\", {}, {}, {} ) to {} listeners", hashCode(), this.cashRegisterId, cashRegisterId, propertyChangeSupport.getPropertyChangeListeners().length);
    }
    // The old value is captured before assignment so the event carries both states; for example,
    // changing "A" to "B" passes "A" as the old value and "B" as the new.
    final String old_cashRegisterId = this.cashRegisterId;
    this.cashRegisterId = cashRegisterId;
    firePropertyChange("cashRegisterId", old_cashRegisterId, cashRegisterId);
  }
  
  public String getCashRegisterNumber() {
  if(isDisposed()) {
  	log.debug("!!!!{} isDisposed!!!",this);
  };
    return cashRegisterNumber;
  }
  
  public void setCashRegisterNumber(final String cashRegisterNumber) {
    checkDisposed();
    if(log.isDebugEnabled() && this.cashRegisterNumber != cashRegisterNumber) {
    log.debug("firePropertyChange(\"cashRegisterNumber\", {}, {}, {} ) to {} listeners", hashCode(), this.cashRegisterNumber, cashRegisterNumber, propertyChangeSupport.getPropertyChangeListeners().length);
    }
    final String old_cashRegisterNumber = this.cashRegisterNumber;
    this.cashRegisterNumber = cashRegisterNumber;
    firePropertyChange("cashRegisterNumber", old_cashRegisterNumber, cashRegisterNumber);
  }
  
  public String getReceiptNumber() {
  if(isDisposed()) {
  	log.debug("!!!!{} isDisposed!!!",this);
  };
    return receiptNumber;
  }
  
  public void setReceiptNumber(final String receiptNumber) {
    checkDisposed();
    if(log.isDebugEnabled() && this.receiptNumber != receiptNumber) {
    log.debug("firePropertyChange(\"receiptNumber\", {}, {}, {} ) to {} listeners", hashCode(), this.receiptNumber, receiptNumber, propertyChangeSupport.getPropertyChangeListeners().length);
    }
    final String old_receiptNumber = this.receiptNumber;
    this.receiptNumber = receiptNumber;
    firePropertyChange("receiptNumber", old_receiptNumber, receiptNumber);
  }
  
  public String getReceiptID() {
  if(isDisposed()) {
  	log.debug("!!!!{} isDisposed!!!",this);
  };
    return receiptID;
  }
  
  public void setReceiptID(final String receiptID) {
    checkDisposed();
    if(log.isDebugEnabled() && this.receiptID != receiptID) {
    log.debug("firePropertyChange(\"receiptID\", {}, {}, {} ) to {} listeners", hashCode(), this.receiptID, receiptID, propertyChangeSupport.getPropertyChangeListeners().length);
    }
    final String old_receiptID = this.receiptID;
    this.receiptID = receiptID;
    firePropertyChange("receiptID", old_receiptID, receiptID);
  }
  
  public String getReceiptType() {
  if(isDisposed()) {
  	log.debug("!!!!{} isDisposed!!!",this);
  };
    return receiptType;
  }
  
  public void setReceiptType(final String receiptType) {
    checkDisposed();
    if(log.isDebugEnabled() && this.receiptType != receiptType) {
    log.debug("firePropertyChange(\"receiptType\", {}, {}, {} ) to {} listeners", hashCode(), this.receiptType, receiptType, propertyChangeSupport.getPropertyChangeListeners().length);
    }
    final String old_receiptType = this.receiptType;
    this.receiptType = receiptType;
    firePropertyChange("receiptType", old_receiptType, receiptType);
  }
  
  public Date getReceiptGenerationTime() {
  if(isDisposed()) {
  	log.debug("!!!!{} isDisposed!!!",this);
  };
    return receiptGenerationTime;
  }
  
  public void setReceiptGenerationTime(final Date receiptGenerationTime) {
    checkDisposed();
    if(log.isDebugEnabled() && this.receiptGenerationTime != receiptGenerationTime) {
    log.debug("firePropertyChange(\"receiptGenerationTime\", {}, {}, {} ) to {} listeners", hashCode(), this.receiptGenerationTime, receiptGenerationTime, propertyChangeSupport.getPropertyChangeListeners().length);
    }
    final Date old_receiptGenerationTime = this.receiptGenerationTime;
    this.receiptGenerationTime = receiptGenerationTime;
    firePropertyChange("receiptGenerationTime", old_receiptGenerationTime, receiptGenerationTime);
  }
  
  public String getRksvCode() {
  if(isDisposed()) {
  	log.debug("!!!!{} isDisposed!!!",this);
  };
    return rksvCode;
  }
  
  public void setRksvCode(final String rksvCode) {
    checkDisposed();
    if(log.isDebugEnabled() && this.rksvCode != rksvCode) {
    log.debug("firePropertyChange(\"rksvCode\", {}, {}, {} ) to {} listeners", hashCode(), this.rksvCode, rksvCode, propertyChangeSupport.getPropertyChangeListeners().length);
    }
    final String old_rksvCode = this.rksvCode;
    this.rksvCode = rksvCode;
    firePropertyChange("rksvCode", old_rksvCode, rksvCode);
  }
  
  public String getMachineReadableCode() {
  if(isDisposed()) {
  	log.debug("!!!!{} isDisposed!!!",this);
  };
    return machineReadableCode;
  }
  
  public void setMachineReadableCode(final String machineReadableCode) {
    checkDisposed();
    if(log.isDebugEnabled() && this.machineReadableCode != machineReadableCode) {
    log.debug("firePropertyChange(\"machineReadableCode\", {}, {}, {} ) to {} listeners", hashCode(), this.machineReadableCode, machineReadableCode, propertyChangeSupport.getPropertyChangeListeners().length);
    }
    final String old_machineReadableCode = this.machineReadableCode;
    this.machineReadableCode = machineReadableCode;
    firePropertyChange("machineReadableCode", old_machineReadableCode, machineReadableCode);
  }
  
  public int getTurnoverSum() {
  if(isDisposed()) {
  	log.debug("!!!!{} isDisposed!!!",this);
  };
    return turnoverSum;
  }
  
  public void setTurnoverSum(final int turnoverSum) {
    checkDisposed();
    if(log.isDebugEnabled() && this.turnoverSum != turnoverSum) {
    log.debug("firePropertyChange(\"turnoverSum\", {}, {}, {} ) to {} listeners", hashCode(), this.turnoverSum, turnoverSum, propertyChangeSupport.getPropertyChangeListeners().length);
    }
    // The old int is held as an Integer so it can be passed with the new value as objects; for
    // example, going from 0 to 1500 passes 0 and 1500.
    final Integer old_turnoverSum = this.turnoverSum;
    this.turnoverSum = turnoverSum;
    firePropertyChange("turnoverSum", old_turnoverSum, turnoverSum);
  }
  
  public boolean getSignatureUnitFailed() {
  if(isDisposed()) {
  	log.debug("!!!!{} isDisposed!!!",this);
  };
    return signatureUnitFailed;
  }
  
  public void setSignatureUnitFailed(final boolean signatureUnitFailed) {
    checkDisposed();
    if(log.isDebugEnabled() && this.signatureUnitFailed != signatureUnitFailed) {
    log.debug("firePropertyChange(\"signatureUnitFailed\", {}, {}, {} ) to {} listeners", hashCode(), this.signatureUnitFailed, signatureUnitFailed, propertyChangeSupport.getPropertyChangeListeners().length);
    }
    // As with turnoverSum, the old primitive is boxed before the field is overwritten, so the
    // event carries false and true when the flag is first set.
    final Boolean old_signatureUnitFailed = this.signatureUnitFailed;
    this.signatureUnitFailed = signatureUnitFailed;
    firePropertyChange("signatureUnitFailed", old_signatureUnitFailed, signatureUnitFailed);
  }
  
  @Override
  public void propertyChange(final PropertyChangeEvent event) {
    // The source is read but not used; all handling of the event is left to the superclass.
    event.getSource();
    
    super.propertyChange(event);
  }
  
  
}
