package net.pelnono.pos.rksv.model.dtos;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;

import net.pelnono.pos.rksv.model.entities.RksvConfiguration;

import org.eclipse.osbp.dsl.common.datatypes.IDto;
import org.eclipse.osbp.runtime.common.annotations.Dispose;
import org.eclipse.osbp.runtime.common.annotations.DomainKey;
import org.eclipse.osbp.runtime.common.annotations.IsDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IsDto
@SuppressWarnings("all")
public class RksvConfigurationDto extends BaseUUIDDto implements IDto, Serializable, PropertyChangeListener {
  private static Logger log = LoggerFactory.getLogger(RksvConfigurationDto.class);

  @DomainKey(rank = 0)
  private String name;
  
  private String webserviceHost;
  
  private int webservicePort;
  
  private String encryptionKey;
  
  private String encryptionKeyChecksum;
  
  private String smartcardName;
  
  private String smartcardPIN;

  public ArrayList<String> getSubtypes() {
    ArrayList<String> result = new ArrayList<String>();
    result.add("net.pelnono.pos.rksv.model.dtos.RksvConfigurationDto");
    return result;
  }

  /**
   * The constructor of the RksvConfigurationDto
   */
  public RksvConfigurationDto() {
    super();
    installLazyCollections();
  }

  /**
   * Takes over the current mapping context, unless it is a to-entity mapping.
   */
  @Override
  protected void installLazyCollections() {
    super.installLazyCollections();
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
   * @generated
   */
  @Override
  @Dispose
  public void dispose() {
    // check for double disposal
    if(this.isDisposed()) {
      return;
    }

    
    super.dispose();
  }

  /**
   * Returns the entity class that is associated with this dto.
   * @generated
   */
  @Override
  public Class<?> getEntityClass() {
    return RksvConfiguration.class;
  }

  public String getName() {
    if(isDisposed()) {
      log.debug("!!!!{} isDisposed!!!", this);
    }
    return name;
  }

  public void setName(String name) {
    checkDisposed();
    
    // only log, if log-level is trace
    if(log.isTraceEnabled()
      && this.name != name) {
      log.trace(
        "firePropertyChange(\"name\", {}, {}, {} ) to {} listeners",
        hashCode(), this.name, name, this.propertyChangeSupport.getPropertyChangeListeners().length
      );
    }
    // prevent cycles compute the setter
    String oldName = this.name;
    this.name = name;
    firePropertyChange("name", oldName, name);
  }  

  public String getWebserviceHost() {
    if(isDisposed()) {
      log.debug("!!!!{} isDisposed!!!", this);
    }
    return webserviceHost;
  }

  public void setWebserviceHost(String webserviceHost) {
    checkDisposed();
    
    // only log, if log-level is trace
    if(log.isTraceEnabled()
      && this.webserviceHost != webserviceHost) {
      log.trace(
        "firePropertyChange(\"webserviceHost\", {}, {}, {} ) to {} listeners",
        hashCode(), this.webserviceHost, webserviceHost, this.propertyChangeSupport.getPropertyChangeListeners().length
      );
    }
    // prevent cycles compute the setter
    String oldWebserviceHost = this.webserviceHost;
    this.webserviceHost = webserviceHost;
    firePropertyChange("webserviceHost", oldWebserviceHost, webserviceHost);
  }  

  public int getWebservicePort() {
    if(isDisposed()) {
      log.debug("!!!!{} isDisposed!!!", this);
    }
    return webservicePort;
  }

  public void setWebservicePort(int webservicePort) {
    checkDisposed();
    
    // only log, if log-level is trace
    if(log.isTraceEnabled()
      && this.webservicePort != webservicePort) {
      log.trace(
        "firePropertyChange(\"webservicePort\", {}, {}, {} ) to {} listeners",
        hashCode(), this.webservicePort, webservicePort, this.propertyChangeSupport.getPropertyChangeListeners().length
      );
    }
    // prevent cycles compute the setter
    Integer oldWebservicePort = this.webservicePort;
    this.webservicePort = webservicePort;
    firePropertyChange("webservicePort", oldWebservicePort, webservicePort);
  }  

  public String getEncryptionKey() {
    if(isDisposed()) {
      log.debug("!!!!{} isDisposed!!!", this);
    }
    return encryptionKey;
  }

  public void setEncryptionKey(String encryptionKey) {
    checkDisposed();
    
    // only log, if log-level is trace; the key itself is never logged
    if(log.isTraceEnabled()
      && this.encryptionKey != encryptionKey) {
      log.trace(
        "firePropertyChange(\"encryptionKey\", {}, {}, {} ) to {} listeners",
        hashCode(), "****", "****", this.propertyChangeSupport.getPropertyChangeListeners().length
      );
    }
    // prevent cycles compute the setter
    String oldEncryptionKey = this.encryptionKey;
    this.encryptionKey = encryptionKey;
    firePropertyChange("encryptionKey", oldEncryptionKey, encryptionKey);
  }  

  public String getEncryptionKeyChecksum() {
    if(isDisposed()) {
      log.debug("!!!!{} isDisposed!!!", this);
    }
    return encryptionKeyChecksum;
  }

  public void setEncryptionKeyChecksum(String encryptionKeyChecksum) {
    checkDisposed();
    
    // only log, if log-level is trace
    if(log.isTraceEnabled()
      && this.encryptionKeyChecksum != encryptionKeyChecksum) {
      log.trace(
        "firePropertyChange(\"encryptionKeyChecksum\", {}, {}, {} ) to {} listeners",
        hashCode(), this.encryptionKeyChecksum, encryptionKeyChecksum, this.propertyChangeSupport.getPropertyChangeListeners().length
      );
    }
    // prevent cycles compute the setter
    String oldEncryptionKeyChecksum = this.encryptionKeyChecksum;
    this.encryptionKeyChecksum = encryptionKeyChecksum;
    firePropertyChange("encryptionKeyChecksum", oldEncryptionKeyChecksum, encryptionKeyChecksum);
  }  

  public String getSmartcardName() {
    if(isDisposed()) {
      log.debug("!!!!{} isDisposed!!!", this);
    }
    return smartcardName;
  }

  public void setSmartcardName(String smartcardName) {
    checkDisposed();
    
    // only log, if log-level is trace
    if(log.isTraceEnabled()
      && this.smartcardName != smartcardName) {
      log.trace(
        "firePropertyChange(\"smartcardName\", {}, {}, {} ) to {} listeners",
        hashCode(), this.smartcardName, smartcardName, this.propertyChangeSupport.getPropertyChangeListeners().length
      );
    }
    // prevent cycles compute the setter
    String oldSmartcardName = this.smartcardName;
    this.smartcardName = smartcardName;
    firePropertyChange("smartcardName", oldSmartcardName, smartcardName);
  }  

  public String getSmartcardPIN() {
    if(isDisposed()) {
      log.debug("!!!!{} isDisposed!!!", this);
    }
    return smartcardPIN;
  }

  public void setSmartcardPIN(String smartcardPIN) {
    checkDisposed();
    
    // only log, if log-level is trace; the PIN itself is never logged
    if(log.isTraceEnabled()
      && this.smartcardPIN != smartcardPIN) {
      log.trace(
        "firePropertyChange(\"smartcardPIN\", {}, {}, {} ) to {} listeners",
        hashCode(), "****", "****", this.propertyChangeSupport.getPropertyChangeListeners().length
      );
    }
    // prevent cycles compute the setter
    String oldSmartcardPIN = this.smartcardPIN;
    this.smartcardPIN = smartcardPIN;
    firePropertyChange("smartcardPIN", oldSmartcardPIN, smartcardPIN);
  }  

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    Object src = event.getSource();
    
    
    // handle inheritance
    super.propertyChange(event);
  } 
}
