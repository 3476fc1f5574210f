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
 *         &lt;element name="cancelTransactionResult" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "cancelTransactionResult" })
@XmlRootElement(name = "cancelTransactionResponse")
public class CancelTransactionResponse {

	protected int cancelTransactionResult;

	/**
	 * Gets the value of the cancelTransactionResult property.
	 * 
	 */
	public int getCancelTransactionResult() {
		return cancelTransactionResult;
	}

	/**
	 * Sets the value of the cancelTransactionResult property.
	 * 
	 */
	public void setCancelTransactionResult(int value) {
		this.cancelTransactionResult = value;
	}

}
