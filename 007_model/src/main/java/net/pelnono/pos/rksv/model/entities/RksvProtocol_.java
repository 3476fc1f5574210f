/*
 * JPA static metamodel for RksvProtocol. The provider fills these static attribute fields when it
 * initializes, so criteria queries can refer to each column-mapped property by a typed field
 * rather than by its name as a string. The BaseID attributes are inherited from BaseID_.
 */
package net.pelnono.pos.rksv.model.entities;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RksvProtocol.class)
public abstract class RksvProtocol_ extends BaseID_ {
	public static volatile SingularAttribute<RksvProtocol, String> cashRegisterNumber;
	public static volatile SingularAttribute<RksvProtocol, Date> receiptGenerationTime;
	public static volatile SingularAttribute<RksvProtocol, String> receiptType;
	public static volatile SingularAttribute<RksvProtocol, String> rksvCode;
	public static volatile SingularAttribute<RksvProtocol, String> machineReadableCode;
	/**
	 * This field and signatureUnitFailed use the wrapper types Integer and Boolean because
	 * generics cannot take the primitive int and boolean of the entity fields.
	 */
	public static volatile SingularAttribute<RksvProtocol, Integer> turnoverSum;
	public static volatile SingularAttribute<RksvProtocol, String> cashRegisterId;
	public static volatile SingularAttribute<RksvProtocol, String> receiptID;
	public static volatile SingularAttribute<RksvProtocol, Boolean> signatureUnitFailed;
	public static volatile SingularAttribute<RksvProtocol, String> receiptNumber;
}
