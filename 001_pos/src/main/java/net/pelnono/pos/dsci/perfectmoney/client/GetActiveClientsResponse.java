package net.pelnono.pos.dsci.perfectmoney.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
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
 *         &lt;element name="GetActiveClientsResult" type="{http://tempuri.org/}ArrayOfInt" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getActiveClientsResult" })
@XmlRootElement(name = "GetActiveClientsResponse")
public class GetActiveClientsResponse {

	@XmlElement(name = "GetActiveClientsResult")
	protected ArrayOfInt getActiveClientsResult;

	/**
	 * Gets the value of the getActiveClientsResult property.
	 * 
	 * @return possible object is {@link ArrayOfInt }
	 * 
	 */
	public ArrayOfInt getGetActiveClientsResult() {
		return getActiveClientsResult;
	}

	/**
	 * Sets the value of the getActiveClientsResult property.
	 * 
	 * @param value allowed object is {@link ArrayOfInt }
	 * 
	 */
	public void setGetActiveClientsResult(ArrayOfInt value) {
		this.getActiveClientsResult = value;
	}

}
