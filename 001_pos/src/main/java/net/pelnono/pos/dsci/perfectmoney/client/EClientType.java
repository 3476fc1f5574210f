package net.pelnono.pos.dsci.perfectmoney.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for eClientType.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="eClientType"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="PerfectMoney"/&gt;
 *     &lt;enumeration value="other"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "eClientType")
@XmlEnum
public enum EClientType {

	@XmlEnumValue("PerfectMoney")
	PERFECT_MONEY("PerfectMoney"), @XmlEnumValue("other")
	OTHER("other");

	private final String value;

	EClientType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static EClientType fromValue(String v) {
		for (EClientType c : EClientType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
