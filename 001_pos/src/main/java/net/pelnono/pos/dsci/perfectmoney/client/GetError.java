package net.pelnono.pos.dsci.perfectmoney.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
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
 *         &lt;element name="errorNr" type="{http://tempuri.org/}errorList"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "errorNr" })
@XmlRootElement(name = "getError")
public class GetError {

	@XmlElement(required = true)
	@XmlSchemaType(name = "string")
	protected ErrorList errorNr;

	/**
	 * Gets the value of the errorNr property.
	 * 
	 * @return possible object is {@link ErrorList }
	 * 
	 */
	public ErrorList getErrorNr() {
		return errorNr;
	}

	/**
	 * Sets the value of the errorNr property.
	 * 
	 * @param value allowed object is {@link ErrorList }
	 * 
	 */
	public void setErrorNr(ErrorList value) {
		this.errorNr = value;
	}

}
