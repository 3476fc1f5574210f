package net.pelnono.pos.dsci.perfectmoney.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for errorList.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="errorList"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="notActiv"/&gt;
 *     &lt;enumeration value="noConnectionToPM"/&gt;
 *     &lt;enumeration value="LoginAlreadyExist"/&gt;
 *     &lt;enumeration value="LoginFalse"/&gt;
 *     &lt;enumeration value="LoginFailed"/&gt;
 *     &lt;enumeration value="pmWartung"/&gt;
 *     &lt;enumeration value="shortChange"/&gt;
 *     &lt;enumeration value="payTimeOut"/&gt;
 *     &lt;enumeration value="PaylinkError"/&gt;
 *     &lt;enumeration value="DisplayComPortMissing"/&gt;
 *     &lt;enumeration value="ECTeminalError"/&gt;
 *     &lt;enumeration value="printPaperEmpty"/&gt;
 *     &lt;enumeration value="transactionNotFound"/&gt;
 *     &lt;enumeration value="noSignal"/&gt;
 *     &lt;enumeration value="SWException"/&gt;
 *     &lt;enumeration value="canNotReadInventory"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "errorList")
@XmlEnum
public enum ErrorList {

	@XmlEnumValue("notActiv")
	NOT_ACTIV("notActiv"), @XmlEnumValue("noConnectionToPM")
	NO_CONNECTION_TO_PM("noConnectionToPM"),
	@XmlEnumValue("LoginAlreadyExist")
	LOGIN_ALREADY_EXIST("LoginAlreadyExist"), @XmlEnumValue("LoginFalse")
	LOGIN_FALSE("LoginFalse"), @XmlEnumValue("LoginFailed")
	LOGIN_FAILED("LoginFailed"), @XmlEnumValue("pmWartung")
	PM_WARTUNG("pmWartung"), @XmlEnumValue("shortChange")
	SHORT_CHANGE("shortChange"), @XmlEnumValue("payTimeOut")
	PAY_TIME_OUT("payTimeOut"), @XmlEnumValue("PaylinkError")
	PAYLINK_ERROR("PaylinkError"),
	@XmlEnumValue("DisplayComPortMissing")
	DISPLAY_COM_PORT_MISSING("DisplayComPortMissing"),
	@XmlEnumValue("ECTeminalError")
	EC_TEMINAL_ERROR("ECTeminalError"),
	@XmlEnumValue("printPaperEmpty")
	PRINT_PAPER_EMPTY("printPaperEmpty"),
	@XmlEnumValue("transactionNotFound")
	TRANSACTION_NOT_FOUND("transactionNotFound"), @XmlEnumValue("noSignal")
	NO_SIGNAL("noSignal"), @XmlEnumValue("SWException")
	SW_EXCEPTION("SWException"),
	@XmlEnumValue("canNotReadInventory")
	CAN_NOT_READ_INVENTORY("canNotReadInventory");

	private final String value;

	ErrorList(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static ErrorList fromValue(String v) {
		for (ErrorList c : ErrorList.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
