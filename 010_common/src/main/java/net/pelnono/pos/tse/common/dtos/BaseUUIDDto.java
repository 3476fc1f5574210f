/*
 * Provides the shared base for generated DTOs keyed by a random UUID string id, holding that id,
 * dirty and disposed flags, and a PropertyChangeSupport through which every change is announced.
 * Construction assigns a fresh id and captures a MappingContext, replacing a current one that is
 * mapping toward entities. Mutators call checkDisposed first, so after dispose, setDirty and setId
 * throw while getId only logs. initialize stores the entity a mapper linked to this DTO, and
 * isPersisted reports whether one was stored.
 */
package net.pelnono.pos.tse.common.dtos;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.UUID;

import net.pelnono.pos.tse.common.entities.BaseUUID;

import org.eclipse.osbp.dsl.common.datatypes.IDto;
import org.eclipse.osbp.dsl.dto.lib.MappingContext;
import org.eclipse.osbp.runtime.common.annotations.Dirty;
import org.eclipse.osbp.runtime.common.annotations.Dispose;
import org.eclipse.osbp.runtime.common.annotations.Hidden;
import org.eclipse.osbp.runtime.common.annotations.Id;
import org.eclipse.osbp.runtime.common.annotations.IsDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IsDto
@SuppressWarnings("all")
public class BaseUUIDDto implements IDto, Serializable, PropertyChangeListener {
  private static Logger log = LoggerFactory.getLogger(BaseUUIDDto.class);
  
  /**
   * Every event fired through firePropertyChange uses this DTO as its source.
   */
  protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  
  /**
   * indicates that the dto is disposed and unusable.
   */
  @Dispose
  private boolean disposed;
  
  /**
   * indicates that the dto has been changed.
   */
  @Dirty
  private transient boolean dirty;
  
  @Hidden
  protected MappingContext $$mappingContext;
  
  /**
   * Set by initialize; a non-null value is all isPersisted checks.
   */
  @Hidden
  protected Object entityDetached;
  
  public boolean isPersisted() {
    if (this.entityDetached != null) {
      return true;
    }
    return false;
  }
  
  @Id
  private String id;
  
  public BaseUUIDDto() {
    // Each new DTO starts with a fresh random id, which setId can later overwrite.
    this.id = UUID.randomUUID().toString();
    
    installLazyCollections();
  }
  
  protected void installLazyCollections() {
    this.$$mappingContext = MappingContext.getCurrent();
    // A current context in to-entity mode is unmade and a new one made current, so this DTO never
    // keeps a context that is mapping toward entities.
    if ((this.$$mappingContext != null) && this.$$mappingContext.isToEntityMapping()) {
      MappingContext.getCurrent().unmakeCurrent();
      this.$$mappingContext = new MappingContext();
      this.$$mappingContext.makeCurrent();
      BaseUUIDDto.log.warn("recreated invalid context");
    }
  }
  
  /**
   * return true, when the Dto is already disposed. A disposed Dto is not
   * usable anymore.
   */
  public boolean isDisposed() {
    return this.disposed;
  }
  
  public void addPropertyChangeListener(final PropertyChangeListener listener) {
    BaseUUIDDto.log.debug("propertyChangeSupport.addPropertyChangeListener({})", listener);
    this.propertyChangeSupport.addPropertyChangeListener(listener);
  }
  
  public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
    BaseUUIDDto.log.debug("propertyChangeSupport.addPropertyChangeListener({}, {})", propertyName, listener);
    this.propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
  }
  
  public void removePropertyChangeListener(final PropertyChangeListener listener) {
    BaseUUIDDto.log.debug("propertyChangeSupport.removePropertyChangeListener({})", listener);
    this.propertyChangeSupport.removePropertyChangeListener(listener);
  }
  
  public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
    BaseUUIDDto.log.debug("propertyChangeSupport.removePropertyChangeListener({}, {})", propertyName, listener);
    this.propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
  }
  
  public void firePropertyChange(final String propertyName, final Object oldValue, final Object newValue) {
    if (this.propertyChangeSupport != null) {
      this.propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
  }
  
  public boolean isDirty() {
    return this.dirty;
  }
  
  public void setDirty(final boolean dirty) {
    checkDisposed();
    // Equal values return early, so listeners only ever see real transitions.
    if (this.dirty == dirty) {
      return;
    }
    if (log.isTraceEnabled()) {
    	log.trace("firePropertyChange(\"dirty\", {}, {}, {} ) to {} listeners", this.hashCode(), this.dirty, dirty, this.propertyChangeSupport.getPropertyChangeListeners().length);
    }
    // The old value is kept before assignment so the event carries it, e.g. false then true.
    Boolean b = this.dirty;
    this.dirty = dirty;
    firePropertyChange("dirty", b, dirty);
  }
  
  public void initialize(final Object entity) {
    this.entityDetached = entity;
  }
  
  /**
   * Prefers the context captured at construction, then the current one without storing it, and
   * only when neither exists creates and keeps a private context.
   */
  public MappingContext getMappingContext() {
    MappingContext temp = null;
    if (this.$$mappingContext != null) {
      temp = this.$$mappingContext;
    } else if (MappingContext.getCurrent() != null) {
      temp = MappingContext.getCurrent();
    } else {
      this.$$mappingContext = new MappingContext();
      temp = this.$$mappingContext;
    }
    return temp;
  }
  
  /**
   * checks if this Dto is already disposed.
   *
   * @throws RuntimeException if this Dto is disposed.
   */
  private void checkDisposed() {
    if (isDisposed())
      throw new RuntimeException("Object already disposed: " + this);
  }
  
  /**
   * disposes this object. Don't use it anymore
   */
  @Dispose
  public void dispose() {
    // A second call returns early, so the disposed event fires at most once.
    if (isDisposed())
      return;
    Boolean b = this.disposed;
    this.disposed = true;
    firePropertyChange("disposed", b, true);
  }
  
  /**
   * Subclasses override this to name their own entity type.
   */
  public Class<?> getEntityClass() {
    return BaseUUID.class;
  }
  
  /**
   * getter for the attribute 'id'
   *
   * @return the id
   */
  public String getId() {
    // A disposed DTO still returns its id; the state is only logged at debug level.
    if (isDisposed()) {
      BaseUUIDDto.log.debug("!!!!{} isDisposed!!!", this);
    }
    return this.id;
  }
  
  /**
   * sets the given value to the property 'id'
   *
   * @param id the id to set
   */
  public void setId(final String id) {
    checkDisposed();
    if (log.isTraceEnabled()) {
    	if (this.id != id) { log.trace("firePropertyChange(\"id\", {}, {}, {} ) to {} listeners", this.hashCode(), this.id, id, this.propertyChangeSupport.getPropertyChangeListeners().length); }
    }
    String id1 = this.id;
    this.id = id;
    // Fires even when the id is unchanged; PropertyChangeSupport drops events whose non-null old
    // and new values are equal.
    firePropertyChange("id", id1, id);
  }
  
  /**
   * Compares exact class and id only, so same-class DTOs with equal ids match whatever their other
   * state; two null ids also match.
   */
  public boolean equalVersions(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    BaseUUIDDto other = (BaseUUIDDto)obj;
    if (this.id == null) {
      if (other.id != null)
        return false;
    } else if (!this.id.equals(other.id))
      return false;
    return true;
  }
  
  /**
   * Only reads the source; subclasses chain to this.
   */
  public void propertyChange(final PropertyChangeEvent event) {
    event.getSource();
  }
}
