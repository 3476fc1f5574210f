/*
 * Static JPA metamodel for RksvProto: the persistence provider fills these static fields at
 * startup, and Criteria queries then use them to name RksvProto attributes with type checking. The
 * primitive int and boolean fields appear as Integer and Boolean, and the inherited BaseID_
 * attributes come with the superclass.
 */
package net.pelnono.pos.rksv.model.entities;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RksvProto.class)
@SuppressWarnings("all")
public abstract class RksvProto_ extends BaseID_ {
	/**
	 * These stay null until the provider has initialised the metamodel, so they cannot be used
	 * before the persistence unit starts.
	 */
	public static volatile SingularAttribute<RksvProto, String> cashRegisterNumber;
	public static volatile SingularAttribute<RksvProto, Date> receiptGenerationTime;
	public static volatile SingularAttribute<RksvProto, String> receiptType;
	public static volatile SingularAttribute<RksvProto, String> rksvCode;
	public static volatile SingularAttribute<RksvProto, String> machineReadableCode;
	public static volatile SingularAttribute<RksvProto, String> cardSerialNr;
	public static volatile SingularAttribute<RksvProto, Integer> turnoverSum;
	public static volatile SingularAttribute<RksvProto, String> cashRegisterId;
	public static volatile SingularAttribute<RksvProto, String> receiptID;
	public static volatile SingularAttribute<RksvProto, Boolean> signatureUnitFailed;
	public static volatile SingularAttribute<RksvProto, String> receiptNumber;
	 
}
