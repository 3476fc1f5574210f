/*
 * Holds the fields that EpayClient reads from one epay webservice response, with plain getters and
 * setters, plus a list of print lines that grows through addToPrintLines. The tests expect result
 * code 0 from each request that goes through.
 */
package net.pelnono.pos.epay;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * the content of an epay webservice response as EpayClient reads it from the
 * response XML.
 */
public class EpayResponse {

	private String terminalId;
	private String clientTransactionId;
	private String serverTransactionId;
	private String resultDescription;
	/**
	 * Starts at -1, so a response whose code was never set can be told apart from one with code 0.
	 */
	private int resultCode = -1;
	private Instant clientTime;
	private Instant serverTime;
	private String receiptText;
	private String authorizationId;
	private String pin;
	// in cent
	private int oldBalance;
	/**
	 * Created with the object, so getPrintLines never returns null; addToPrintLines appends in the
	 * order of the calls.
	 */
	private List<String> printLines = new ArrayList<>();

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getClientTransactionId() {
		return clientTransactionId;
	}

	public void setClientTransactionId(String clientTransactionId) {
		this.clientTransactionId = clientTransactionId;
	}

	public String getServerTransactionId() {
		return serverTransactionId;
	}

	public void setServerTransactionId(String serverTransactionId) {
		this.serverTransactionId = serverTransactionId;
	}

	public String getResultDescription() {
		return resultDescription;
	}

	public void setResultDescription(String resultDescription) {
		this.resultDescription = resultDescription;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public Instant getClientTime() {
		return clientTime;
	}

	public void setClientTime(Instant clientTime) {
		this.clientTime = clientTime;
	}

	public Instant getServerTime() {
		return serverTime;
	}

	public void setServerTime(Instant serverTime) {
		this.serverTime = serverTime;
	}

	public String getReceiptText() {
		return receiptText;
	}

	public void setReceiptText(String receiptText) {
		this.receiptText = receiptText;
	}

	public String getAuthorizationId() {
		return authorizationId;
	}

	public void setAuthorizationId(String authorizationId) {
		this.authorizationId = authorizationId;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public int getOldBalance() {
		return oldBalance;
	}

	public void setOldBalance(int oldBalance) {
		this.oldBalance = oldBalance;
	}

	/**
	 * Returns the list itself, so changes made by the caller show in this response.
	 */
	public List<String> getPrintLines() {
		return printLines;
	}

	public void addToPrintLines(String line) {
		printLines.add(line);
	}
}
