/*
 * Holds a cash register number and id, a start date, an end date and an export file string, and
 * names RksvExports as its paired entity class. Each setter first calls checkDisposed, so a write
 * to a disposed instance throws. It then keeps the old value, stores the new one and passes both
 * to the inherited firePropertyChange. A getter on a disposed instance only logs at debug level
 * and still returns the field. Disposal, lazy collections and incoming property events are passed
 * on to BaseUUIDDto.
 */
package net.pelnono.pos.rksv.model.dtos;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import javax.validation.Valid;

import net.pelnono.pos.rksv.model.entities.RksvExports;

import org.eclipse.osbp.dsl.common.datatypes.IDto;
import org.eclipse.osbp.runtime.common.annotations.Dispose;
import org.eclipse.osbp.runtime.common.annotations.IsDto;
import org.eclipse.osbp.runtime.common.annotations.Properties;
import org.eclipse.osbp.runtime.common.annotations.Property;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all") 
@IsDto
public class RksvExportsDto extends BaseUUIDDto implements IDto, Serializable, PropertyChangeListener {

	
	/**
	 * One static logger is shared by all instances. It is used for the debug line on disposed
	 * reads and the trace line in setters.
	 */
	private static Logger log = LoggerFactory.getLogger(RksvExportsDto.class);
	
	
	private String cashRegisterNumber;
	private String cashRegisterId;
	@Valid
	private Date startDate;
	@Valid
	private Date endDate;
	/**
	 * These key/value pairs are framework metadata attached to the field; nothing in this class
	 * reads them.
	 */
	@Properties(properties = { @Property(key = "Blob", value = "0"),
			@Property(key = "directlyfromfile", value = "true") })
	private String exportFile;

	/**
	 * Builds a new list on every call holding only this class's fully qualified name, so a caller
	 * may change it without affecting later calls.
	 */
	public ArrayList<String> getSubtypes() {
		ArrayList<String> result = new ArrayList<String>();
		
		result.add("net.pelnono.pos.rksv.model.dtos.RksvExportsDto");
		
		return result;
	}
	
	/**
	 * installLazyCollections runs after the base constructor has finished. This class declares no
	 * collections, so the call only reaches the base version.
	 */
	public RksvExportsDto() {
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
	 * Every setter calls this guard first. A disposed instance rejects the write with a
	 * RuntimeException whose message includes this object's toString().
	 */
	private void checkDisposed() {
		if(isDisposed()){
			throw new RuntimeException("Object already disposed: "+this);
		}
	}
	
	@Dispose
	@java.lang.Override
	public void dispose() {
		// A repeated call returns here, so super.dispose() is reached only on the first call
		// through this method.
		if(isDisposed()){
			return;
		}
		super.dispose();
	}

	public Class<?> getEntityClass() {
		return RksvExports.class;
	}

	
	public String getCashRegisterNumber() {
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return cashRegisterNumber;
	}
	
	public void setCashRegisterNumber(String cashRegisterNumber) {
		checkDisposed();
		// For String and Date, != compares references. A trace line is therefore written whenever
		// a different instance is passed, even one with equal text. The listener count comes from
		// the inherited propertyChangeSupport.
		if(log.isTraceEnabled() && this.cashRegisterNumber != cashRegisterNumber)
			log.trace("firePropertyChange(\"cashRegisterNumber\", {}, {}, {} ) to {} listeners", this.hashCode(),this.cashRegisterNumber, cashRegisterNumber, propertyChangeSupport.getPropertyChangeListeners().length);
		// The old value is captured before assignment so the change event can carry both the
		// previous and the new value.
		String oldCashRegisterNumber = this.cashRegisterNumber;
		this.cashRegisterNumber = cashRegisterNumber;
		firePropertyChange("cashRegisterNumber", oldCashRegisterNumber, cashRegisterNumber);
	}
	

	
	public String getCashRegisterId() {
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return cashRegisterId;
	}
	
	public void setCashRegisterId(String cashRegisterId) {
		checkDisposed();
		if(log.isTraceEnabled() && this.cashRegisterId != cashRegisterId)
			log.trace("firePropertyChange(\"cashRegisterId\", {}, {}, {} ) to {} listeners", this.hashCode(),this.cashRegisterId, cashRegisterId, propertyChangeSupport.getPropertyChangeListeners().length);
		String oldCashRegisterId = this.cashRegisterId;
		this.cashRegisterId = cashRegisterId;
		firePropertyChange("cashRegisterId", oldCashRegisterId, cashRegisterId);
	}
	

	
	public Date getStartDate() {
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return startDate;
	}
	
	public void setStartDate(Date startDate) {
		checkDisposed();
		if(log.isTraceEnabled() && this.startDate != startDate)
			log.trace("firePropertyChange(\"startDate\", {}, {}, {} ) to {} listeners", this.hashCode(),this.startDate, startDate, propertyChangeSupport.getPropertyChangeListeners().length);
		Date oldStartDate = this.startDate;
		this.startDate = startDate;
		firePropertyChange("startDate", oldStartDate, startDate);
	}
	

	
	public Date getEndDate() {
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return endDate;
	}
	
	public void setEndDate(Date endDate) {
		checkDisposed();
		if(log.isTraceEnabled() && this.endDate != endDate)
			log.trace("firePropertyChange(\"endDate\", {}, {}, {} ) to {} listeners", this.hashCode(),this.endDate, endDate, propertyChangeSupport.getPropertyChangeListeners().length);
		Date oldEndDate = this.endDate;
		this.endDate = endDate;
		firePropertyChange("endDate", oldEndDate, endDate);
	}
	

	
	public String getExportFile() {
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return exportFile;
	}
	
	public void setExportFile(String exportFile) {
		checkDisposed();
		if(log.isTraceEnabled() && this.exportFile != exportFile)
			log.trace("firePropertyChange(\"exportFile\", {}, {}, {} ) to {} listeners", this.hashCode(),this.exportFile, exportFile, propertyChangeSupport.getPropertyChangeListeners().length);
		String oldExportFile = this.exportFile;
		this.exportFile = exportFile;
		firePropertyChange("exportFile", oldExportFile, exportFile);
	}
	


	/**
	 * The value returned by getSource() is discarded; handling of the event is left entirely to
	 * the base class.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		event.getSource();
		super.propertyChange(event);
	}
	
}
