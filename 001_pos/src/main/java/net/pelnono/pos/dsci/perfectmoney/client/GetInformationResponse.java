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
 *         &lt;element name="GetInformationResult" type="{http://tempuri.org/}transactionType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getInformationResult" })
@XmlRootElement(name = "GetInformationResponse")
public class GetInformationResponse {

	@XmlElement(name = "GetInformationResult", required = true)
	protected TransactionType getInformationResult;

	/**
	 * Gets the value of the getInformationResult property.
	 * 
	 * @return possible object is {@link TransactionType }
	 * 
	 */
	public TransactionType getGetInformationResult() {
		return getInformationResult;
	}

	/**
	 * Sets the value of the getInformationResult property.
	 * 
	 * @param value allowed object is {@link TransactionType }
	 * 
	 */
	public void setGetInformationResult(TransactionType value) {
		this.getInformationResult = value;
	}

}
