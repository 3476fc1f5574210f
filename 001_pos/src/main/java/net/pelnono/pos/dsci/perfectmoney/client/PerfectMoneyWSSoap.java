/*
 * Declares a JAX-WS SOAP client for a remote point-of-sale service, which a runtime proxy
 * implements at run time. The interface offers 13 operations: login and logout, getError, pay,
 * sendResult, reportMessage, getInventory, showInventory, getSalesVolume, showSalesVolume,
 * cancelTransaction, GetActiveClients and GetInformation. Each operation comes in three forms that
 * share one operation name, SOAP action and pair of request/response wrapper classes. A blocking
 * method returns the unwrapped result, a polling method returns Response of the wrapper, and a
 * callback method takes an AsyncHandler and returns a Future. Apart from login, getError and
 * GetInformation, every call carries a sessionID string.
 */
package net.pelnono.pos.dsci.perfectmoney.client;

import java.util.concurrent.Future;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.AsyncHandler;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.Response;
import javax.xml.ws.ResponseWrapper;

/**
 * The wrapper classes named in each RequestWrapper and ResponseWrapper must stay in step with the
 * element names in that annotation, because the runtime builds and reads the SOAP body through
 * them. XmlSeeAlso on ObjectFactory pulls the factory's types into the JAXB context. In the async
 * forms, the asyncHandler argument goes to the runtime and is not part of the message. The
 * blocking getError, pay, sendResult, reportMessage, getInventory, showInventory, getSalesVolume,
 * showSalesVolume and cancelTransaction set no operationName, so their Java method names serve as
 * the wire operation names and a rename would change the request.
 */
@WebService(name = "PerfectMoneyWSSoap", targetNamespace = "http://localhost/webservices/")
@XmlSeeAlso({ ObjectFactory.class })
public interface PerfectMoneyWSSoap {

	/**
	 * 
	 * @param errorNr
	 * @return returns javax.xml.ws.Response<net.pelnono.pos.dsci.perfectmoney.client.GetErrorResponse>
	 */
	@WebMethod(operationName = "getError", action = "http://localhost/webservices/getError")
	@RequestWrapper(localName = "getError", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetError")
	@ResponseWrapper(localName = "getErrorResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetErrorResponse")
	public Response<GetErrorResponse> getErrorAsync(@WebParam(name = "errorNr", targetNamespace = "http://localhost/webservices/") ErrorList errorNr);

	/**
	 * 
	 * @param errorNr
	 * @param asyncHandler
	 * @return returns java.util.concurrent.Future<? extends java.lang.Object>
	 */
	@WebMethod(operationName = "getError", action = "http://localhost/webservices/getError")
	@RequestWrapper(localName = "getError", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetError")
	@ResponseWrapper(localName = "getErrorResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetErrorResponse")
	public Future<?> getErrorAsync(@WebParam(name = "errorNr", targetNamespace = "http://localhost/webservices/") ErrorList errorNr, @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetErrorResponse> asyncHandler);

	/**
	 * 
	 * @param errorNr
	 * @return returns int
	 */
	@WebMethod(action = "http://localhost/webservices/getError")
	@WebResult(name = "getErrorResult", targetNamespace = "http://localhost/webservices/")
	@RequestWrapper(localName = "getError", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetError")
	@ResponseWrapper(localName = "getErrorResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetErrorResponse")
	public int getError(@WebParam(name = "errorNr", targetNamespace = "http://localhost/webservices/") ErrorList errorNr);

	/**
	 * 
	 * @param sessionID
	 * @param type
	 * @param logInName
	 * @param logInPassword
	 * @return returns javax.xml.ws.Response<net.pelnono.pos.dsci.perfectmoney.client.LoginResponse>
	 */
	@WebMethod(operationName = "Login", action = "http://localhost/webservices/Login")
	@RequestWrapper(localName = "Login", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.Login")
	@ResponseWrapper(localName = "LoginResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.LoginResponse")
	public Response<LoginResponse> loginAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "type", targetNamespace = "http://localhost/webservices/") EClientType type, @WebParam(name = "LogInName", targetNamespace = "http://localhost/webservices/") String logInName, @WebParam(name = "LogInPassword", targetNamespace = "http://localhost/webservices/") String logInPassword);

	/**
	 * 
	 * @param sessionID
	 * @param type
	 * @param logInName
	 * @param logInPassword
	 * @param asyncHandler
	 * @return returns java.util.concurrent.Future<? extends java.lang.Object>
	 */
	@WebMethod(operationName = "Login", action = "http://localhost/webservices/Login")
	@RequestWrapper(localName = "Login", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.Login")
	@ResponseWrapper(localName = "LoginResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.LoginResponse")
	public Future<?> loginAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "type", targetNamespace = "http://localhost/webservices/") EClientType type, @WebParam(name = "LogInName", targetNamespace = "http://localhost/webservices/") String logInName, @WebParam(name = "LogInPassword", targetNamespace = "http://localhost/webservices/") String logInPassword, @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<LoginResponse> asyncHandler);

	/**
	 * 
	 * @param sessionID
	 * @param type
	 * @param logInName
	 * @param logInPassword
	 * @return returns java.lang.String
	 */
	@WebMethod(operationName = "Login", action = "http://localhost/webservices/Login")
	@WebResult(name = "LoginResult", targetNamespace = "http://localhost/webservices/")
	@RequestWrapper(localName = "Login", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.Login")
	@ResponseWrapper(localName = "LoginResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.LoginResponse")
	public String login(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "type", targetNamespace = "http://localhost/webservices/") EClientType type, @WebParam(name = "LogInName", targetNamespace = "http://localhost/webservices/") String logInName, @WebParam(name = "LogInPassword", targetNamespace = "http://localhost/webservices/") String logInPassword);

	/**
	 * 
	 * @param sessionID
	 * @return returns javax.xml.ws.Response<net.pelnono.pos.dsci.perfectmoney.client.LogOutResponse>
	 */
	@WebMethod(operationName = "LogOut", action = "http://localhost/webservices/LogOut")
	@RequestWrapper(localName = "LogOut", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.LogOut")
	@ResponseWrapper(localName = "LogOutResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.LogOutResponse")
	public Response<LogOutResponse> logOutAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID);

	/**
	 * 
	 * @param sessionID
	 * @param asyncHandler
	 * @return returns java.util.concurrent.Future<? extends java.lang.Object>
	 */
	@WebMethod(operationName = "LogOut", action = "http://localhost/webservices/LogOut")
	@RequestWrapper(localName = "LogOut", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.LogOut")
	@ResponseWrapper(localName = "LogOutResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.LogOutResponse")
	public Future<?> logOutAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<LogOutResponse> asyncHandler);

	/**
	 * 
	 * @param sessionID
	 * @return returns int
	 */
	@WebMethod(operationName = "LogOut", action = "http://localhost/webservices/LogOut")
	@WebResult(name = "LogOutResult", targetNamespace = "http://localhost/webservices/")
	@RequestWrapper(localName = "LogOut", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.LogOut")
	@ResponseWrapper(localName = "LogOutResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.LogOutResponse")
	public int logOut(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID);

	/**
	 * 
	 * @param sessionID
	 * @param newTransaction
	 * @return returns javax.xml.ws.Response<net.pelnono.pos.dsci.perfectmoney.client.PayResponse>
	 */
	@WebMethod(operationName = "pay", action = "http://localhost/webservices/pay")
	@RequestWrapper(localName = "pay", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.Pay")
	@ResponseWrapper(localName = "payResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.PayResponse")
	public Response<PayResponse> payAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "newTransaction", targetNamespace = "http://localhost/webservices/") TransactionType newTransaction);

	/**
	 * 
	 * @param sessionID
	 * @param newTransaction
	 * @param asyncHandler
	 * @return returns java.util.concurrent.Future<? extends java.lang.Object>
	 */
	@WebMethod(operationName = "pay", action = "http://localhost/webservices/pay")
	@RequestWrapper(localName = "pay", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.Pay")
	@ResponseWrapper(localName = "payResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.PayResponse")
	public Future<?> payAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "newTransaction", targetNamespace = "http://localhost/webservices/") TransactionType newTransaction, @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<PayResponse> asyncHandler);

	/**
	 * 
	 * @param sessionID
	 * @param newTransaction
	 * @return returns net.pelnono.pos.dsci.perfectmoney.client.TransactionType
	 */
	@WebMethod(action = "http://localhost/webservices/pay")
	@WebResult(name = "payResult", targetNamespace = "http://localhost/webservices/")
	@RequestWrapper(localName = "pay", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.Pay")
	@ResponseWrapper(localName = "payResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.PayResponse")
	public TransactionType pay(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "newTransaction", targetNamespace = "http://localhost/webservices/") TransactionType newTransaction);

	/**
	 * 
	 * @param sessionID
	 * @param transaction
	 * @return returns javax.xml.ws.Response<net.pelnono.pos.dsci.perfectmoney.client.SendResultResponse>
	 */
	@WebMethod(operationName = "sendResult", action = "http://localhost/webservices/sendResult")
	@RequestWrapper(localName = "sendResult", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.SendResult")
	@ResponseWrapper(localName = "sendResultResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.SendResultResponse")
	public Response<SendResultResponse> sendResultAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "transaction", targetNamespace = "http://localhost/webservices/") TransactionType transaction);

	/**
	 * 
	 * @param sessionID
	 * @param transaction
	 * @param asyncHandler
	 * @return returns java.util.concurrent.Future<? extends java.lang.Object>
	 */
	@WebMethod(operationName = "sendResult", action = "http://localhost/webservices/sendResult")
	@RequestWrapper(localName = "sendResult", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.SendResult")
	@ResponseWrapper(localName = "sendResultResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.SendResultResponse")
	public Future<?> sendResultAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "transaction", targetNamespace = "http://localhost/webservices/") TransactionType transaction, @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<SendResultResponse> asyncHandler);

	/**
	 * 
	 * @param sessionID
	 * @param transaction
	 * @return returns int
	 */
	@WebMethod(action = "http://localhost/webservices/sendResult")
	@WebResult(name = "sendResultResult", targetNamespace = "http://localhost/webservices/")
	@RequestWrapper(localName = "sendResult", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.SendResult")
	@ResponseWrapper(localName = "sendResultResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.SendResultResponse")
	public int sendResult(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "transaction", targetNamespace = "http://localhost/webservices/") TransactionType transaction);

	/**
	 * 
	 * @param sessionID
	 * @param message
	 * @return returns javax.xml.ws.Response<net.pelnono.pos.dsci.perfectmoney.client.ReportMessageResponse>
	 */
	@WebMethod(operationName = "reportMessage", action = "http://localhost/webservices/reportMessage")
	@RequestWrapper(localName = "reportMessage", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ReportMessage")
	@ResponseWrapper(localName = "reportMessageResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ReportMessageResponse")
	public Response<ReportMessageResponse> reportMessageAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "message", targetNamespace = "http://localhost/webservices/") TransactionType message);

	/**
	 * 
	 * @param sessionID
	 * @param message
	 * @param asyncHandler
	 * @return returns java.util.concurrent.Future<? extends java.lang.Object>
	 */
	@WebMethod(operationName = "reportMessage", action = "http://localhost/webservices/reportMessage")
	@RequestWrapper(localName = "reportMessage", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ReportMessage")
	@ResponseWrapper(localName = "reportMessageResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ReportMessageResponse")
	public Future<?> reportMessageAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "message", targetNamespace = "http://localhost/webservices/") TransactionType message, @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<ReportMessageResponse> asyncHandler);

	/**
	 * 
	 * @param sessionID
	 * @param message
	 * @return returns int
	 */
	@WebMethod(action = "http://localhost/webservices/reportMessage")
	@WebResult(name = "reportMessageResult", targetNamespace = "http://localhost/webservices/")
	@RequestWrapper(localName = "reportMessage", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ReportMessage")
	@ResponseWrapper(localName = "reportMessageResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ReportMessageResponse")
	public int reportMessage(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "message", targetNamespace = "http://localhost/webservices/") TransactionType message);

	/**
	 * 
	 * @param sessionID
	 * @return returns javax.xml.ws.Response<net.pelnono.pos.dsci.perfectmoney.client.GetInventoryResponse>
	 */
	@WebMethod(operationName = "getInventory", action = "http://localhost/webservices/getInventory")
	@RequestWrapper(localName = "getInventory", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetInventory")
	@ResponseWrapper(localName = "getInventoryResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetInventoryResponse")
	public Response<GetInventoryResponse> getInventoryAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID);

	/**
	 * 
	 * @param sessionID
	 * @param asyncHandler
	 * @return returns java.util.concurrent.Future<? extends java.lang.Object>
	 */
	@WebMethod(operationName = "getInventory", action = "http://localhost/webservices/getInventory")
	@RequestWrapper(localName = "getInventory", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetInventory")
	@ResponseWrapper(localName = "getInventoryResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetInventoryResponse")
	public Future<?> getInventoryAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetInventoryResponse> asyncHandler);

	/**
	 * 
	 * @param sessionID
	 * @return returns java.lang.String
	 */
	@WebMethod(action = "http://localhost/webservices/getInventory")
	@WebResult(name = "getInventoryResult", targetNamespace = "http://localhost/webservices/")
	@RequestWrapper(localName = "getInventory", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetInventory")
	@ResponseWrapper(localName = "getInventoryResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetInventoryResponse")
	public String getInventory(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID);

	/**
	 * 
	 * @param sessionID
	 * @param inventory
	 * @return returns javax.xml.ws.Response<net.pelnono.pos.dsci.perfectmoney.client.ShowInventoryResponse>
	 */
	@WebMethod(operationName = "showInventory", action = "http://localhost/webservices/showInventory")
	@RequestWrapper(localName = "showInventory", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ShowInventory")
	@ResponseWrapper(localName = "showInventoryResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ShowInventoryResponse")
	public Response<ShowInventoryResponse> showInventoryAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "inventory", targetNamespace = "http://localhost/webservices/") TransactionType inventory);

	/**
	 * 
	 * @param sessionID
	 * @param inventory
	 * @param asyncHandler
	 * @return returns java.util.concurrent.Future<? extends java.lang.Object>
	 */
	@WebMethod(operationName = "showInventory", action = "http://localhost/webservices/showInventory")
	@RequestWrapper(localName = "showInventory", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ShowInventory")
	@ResponseWrapper(localName = "showInventoryResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ShowInventoryResponse")
	public Future<?> showInventoryAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "inventory", targetNamespace = "http://localhost/webservices/") TransactionType inventory, @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<ShowInventoryResponse> asyncHandler);

	/**
	 * 
	 * @param sessionID
	 * @param inventory
	 * @return returns int
	 */
	@WebMethod(action = "http://localhost/webservices/showInventory")
	@WebResult(name = "showInventoryResult", targetNamespace = "http://localhost/webservices/")
	@RequestWrapper(localName = "showInventory", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ShowInventory")
	@ResponseWrapper(localName = "showInventoryResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ShowInventoryResponse")
	public int showInventory(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "inventory", targetNamespace = "http://localhost/webservices/") TransactionType inventory);

	/**
	 * 
	 * @param sessionID
	 * @return returns javax.xml.ws.Response<net.pelnono.pos.dsci.perfectmoney.client.GetSalesVolumeResponse>
	 */
	@WebMethod(operationName = "getSalesVolume", action = "http://localhost/webservices/getSalesVolume")
	@RequestWrapper(localName = "getSalesVolume", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetSalesVolume")
	@ResponseWrapper(localName = "getSalesVolumeResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetSalesVolumeResponse")
	public Response<GetSalesVolumeResponse> getSalesVolumeAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID);

	/**
	 * 
	 * @param sessionID
	 * @param asyncHandler
	 * @return returns java.util.concurrent.Future<? extends java.lang.Object>
	 */
	@WebMethod(operationName = "getSalesVolume", action = "http://localhost/webservices/getSalesVolume")
	@RequestWrapper(localName = "getSalesVolume", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetSalesVolume")
	@ResponseWrapper(localName = "getSalesVolumeResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetSalesVolumeResponse")
	public Future<?> getSalesVolumeAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetSalesVolumeResponse> asyncHandler);

	/**
	 * 
	 * @param sessionID
	 * @return returns int
	 */
	@WebMethod(action = "http://localhost/webservices/getSalesVolume")
	@WebResult(name = "getSalesVolumeResult", targetNamespace = "http://localhost/webservices/")
	@RequestWrapper(localName = "getSalesVolume", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetSalesVolume")
	@ResponseWrapper(localName = "getSalesVolumeResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetSalesVolumeResponse")
	public int getSalesVolume(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID);

	/**
	 * 
	 * @param sessionID
	 * @return returns javax.xml.ws.Response<net.pelnono.pos.dsci.perfectmoney.client.ShowSalesVolumeResponse>
	 */
	@WebMethod(operationName = "showSalesVolume", action = "http://localhost/webservices/showSalesVolume")
	@RequestWrapper(localName = "showSalesVolume", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ShowSalesVolume")
	@ResponseWrapper(localName = "showSalesVolumeResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ShowSalesVolumeResponse")
	public Response<ShowSalesVolumeResponse> showSalesVolumeAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID);

	/**
	 * 
	 * @param sessionID
	 * @param asyncHandler
	 * @return returns java.util.concurrent.Future<? extends java.lang.Object>
	 */
	@WebMethod(operationName = "showSalesVolume", action = "http://localhost/webservices/showSalesVolume")
	@RequestWrapper(localName = "showSalesVolume", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ShowSalesVolume")
	@ResponseWrapper(localName = "showSalesVolumeResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ShowSalesVolumeResponse")
	public Future<?> showSalesVolumeAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<ShowSalesVolumeResponse> asyncHandler);

	/**
	 * 
	 * @param sessionID
	 * @return returns int
	 */
	@WebMethod(action = "http://localhost/webservices/showSalesVolume")
	@WebResult(name = "showSalesVolumeResult", targetNamespace = "http://localhost/webservices/")
	@RequestWrapper(localName = "showSalesVolume", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ShowSalesVolume")
	@ResponseWrapper(localName = "showSalesVolumeResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.ShowSalesVolumeResponse")
	public int showSalesVolume(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID);

	/**
	 * 
	 * @param sessionID
	 * @param transactionID
	 * @return returns javax.xml.ws.Response<net.pelnono.pos.dsci.perfectmoney.client.CancelTransactionResponse>
	 */
	@WebMethod(operationName = "cancelTransaction", action = "http://localhost/webservices/cancelTransaction")
	@RequestWrapper(localName = "cancelTransaction", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.CancelTransaction")
	@ResponseWrapper(localName = "cancelTransactionResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.CancelTransactionResponse")
	public Response<CancelTransactionResponse> cancelTransactionAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "transactionID", targetNamespace = "http://localhost/webservices/") String transactionID);

	/**
	 * 
	 * @param sessionID
	 * @param transactionID
	 * @param asyncHandler
	 * @return returns java.util.concurrent.Future<? extends java.lang.Object>
	 */
	@WebMethod(operationName = "cancelTransaction", action = "http://localhost/webservices/cancelTransaction")
	@RequestWrapper(localName = "cancelTransaction", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.CancelTransaction")
	@ResponseWrapper(localName = "cancelTransactionResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.CancelTransactionResponse")
	public Future<?> cancelTransactionAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "transactionID", targetNamespace = "http://localhost/webservices/") String transactionID, @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<CancelTransactionResponse> asyncHandler);

	/**
	 * 
	 * @param sessionID
	 * @param transactionID
	 * @return returns int
	 */
	@WebMethod(action = "http://localhost/webservices/cancelTransaction")
	@WebResult(name = "cancelTransactionResult", targetNamespace = "http://localhost/webservices/")
	@RequestWrapper(localName = "cancelTransaction", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.CancelTransaction")
	@ResponseWrapper(localName = "cancelTransactionResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.CancelTransactionResponse")
	public int cancelTransaction(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "transactionID", targetNamespace = "http://localhost/webservices/") String transactionID);

	/**
	 * 
	 * @param sessionID
	 * @return returns javax.xml.ws.Response<net.pelnono.pos.dsci.perfectmoney.client.GetActiveClientsResponse>
	 */
	@WebMethod(operationName = "GetActiveClients", action = "http://localhost/webservices/GetActiveClients")
	@RequestWrapper(localName = "GetActiveClients", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetActiveClients")
	@ResponseWrapper(localName = "GetActiveClientsResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetActiveClientsResponse")
	public Response<GetActiveClientsResponse> getActiveClientsAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID);

	/**
	 * 
	 * @param sessionID
	 * @param asyncHandler
	 * @return returns java.util.concurrent.Future<? extends java.lang.Object>
	 */
	@WebMethod(operationName = "GetActiveClients", action = "http://localhost/webservices/GetActiveClients")
	@RequestWrapper(localName = "GetActiveClients", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetActiveClients")
	@ResponseWrapper(localName = "GetActiveClientsResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetActiveClientsResponse")
	public Future<?> getActiveClientsAsync(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID, @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetActiveClientsResponse> asyncHandler);

	/**
	 * 
	 * @param sessionID
	 * @return returns net.pelnono.pos.dsci.perfectmoney.client.ArrayOfInt
	 */
	@WebMethod(operationName = "GetActiveClients", action = "http://localhost/webservices/GetActiveClients")
	@WebResult(name = "GetActiveClientsResult", targetNamespace = "http://localhost/webservices/")
	@RequestWrapper(localName = "GetActiveClients", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetActiveClients")
	@ResponseWrapper(localName = "GetActiveClientsResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetActiveClientsResponse")
	public ArrayOfInt getActiveClients(@WebParam(name = "sessionID", targetNamespace = "http://localhost/webservices/") String sessionID);

	/**
	 * 
	 * @param sID
	 * @return returns javax.xml.ws.Response<net.pelnono.pos.dsci.perfectmoney.client.GetInformationResponse>
	 */
	@WebMethod(operationName = "GetInformation", action = "http://localhost/webservices/GetInformation")
	@RequestWrapper(localName = "GetInformation", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetInformation")
	@ResponseWrapper(localName = "GetInformationResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetInformationResponse")
	public Response<GetInformationResponse> getInformationAsync(@WebParam(name = "sID", targetNamespace = "http://localhost/webservices/") String sID);

	/**
	 * 
	 * @param sID
	 * @param asyncHandler
	 * @return returns java.util.concurrent.Future<? extends java.lang.Object>
	 */
	@WebMethod(operationName = "GetInformation", action = "http://localhost/webservices/GetInformation")
	@RequestWrapper(localName = "GetInformation", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetInformation")
	@ResponseWrapper(localName = "GetInformationResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetInformationResponse")
	public Future<?> getInformationAsync(@WebParam(name = "sID", targetNamespace = "http://localhost/webservices/") String sID, @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetInformationResponse> asyncHandler);

	/**
	 * 
	 * @param sID
	 * @return returns net.pelnono.pos.dsci.perfectmoney.client.TransactionType
	 */
	@WebMethod(operationName = "GetInformation", action = "http://localhost/webservices/GetInformation")
	@WebResult(name = "GetInformationResult", targetNamespace = "http://localhost/webservices/")
	@RequestWrapper(localName = "GetInformation", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetInformation")
	@ResponseWrapper(localName = "GetInformationResponse", targetNamespace = "http://localhost/webservices/", className = "net.pelnono.pos.dsci.perfectmoney.client.GetInformationResponse")
	public TransactionType getInformation(@WebParam(name = "sID", targetNamespace = "http://localhost/webservices/") String sID);

}
