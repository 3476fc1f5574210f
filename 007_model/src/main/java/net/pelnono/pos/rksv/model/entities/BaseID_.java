/*
 * JPA static metamodel for BaseID: the provider fills these handles at startup, so criteria
 * queries can name version and numOfRow in a type-safe way.
 */
package net.pelnono.pos.rksv.model.entities;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BaseID.class)
public abstract class BaseID_ {
	public static volatile SingularAttribute<BaseID, Integer> version;
	public static volatile SingularAttribute<BaseID, Long> numOfRow;
}
