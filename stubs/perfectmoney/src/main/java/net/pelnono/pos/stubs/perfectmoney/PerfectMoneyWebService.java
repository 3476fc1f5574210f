/*
 * Stand-in for the PerfectMoney cash changer web service (a vendor's server that can't be had):
 * SOAP 1.1 service PerfectMoneyWS, port PerfectMoneyWSSoap. It keeps the logged-in sessions and the
 * running payments. A payment of a positive amount is paid after the configured time unless it is
 * cancelled before; every other operation of the port is listed (clients need it in the WSDL) but
 * not served.
 */
package net.pelnono.pos.stubs.perfectmoney;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService(name = "PerfectMoneyWSSoap", serviceName = "PerfectMoneyWS", portName = "PerfectMoneyWSSoap", targetNamespace = PerfectMoneyWebService.NS)
public class PerfectMoneyWebService {

	static final String NS = "http://localhost/webservices/";

	/** The service's error names; an error's number is its place in this list, from 1. */
	private static final List<String> ERRORS = List.of("notActiv", "noConnectionToPM", "LoginAlreadyExist", "LoginFalse",
			"LoginFailed", "pmWartung", "shortChange", "payTimeOut", "PaylinkError", "DisplayComPortMissing",
			"ECTeminalError", "printPaperEmpty", "transactionNotFound", "noSignal", "SWException",
			"canNotReadInventory");
	/** Return code of a payment that was cancelled while it ran. */
	static final int CANCELED = 99;

	private final String user;
	private final String password;
	private final long payMillis;
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Map<String, CountDownLatch> runningPayments = new ConcurrentHashMap<>();

	public PerfectMoneyWebService(String user, String password, long payMillis) {
		this.user = user;
		this.password = password;
		this.payMillis = payMillis;
	}

	private static int error(String name) {
		return ERRORS.indexOf(name) + 1;
	}

	@WebMethod(operationName = "getError", action = NS + "getError")
	@WebResult(name = "getErrorResult", targetNamespace = NS)
	public int getError(@WebParam(name = "errorNr", targetNamespace = NS) String errorNr) {
		return error(errorNr);
	}

	@WebMethod(operationName = "Login", action = NS + "Login")
	@WebResult(name = "LoginResult", targetNamespace = NS)
	public String login(@WebParam(name = "sessionID", targetNamespace = NS) String sessionID,
			@WebParam(name = "type", targetNamespace = NS) String type,
			@WebParam(name = "LogInName", targetNamespace = NS) String logInName,
			@WebParam(name = "LogInPassword", targetNamespace = NS) String logInPassword) {
		// The type argument is ignored: only the user and password given at construction may log
		// in, and a session id that is already in use gets LoginAlreadyExist even for that same
		// user.
		if (!user.equals(logInName) || !password.equals(logInPassword))
			return String.valueOf(error("LoginFalse"));
		if (sessions.putIfAbsent(sessionID, logInName) != null)
			return String.valueOf(error("LoginAlreadyExist"));
		return "0";
	}

	@WebMethod(operationName = "LogOut", action = NS + "LogOut")
	@WebResult(name = "LogOutResult", targetNamespace = NS)
	public int logOut(@WebParam(name = "sessionID", targetNamespace = NS) String sessionID) {
		return sessions.remove(sessionID) != null ? 0 : error("notActiv");
	}

	@WebMethod(operationName = "pay", action = NS + "pay")
	@WebResult(name = "payResult", targetNamespace = NS)
	public TransactionType pay(@WebParam(name = "sessionID", targetNamespace = NS) String sessionID,
			@WebParam(name = "newTransaction", targetNamespace = NS) TransactionType newTransaction)
			throws InterruptedException {
		TransactionType result = newTransaction;
		if (!sessions.containsKey(sessionID))
			return finish(result, error("notActiv"), "Err", "no session " + sessionID);
		if (result.amount <= 0)
			return finish(result, error("PaylinkError"), "Err", "amount " + result.amount + " can't be paid");
		CountDownLatch cancel = new CountDownLatch(1);
		runningPayments.put(result.transactionID, cancel);
		try {
			// The wait ends only on a cancellation or when payMillis has passed, so a logged-in
			// session paying a positive amount gets 0 once that time runs out uncancelled; this
			// stub never answers with shortChange, payTimeOut or the other device errors that the
			// service's list names.
			if (cancel.await(payMillis, TimeUnit.MILLISECONDS))
				return finish(result, CANCELED, "canceled", "payment of " + result.amount + " canceled");
		} finally {
			runningPayments.remove(result.transactionID, cancel);
		}
		return finish(result, 0, "result", "paid " + result.amount);
	}

	private static TransactionType finish(TransactionType transaction, int returnCode, String typ, String message) {
		transaction.returnCode = returnCode;
		transaction.typ = typ;
		transaction.message = message;
		return transaction;
	}

	@WebMethod(operationName = "cancelTransaction", action = NS + "cancelTransaction")
	@WebResult(name = "cancelTransactionResult", targetNamespace = NS)
	public int cancelTransaction(@WebParam(name = "sessionID", targetNamespace = NS) String sessionID,
			@WebParam(name = "transactionID", targetNamespace = NS) String transactionID) {
		if (!sessions.containsKey(sessionID))
			return error("notActiv");
		CountDownLatch payment = runningPayments.remove(transactionID);
		if (payment == null)
			return error("transactionNotFound");
		payment.countDown();
		return 0;
	}

	private static UnsupportedOperationException notServed(String operation) {
		return new UnsupportedOperationException(operation + " is not served by the PerfectMoney stand-in");
	}

	@WebMethod(operationName = "sendResult", action = NS + "sendResult")
	@WebResult(name = "sendResultResult", targetNamespace = NS)
	public int sendResult(@WebParam(name = "sessionID", targetNamespace = NS) String sessionID,
			@WebParam(name = "transaction", targetNamespace = NS) TransactionType transaction) {
		// The real service answers these operations, but this one and each after it throw; the
		// JAX-WS runtime sends the exception back to the client as a SOAP fault.
		throw notServed("sendResult");
	}

	@WebMethod(operationName = "reportMessage", action = NS + "reportMessage")
	@WebResult(name = "reportMessageResult", targetNamespace = NS)
	public int reportMessage(@WebParam(name = "sessionID", targetNamespace = NS) String sessionID,
			@WebParam(name = "message", targetNamespace = NS) TransactionType message) {
		throw notServed("reportMessage");
	}

	@WebMethod(operationName = "getInventory", action = NS + "getInventory")
	@WebResult(name = "getInventoryResult", targetNamespace = NS)
	public String getInventory(@WebParam(name = "sessionID", targetNamespace = NS) String sessionID) {
		throw notServed("getInventory");
	}

	@WebMethod(operationName = "showInventory", action = NS + "showInventory")
	@WebResult(name = "showInventoryResult", targetNamespace = NS)
	public int showInventory(@WebParam(name = "sessionID", targetNamespace = NS) String sessionID,
			@WebParam(name = "inventory", targetNamespace = NS) TransactionType inventory) {
		throw notServed("showInventory");
	}

	@WebMethod(operationName = "getSalesVolume", action = NS + "getSalesVolume")
	@WebResult(name = "getSalesVolumeResult", targetNamespace = NS)
	public int getSalesVolume(@WebParam(name = "sessionID", targetNamespace = NS) String sessionID) {
		throw notServed("getSalesVolume");
	}

	@WebMethod(operationName = "showSalesVolume", action = NS + "showSalesVolume")
	@WebResult(name = "showSalesVolumeResult", targetNamespace = NS)
	public int showSalesVolume(@WebParam(name = "sessionID", targetNamespace = NS) String sessionID) {
		throw notServed("showSalesVolume");
	}

	@WebMethod(operationName = "GetActiveClients", action = NS + "GetActiveClients")
	@WebResult(name = "GetActiveClientsResult", targetNamespace = NS)
	public int[] getActiveClients(@WebParam(name = "sessionID", targetNamespace = NS) String sessionID) {
		throw notServed("GetActiveClients");
	}

	@WebMethod(operationName = "GetInformation", action = NS + "GetInformation")
	@WebResult(name = "GetInformationResult", targetNamespace = NS)
	public TransactionType getInformation(@WebParam(name = "sID", targetNamespace = NS) String sID) {
		throw notServed("GetInformation");
	}
}
