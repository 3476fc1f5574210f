package net.pelnono.pos.rksv.model.dtos;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.UUID;

import net.pelnono.pos.rksv.model.entities.BaseUUID;

import org.eclipse.osbp.dsl.common.datatypes.IDto;
import org.eclipse.osbp.dsl.dto.lib.MappingContext;
import org.eclipse.osbp.runtime.common.annotations.Dirty;
import org.eclipse.osbp.runtime.common.annotations.Dispose;
import org.eclipse.osbp.runtime.common.annotations.Hidden;
import org.eclipse.osbp.runtime.common.annotations.Id;
import org.eclipse.osbp.runtime.common.annotations.IsDto;
import org.eclipse.osbp.runtime.common.annotations.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IsDto
@SuppressWarnings("all")
public class BaseUUIDDto implements IDto, Serializable, PropertyChangeListener {
  private static Logger log = LoggerFactory.getLogger(BaseUUIDDto.class);

  protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  
  @Dispose
  private boolean disposed;
  
  @Dirty
  private transient boolean dirty;
  
  @Hidden
  protected MappingContext $$mappingContext;
  
  @Hidden
  protected Object entityDetached;
  
  @Id
  private String id = (UUID.randomUUID()).toString();
  
  @Version
  private int version;

  /**
   * Returns true, if this instance is attached to an entity
   */
  public boolean isPersisted() {
    if(entityDetached != null) {
      return true;
    }
    return false;
  }

  /**
   * The constructor of the BaseUUIDDto
   */
  public BaseUUIDDto() {
    installLazyCollections();
  }

  /**
   * Takes over the current mapping context, unless it is a to-entity mapping.
   */
  protected void installLazyCollections() {
    
    // the dto must not inject into entities (mapped by)
    this.$$mappingContext = MappingContext.getCurrent();
    if(this.$$mappingContext != null && this.$$mappingContext.isToEntityMapping()) {
      // invalid so create a new one
      MappingContext.getCurrent().unmakeCurrent();
      this.$$mappingContext = new MappingContext();
      this.$$mappingContext.makeCurrent();
      log.warn("recreated invalid context");
    }
  }

  public boolean isDisposed() {
    return disposed;
  }
  
  public void addPropertyChangeListener(PropertyChangeListener listener) {
  	if(log.isDebugEnabled()) {
  		log.debug("propertyChangeSupport.addPropertyChangeListener({})", listener);
  	}
    this.propertyChangeSupport.addPropertyChangeListener(listener);
  }
  
  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
  	if(log.isDebugEnabled()) {
  		log.debug("propertyChangeSupport.addPropertyChangeListener({}, {})", propertyName, listener);
  	}
    this.propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
  	if(log.isDebugEnabled()) {
  		log.debug("propertyChangeSupport.removePropertyChangeListener({})", listener);
  	}
    this.propertyChangeSupport.removePropertyChangeListener(listener);
  }
  
  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
  	if(log.isDebugEnabled()) {
  		log.debug("propertyChangeSupport.removePropertyChangeListener({}, {})", propertyName, listener);
  	}
    this.propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
  }
  
  public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    if(this.propertyChangeSupport != null) {
      this.propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
  }
  
  public boolean isDirty() {
    return dirty;
  }

  public void setDirty(boolean dirty) {
    checkDisposed();
    // prevent cycles
    if(this.dirty == dirty) {
      return;
    }
    
    // only log, if log-level is trace
    if(log.isTraceEnabled()) {
      log.trace(
        "firePropertyChange(\"dirty\", {}, {}, {} ) to {} listeners",
        hashCode(), this.dirty, dirty, this.propertyChangeSupport.getPropertyChangeListeners().length
      );
    }
    // prevent cycles compute the setter
    Boolean oldDirty = this.dirty;
    this.dirty = dirty;
    firePropertyChange("dirty", oldDirty, dirty);
  }  

  /**
   * @generated
   */
  @Override
  public void initialize(Object entity) {
    // remember the entity this dto came from
    entityDetached = entity;

  }

  /*
   * Returns the mapping context of this dto, else the current one.
   * If neither exists, a new context is created.
   */
  public MappingContext getMappingContext() {
    MappingContext temp = null;
    if(this.$$mappingContext != null) {
      temp = this.$$mappingContext;
    } else if(MappingContext.getCurrent() != null) {
      temp = MappingContext.getCurrent();
    } else {
      this.$$mappingContext = new MappingContext();
      temp = this.$$mappingContext;
    }
    return temp;
  }

  /**
   * a helper method to avoid calls on disposed objects.
   */
  private void checkDisposed() {
    if(isDisposed()) {
      throw new RuntimeException("Object already disposed: " + this);
    }
  }

  /**
   * call this method to dispose this dto.
   */
  @Dispose
  public void dispose() {
    // check for double disposal
    if(this.isDisposed()) {
      return;
    }

    // fire the event
    Boolean oldDisposed = this.disposed;
    this.disposed = true;
    firePropertyChange("disposed", oldDisposed, this.disposed);
  }

  /**
   * Returns the entity class that is associated with this dto.
   * @generated
   */
  @Override
  public Class<?> getEntityClass() {
    return BaseUUID.class;
  }

  public String getId() {
    if(isDisposed()) {
      log.debug("!!!!{} isDisposed!!!", this);
    }
    return id;
  }

  public void setId(String id) {
    checkDisposed();
    
    // only log, if log-level is trace
    if(log.isTraceEnabled()
      && this.id != id) {
      log.trace(
        "firePropertyChange(\"id\", {}, {}, {} ) to {} listeners",
        hashCode(), this.id, id, this.propertyChangeSupport.getPropertyChangeListeners().length
      );
    }
    // prevent cycles compute the setter
    String oldId = this.id;
    this.id = id;
    firePropertyChange("id", oldId, id); 
  }  

  public int getVersion() {
    if(isDisposed()) {
      log.debug("!!!!{} isDisposed!!!", this);
    }
    return version;
  }

  public void setVersion(int version) {
    checkDisposed();
    // prevent cycles
    if(this.version == version) {
      return;
    }
    
    // only log, if log-level is trace
    if(log.isTraceEnabled()) {
      log.trace(
        "firePropertyChange(\"version\", {}, {}, {} ) to {} listeners",
        hashCode(), this.version, version, this.propertyChangeSupport.getPropertyChangeListeners().length
      );
    }
    // prevent cycles compute the setter
    Integer oldVersion = this.version;
    this.version = version;
    firePropertyChange("version", oldVersion, version);
  }  

  /**
   * Compares the version of this dto with the version of another object
   * checking the identity to the persisted entity and the version number.
   * This is meant to check for concurrent modification before an object is written
   * to the database.
   */
  public boolean equalVersions(Object obj) {
    if(this == obj)
    return true;
    if(obj == null)
    return false;
    if(getClass() != obj.getClass())
    return false;
    BaseUUIDDto other = (BaseUUIDDto) obj;
    if(this.id == null) {
      if(other.id != null)
      return false;
    } else if(!this.id.equals(other.id))
    return false;
    if(other.version != version) {
      return false;
    }
    return true;
  }  

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    Object src = event.getSource();
    
    
  } 
}
