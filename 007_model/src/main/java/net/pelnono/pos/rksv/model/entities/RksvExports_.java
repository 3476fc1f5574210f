/*
 * JPA static metamodel for RksvExports: extending BaseUUID_ adds the inherited id and version
 * handles. The provider fills these five fields at startup for type-safe criteria queries.
 */
package net.pelnono.pos.rksv.model.entities;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RksvExports.class)
public abstract class RksvExports_ extends BaseUUID_ {
	public static volatile SingularAttribute<RksvExports, String> cashRegisterNumber;
	public static volatile SingularAttribute<RksvExports, String> exportFile;
	public static volatile SingularAttribute<RksvExports, Date> endDate;
	public static volatile SingularAttribute<RksvExports, String> cashRegisterId;
	public static volatile SingularAttribute<RksvExports, Date> startDate;
}
