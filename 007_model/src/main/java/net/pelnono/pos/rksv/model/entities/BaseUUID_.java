/*
 * JPA static metamodel for BaseUUID: the provider fills the id and version handles at startup for
 * type-safe criteria queries.
 */
package net.pelnono.pos.rksv.model.entities;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BaseUUID.class)
public abstract class BaseUUID_ {
	public static volatile SingularAttribute<BaseUUID, String> id;
	public static volatile SingularAttribute<BaseUUID, Integer> version;
}
