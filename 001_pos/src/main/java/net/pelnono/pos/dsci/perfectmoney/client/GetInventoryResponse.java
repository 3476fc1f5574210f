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
 *         &lt;element name="getInventoryResult" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getInventoryResult" })
@XmlRootElement(name = "getInventoryResponse")
public class GetInventoryResponse {

	protected String getInventoryResult;

	/**
	 * Gets the value of the getInventoryResult property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getGetInventoryResult() {
		return getInventoryResult;
	}

	/**
	 * Sets the value of the getInventoryResult property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setGetInventoryResult(String value) {
		this.getInventoryResult = value;
	}

}
