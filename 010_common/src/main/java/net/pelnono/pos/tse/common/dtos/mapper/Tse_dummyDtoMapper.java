/*
 * Maps between Tse_dummyDto and Tse_dummy by linking each pair through initialize and registering
 * it in a MappingContext under a class-and-id hash, then delegating the inherited fields to
 * BaseUUIDDtoMapper. Both directions reject a null context with IllegalArgumentException.
 */
package net.pelnono.pos.tse.common.dtos.mapper;

import net.pelnono.pos.tse.common.dtos.Tse_dummyDto;
import net.pelnono.pos.tse.common.entities.Tse_dummy;

import org.eclipse.osbp.dsl.dto.lib.MappingContext;
import org.eclipse.osbp.runtime.common.hash.HashUtil;

@SuppressWarnings("all")
public class Tse_dummyDtoMapper<DTO extends Tse_dummyDto, ENTITY extends Tse_dummy> extends BaseUUIDDtoMapper<DTO, ENTITY> {
  
  public Tse_dummy createEntity() {
    return new Tse_dummy();
  }
  
  public Tse_dummyDto createDto() {
    return new Tse_dummyDto();
  }
  
  public void mapToDTO(final Tse_dummyDto dto, final Tse_dummy entity, final MappingContext context) {
    if (context == null) {
    	throw new IllegalArgumentException("Please pass a context!");
    }
    dto.initialize(entity);
    // Registration comes before the super call, so the context already knows this DTO while
    // inherited fields are mapped.
    context.register(createDtoHash(entity), dto);
    
    super.mapToDTO(dto, entity, context);
  }
  
  public void mapToEntity(final Tse_dummyDto dto, final Tse_dummy entity, final MappingContext context) {
    if (context == null) {
    	throw new IllegalArgumentException("Please pass a context!");
    }
    
    // register the entity as detached in the context
    dto.initialize(entity);
    context.register(createEntityHash(dto), entity);
    // The DTO is recorded as mapping root under the same hash, computed from the DTO with the
    // entity class.
    context.registerMappingRoot(createEntityHash(dto), dto);
    super.mapToEntity(dto, entity, context);
  }
  
  /**
   * Both hashes combine a class with the object's id through HashUtil, so DTO and entity keys
   * differ by class.
   */
  public String createDtoHash(final Object in) {
    return HashUtil.createObjectWithIdHash(Tse_dummyDto.class, in);
  }
  
  public String createEntityHash(final Object in) {
    return HashUtil.createObjectWithIdHash(Tse_dummy.class, in);
  }
}
