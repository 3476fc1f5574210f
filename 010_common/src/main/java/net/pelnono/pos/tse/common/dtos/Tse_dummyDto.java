/*
 * Concrete DTO for the Tse_dummy entity, adding no properties beyond the inherited id, dirty and
 * disposed state. It reports its own class name as its only subtype and names Tse_dummy as its
 * entity class for mappers, while disposal and change events are delegated to BaseUUIDDto.
 */
package net.pelnono.pos.tse.common.dtos;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;

import net.pelnono.pos.tse.common.entities.Tse_dummy;

import org.eclipse.osbp.dsl.common.datatypes.IDto;
import org.eclipse.osbp.runtime.common.annotations.Dispose;
import org.eclipse.osbp.runtime.common.annotations.IsDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IsDto
@SuppressWarnings("all")
public class Tse_dummyDto extends BaseUUIDDto implements IDto, Serializable, PropertyChangeListener {
  private static Logger log = LoggerFactory.getLogger(Tse_dummyDto.class);
  
  /**
   * Builds a new list on each call holding only this class's fully qualified name.
   */
  public ArrayList<String> getSubtypes() {
    final ArrayList<String> result = new ArrayList<String>();
    result.add("net.pelnono.pos.tse.common.dtos.Tse_dummyDto");
    return result;
  }
  
  public Tse_dummyDto() {
    // The superclass constructor has already run the overridden installLazyCollections, so the
    // context capture happens twice per construction.
    installLazyCollections();
  }
  
  @Override
  protected void installLazyCollections() {
    super.installLazyCollections();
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
    // The early return leaves the superclass check as the only other guard, so the disposed event
    // fires once.
    if (isDisposed())
      return;
    super.dispose();
  }
  
  public Class<?> getEntityClass() {
    return Tse_dummy.class;
  }
  
  public void propertyChange(final PropertyChangeEvent event) {
    event.getSource();
    super.propertyChange(event);
  }
}
