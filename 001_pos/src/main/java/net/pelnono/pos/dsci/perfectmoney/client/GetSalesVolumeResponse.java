package net.pelnono.pos.dsci.perfectmoney.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type parameter order.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="getSalesVolumeResult" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getSalesVolumeResult" })
@XmlRootElement(name = "getSalesVolumeResponse")
public class GetSalesVolumeResponse {

	protected int getSalesVolumeResult;

	/**
	 * Gets the value of the getSalesVolumeResult property.
	 * 
	 */
	public int getGetSalesVolumeResult() {
		return getSalesVolumeResult;
	}

	/**
	 * Sets the value of the getSalesVolumeResult property.
	 * 
	 */
	public void setGetSalesVolumeResult(int value) {
		this.getSalesVolumeResult = value;
	}

}
