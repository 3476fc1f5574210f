package net.pelnono.pos.dsci.perfectmoney.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für meldungsTyp.
 * 
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten
 * ist.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="meldungsTyp">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Status"/>
 *     &lt;enumeration value="Err"/>
 *     &lt;enumeration value="result"/>
 *     &lt;enumeration value="info"/>
 *     &lt;enumeration value="newTransaction"/>
 *     &lt;enumeration value="getInventory"/>
 *     &lt;enumeration value="showInventory"/>
 *     &lt;enumeration value="getSalesVolume"/>
 *     &lt;enumeration value="showSalesVolume"/>
 *     &lt;enumeration value="cancel"/>
 *     &lt;enumeration value="canceled"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "meldungsTyp")
@XmlEnum
public enum MeldungsTyp {

    @XmlEnumValue("Status")
    STATUS("Status"),
    @XmlEnumValue("Err")
    ERR("Err"),
    @XmlEnumValue("result")
    RESULT("result"),
    @XmlEnumValue("info")
    INFO("info"),
    @XmlEnumValue("newTransaction")
    NEW_TRANSACTION("newTransaction"),
    @XmlEnumValue("getInventory")
    GET_INVENTORY("getInventory"),
    @XmlEnumValue("showInventory")
    SHOW_INVENTORY("showInventory"),
    @XmlEnumValue("getSalesVolume")
    GET_SALES_VOLUME("getSalesVolume"),
    @XmlEnumValue("showSalesVolume")
    SHOW_SALES_VOLUME("showSalesVolume"),
    @XmlEnumValue("cancel")
    CANCEL("cancel"),
    @XmlEnumValue("canceled")
    CANCELED("canceled");
    private final String value;

    MeldungsTyp(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static MeldungsTyp fromValue(String v) {
        for (MeldungsTyp c: MeldungsTyp.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
