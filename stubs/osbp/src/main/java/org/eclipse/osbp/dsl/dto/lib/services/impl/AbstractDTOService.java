/*
 * Stand-in for the OSBP host's generic DTO service (the host is served by no registry).
 * Only the members that this project's DTO services and their callers use. The entities are
 * read and written through the EntityManagerFactory that the bound IPersistenceService hands
 * out for the service's persistence id; the DTOs are mapped by the mapper that the generated
 * code places beside them (package "<dto package>.mapper", class "<Dto name>Mapper").
 */
package org.eclipse.osbp.dsl.dto.lib.services.impl;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.eclipse.osbp.core.api.persistence.IPersistenceService;
import org.eclipse.osbp.dsl.dto.lib.IMapper;
import org.eclipse.osbp.dsl.dto.lib.MappingContext;
import org.eclipse.osbp.jpa.services.JPQL;
import org.eclipse.osbp.runtime.common.filter.DtoServiceException;
import org.eclipse.osbp.runtime.common.filter.IDTOService;

public abstract class AbstractDTOService<DTO, ENTITY> implements IDTOService<DTO> {

	private String persistenceId;
	private IPersistenceService persistenceService;

	public void setPersistenceId(String persistenceId) {
		this.persistenceId = persistenceId;
	}

	public String getPersistenceId() {
		return persistenceId;
	}

	/** Done by the host when it starts the service. */
	public void bindPersistenceService(IPersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	public abstract Class<DTO> getDtoClass();

	public abstract Class<ENTITY> getEntityClass();

	public abstract Object getId(DTO dto);

	public static JPQL createJPQL(String jpql, Map<String, Object> parameters) {
		return JPQL.create(jpql, parameters);
	}

	@Override
	public List<?> findValues(JPQL jpql) {
		EntityManager em = createEntityManager();
		try {
			Query query = em.createQuery(jpql.getJPQL());
			jpql.getParameters().forEach(query::setParameter);
			return query.getResultList();
		} finally {
			em.close();
		}
	}

	@Override
	public void update(DTO dto) throws DtoServiceException {
		EntityManager em = createEntityManager();
		MappingContext context = new MappingContext();
		context.setToEntityMapping(true);
		try {
			em.getTransaction().begin();
			ENTITY entity = em.find(getEntityClass(), getId(dto));
			boolean isNew = entity == null;
			if (isNew) {
				entity = getEntityClass().getDeclaredConstructor().newInstance();
			}
			getMapper().mapToEntity(dto, entity, context);
			if (isNew) {
				em.persist(entity);
			}
			em.getTransaction().commit();
		} catch (Exception e) {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			throw new DtoServiceException("update of " + getDtoClass().getSimpleName() + " failed", e);
		} finally {
			em.close();
		}
	}

	@Override
	public DTO reload(DTO dto) throws DtoServiceException {
		EntityManager em = createEntityManager();
		MappingContext context = new MappingContext();
		try {
			ENTITY entity = em.find(getEntityClass(), getId(dto));
			if (entity == null) {
				return null;
			}
			em.refresh(entity);
			context.makeCurrent();
			DTO result = getDtoClass().getDeclaredConstructor().newInstance();
			getMapper().mapToDTO(result, entity, context);
			return result;
		} catch (ReflectiveOperationException e) {
			throw new DtoServiceException("reload of " + getDtoClass().getSimpleName() + " failed", e);
		} finally {
			context.unmakeCurrent();
			em.close();
		}
	}

	private EntityManager createEntityManager() {
		return persistenceService.getEntityManagerFactory(persistenceId).createEntityManager();
	}

	@SuppressWarnings("unchecked")
	private IMapper<DTO, ENTITY> getMapper() {
		Class<DTO> dtoClass = getDtoClass();
		String mapperName = dtoClass.getPackage().getName() + ".mapper." + dtoClass.getSimpleName() + "Mapper";
		try {
			return (IMapper<DTO, ENTITY>) Class.forName(mapperName, true, dtoClass.getClassLoader())
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new DtoServiceException("no mapper " + mapperName, e);
		}
	}
}
