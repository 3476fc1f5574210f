package net.pelnono.pos.dsci.perfectmoney.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für anonymous complex type.
 * 
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten
 * ist.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="showInventoryResult" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "showInventoryResult"
})
@XmlRootElement(name = "showInventoryResponse")
public class ShowInventoryResponse {

    protected int showInventoryResult;

    /**
     * Ruft den Wert der showInventoryResult-Eigenschaft ab.
     * 
     */
    public int getShowInventoryResult() {
        return showInventoryResult;
    }

    /**
     * Legt den Wert der showInventoryResult-Eigenschaft fest.
     * 
     */
    public void setShowInventoryResult(int value) {
        this.showInventoryResult = value;
    }

}
