/*
 * Holds a cash register id, marked as the domain key, and a long turnover counter, and names
 * RksvTurnovers as its paired entity class. Each setter rejects writes after disposal through
 * checkDisposed, then stores the value and passes old and new values to the inherited
 * firePropertyChange. Getters only log at debug level when the instance is disposed.
 */
package net.pelnono.pos.rksv.model.dtos;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;

import net.pelnono.pos.rksv.model.entities.RksvTurnovers;

import org.eclipse.osbp.dsl.common.datatypes.IDto;
import org.eclipse.osbp.runtime.common.annotations.Dispose;
import org.eclipse.osbp.runtime.common.annotations.DomainKey;
import org.eclipse.osbp.runtime.common.annotations.IsDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all") 
@IsDto
public class RksvTurnoversDto extends BaseUUIDDto implements IDto, Serializable, PropertyChangeListener {

	
	/**
	 * A single static logger serves every instance. It is used for the disposed-read debug line
	 * and the setter trace line.
	 */
	private static Logger log = LoggerFactory.getLogger(RksvTurnoversDto.class);
	
	
	@DomainKey(rank=0)
	private String cashRegisterId;
	/**
	 * A primitive long starts at 0 and cannot be null.
	 */
	private long turnoverCounter;

	public ArrayList<String> getSubtypes() {
		ArrayList<String> result = new ArrayList<String>();
		
		result.add("net.pelnono.pos.rksv.model.dtos.RksvTurnoversDto");
		
		return result;
	}
	
	public RksvTurnoversDto() {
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
	 * Setters call this before any change, so a disposed instance throws a RuntimeException
	 * instead of being modified.
	 */
	private void checkDisposed() {
		if(isDisposed()){
			throw new RuntimeException("Object already disposed: "+this);
		}
	}
	
	@Dispose
	@java.lang.Override
	public void dispose() {
		// Repeat calls return early, so the base dispose runs only once through here.
		if(isDisposed()){
			return;
		}
		super.dispose();
	}

	public Class<?> getEntityClass() {
		return RksvTurnovers.class;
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
	

	
	public long getTurnoverCounter() {
		if (isDisposed()) {
			log.debug("!!!!{} isDisposed!!!", this); //$NON-NLS-1$
		}
		
		return turnoverCounter;
	}
	
	public void setTurnoverCounter(long turnoverCounter) {
		checkDisposed();
		// For a long, != compares values. Going from 41 to 42 writes a trace line, while setting
		// 42 again writes none.
		if(log.isTraceEnabled() && this.turnoverCounter != turnoverCounter)
			log.trace("firePropertyChange(\"turnoverCounter\", {}, {}, {} ) to {} listeners", this.hashCode(),this.turnoverCounter, turnoverCounter, propertyChangeSupport.getPropertyChangeListeners().length);
		// The old long is boxed into a Long. Going from 41 to 42, firePropertyChange receives
		// ("turnoverCounter", 41, 42).
		Long oldTurnoverCounter = this.turnoverCounter;
		this.turnoverCounter = turnoverCounter;
		firePropertyChange("turnoverCounter", oldTurnoverCounter, turnoverCounter);
	}
	


	/**
	 * The event is passed on to the BaseUUIDDto handler; the getSource() result is not kept.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		event.getSource();
		super.propertyChange(event);
	}
	
}
