/*
 * Stand-in for the PerfectMoney cash changer web service (a vendor's server that can't be had):
 * the transaction that a client sends with pay and gets back with its return code.
 */
package net.pelnono.pos.stubs.perfectmoney;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "transactionType", propOrder = { "sender", "listener", "forAll", "transactionID", "amount", "kOperator",
		"returnCode", "typ", "message", "details" })
public class TransactionType {

	protected String sender;
	protected String listener;
	protected boolean forAll;
	protected String transactionID;
	protected int amount;
	protected String kOperator;
	protected int returnCode;
	protected String typ;
	protected String message;
	protected Details details;

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Details {
		@XmlMixed
		@XmlAnyElement(lax = true)
		protected List<Object> content = new ArrayList<>();
	}
}
