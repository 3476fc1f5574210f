/*
 * Static JPA metamodel for RksvTurnovers, filled by the provider at startup; the primitive long
 * turnoverCounter is typed as Long.
 */
package net.pelnono.pos.rksv.model.entities;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RksvTurnovers.class)
@SuppressWarnings("all")
public abstract class RksvTurnovers_ extends BaseUUID_ {
	public static volatile SingularAttribute<RksvTurnovers, Long> turnoverCounter;
	public static volatile SingularAttribute<RksvTurnovers, String> cashRegisterId;
	 
}
