/*
 * JPA static metamodel for RksvConfiguration: the provider fills one handle per persistent field
 * at startup. Extending BaseUUID_ brings in id and version, so criteria queries can refer to
 * fields such as name or encryptionKey without string literals.
 */
package net.pelnono.pos.rksv.model.entities;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RksvConfiguration.class)
public abstract class RksvConfiguration_ extends BaseUUID_ {
	public static volatile SingularAttribute<RksvConfiguration, String> encryptionKeyChecksum;
	public static volatile SingularAttribute<RksvConfiguration, String> name;
	public static volatile SingularAttribute<RksvConfiguration, String> smartcardName;
	public static volatile SingularAttribute<RksvConfiguration, Integer> webservicePort;
	public static volatile SingularAttribute<RksvConfiguration, String> encryptionKey;
	public static volatile SingularAttribute<RksvConfiguration, String> smartcardPIN;
	public static volatile SingularAttribute<RksvConfiguration, String> webserviceHost;
}
