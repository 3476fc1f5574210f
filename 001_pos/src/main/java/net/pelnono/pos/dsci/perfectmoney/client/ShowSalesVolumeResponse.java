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
 *         &lt;element name="showSalesVolumeResult" type="{http://www.w3.org/2001/XMLSchema}int"/>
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
    "showSalesVolumeResult"
})
@XmlRootElement(name = "showSalesVolumeResponse")
public class ShowSalesVolumeResponse {

    protected int showSalesVolumeResult;

    /**
     * Ruft den Wert der showSalesVolumeResult-Eigenschaft ab.
     * 
     */
    public int getShowSalesVolumeResult() {
        return showSalesVolumeResult;
    }

    /**
     * Legt den Wert der showSalesVolumeResult-Eigenschaft fest.
     * 
     */
    public void setShowSalesVolumeResult(int value) {
        this.showSalesVolumeResult = value;
    }

}
