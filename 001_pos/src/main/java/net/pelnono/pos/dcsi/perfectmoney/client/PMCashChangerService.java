/*
 * Connects a point-of-sale state machine to a cash-changer SOAP service, with each service URL as
 * a key that gets its own cached port, login session, last transaction and payment result. open
 * must succeed for a URL before requestPayment, getPaymentResult, cancelTransaction or close do
 * anything for it, since each first checks sessionIDs. requestPayment starts an asynchronous pay
 * call whose callback stores its result in payResults. The caller then polls getPaymentResult,
 * which turns the stored return code into a state-machine trigger. close logs out and always sends
 * CLOSED.
 */
package net.pelnono.pos.dcsi.perfectmoney.client;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.pelnono.pos.dsci.perfectmoney.client.EClientType;
import net.pelnono.pos.dsci.perfectmoney.client.PerfectMoneyWS;
import net.pelnono.pos.dsci.perfectmoney.client.PerfectMoneyWSSoap;
import net.pelnono.pos.dsci.perfectmoney.client.TransactionType;

import org.eclipse.osbp.ui.api.message.MessageEvent;
import org.eclipse.osbp.ui.api.pos.IPMCashChangerService;
import org.eclipse.osbp.ui.api.statemachine.IStateMachine;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.NOPLogger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Service for a Perfect-Money's cash changer.
 */
@Component(immediate=true)
public class PMCashChangerService implements IPMCashChangerService {

	/**
	 * Each outcome carries the trigger name that sendEventForResponse puts into the MessageEvent
	 * passed to the state machine.
	 */
	private enum ResponseType{
		SUCCESS("onCashChangerSuccess"),
		MESSAGE("onCashChangerMessage"),
		STATUS_INFO_MESSAGE("onCashChangerStatusInfoMessage"),
		FAILURE("onCashChangerFailure"),
		ERROR("onCashChangerError"),
		APPROVED("onCashChangerApproved"),
		READY("onCashChangerReady"),
		CLOSED("onCashChangerClosed"),
		INPROGRESS("onCashChangerInProgress");
		String eventIdentificator;
		ResponseType(String eventIdentificator) {
			this.eventIdentificator = eventIdentificator;			
		}
		public String getEventIdentificator() {
			return eventIdentificator;
		}
		
	}
	protected static final Logger LOGGER = LoggerFactory.getLogger(PMCashChangerService.class);


	private String url;
	private IStateMachine statemachine;
	/**
	 * Holds the transaction built by the most recent requestPayment for any URL, so a later
	 * request for another URL replaces it here; the per-URL copy lives in transactions.
	 */
	private TransactionType transaction; 
	/**
	 * Holds the Future returned by the most recent payAsync call.
	 */
	private Future<?> futurePayAsync;
	/**
	 * These maps are all keyed by service URL; a key in sessionIDs means a successful login for
	 * that URL.
	 */
	private HashMap<String, PerfectMoneyWSSoap> perfectMoneyWSPorts = new HashMap<>();
	private HashMap<String, String> sessionIDs = new HashMap<>();
	private HashMap<String, TransactionType> transactions = new HashMap<>();
	/**
	 * A concurrent map because the payAsync callback writes into it while other calls read it.
	 */
	private Map<String, TransactionType> payResults = new ConcurrentHashMap<>();
	
	/**
	 * lookout for existing PerfectMoneyWSSoap port or instantiate such
	 * 
	 * @throws MalformedURLException 
	 */
	private PerfectMoneyWSSoap getPerfectMoneyWSPort(String url) throws MalformedURLException {
		// Only a non-null port is cached, so if getPort yields null the next call for that URL
		// tries to create the port again.
		PerfectMoneyWSSoap communicator = perfectMoneyWSPorts.getOrDefault(url, null);
		if (communicator == null) {
			PerfectMoneyWS pmws = new PerfectMoneyWS(new URL(url));
			communicator = pmws.getPort(PerfectMoneyWSSoap.class);
			if (communicator != null) {
				perfectMoneyWSPorts.put(url, communicator);
			}
		}
		return communicator;
	}
	public void setStatemachine(IStateMachine statemachine) {
		this.statemachine = statemachine;
	}

	private void sendEventForResponse(ResponseType responseType)
	{
		LOGGER.debug("send {} to statemachine",responseType);
		
		// With no state machine set, the event is only logged; when one is set, it is scheduled
		// with zero delay.
		if (statemachine != null)
			statemachine.schedule(statemachine,0,new MessageEvent(org.eclipse.osbp.ui.api.message.MessageEvent.EventType.TRIGGER,responseType.getEventIdentificator()));
	}

	@Override
	public boolean open(String url,String user, String password) throws Exception {

		// A URL that is already open returns true without a new login and without another READY
		// event.
		if (sessionIDs.containsKey(url))
			return true;
		
		PerfectMoneyWSSoap port = null;
		try {
				port = getPerfectMoneyWSPort(url);
		} catch (Exception e) {
			LOGGER.error("instantiation of PerfectMoneyWS failed!",e);
			if (LOGGER instanceof NOPLogger)
				System.out.println(new StringBuilder("instantiation of PerfectMoneyWS failed!").append(e.getMessage()).append(e.getStackTrace().toString()).toString());
			
			// Any failure to create the port, not only a bad URL, reaches the caller as a
			// MalformedURLException without a message; the cause appears only in the log.
			throw new MalformedURLException();
		}
		if (port == null)
			return false;

		// A fresh random session ID per login; requestPayment later also uses it as the
		// transaction ID.
		String sessionID = UUID.randomUUID().toString();
		LOGGER.debug("call login({},{},*****)", sessionID, user);
		if (LOGGER instanceof NOPLogger)
			System.out.println(new StringBuilder("call login(").append(sessionID).append(",").append(user).append(",*****)").toString());
		

		String res = port.login(sessionID, EClientType.PERFECT_MONEY, user, password);
		LOGGER.debug("result login: {}", res);

		// Only the exact string "0" means success; any other reply sends FAILURE and stores no
		// session, so the next open tries again.
		boolean isOpen = res.equals("0");
		if (isOpen) {
			sessionIDs.put(url,sessionID);
			sendEventForResponse(ResponseType.READY);
		}
		else {
			sendEventForResponse(ResponseType.FAILURE);
		}
		return isOpen;
	}

	@Override
	public void close(String url) {

		// Without a session no logout is sent, but CLOSED is still sent to the state machine.
		if (sessionIDs.containsKey(url)) {
			String sessionID = sessionIDs.get(url);
			PerfectMoneyWSSoap port = perfectMoneyWSPorts.get(url);
			LOGGER.debug("call logout({})", sessionID);
			if (LOGGER instanceof NOPLogger)
				System.out.println(new StringBuilder("call logout(").append(sessionID).append(")").toString());

			int res = port.logOut(sessionID);
			LOGGER.debug("result login: {}", res);
			// The session is removed whatever logOut returned, while the cached port stays for a
			// later open.
			sessionIDs.remove(url);
		}
		sendEventForResponse(ResponseType.CLOSED);
	}

	/**
	 * Builds a one-article XML document and appends it line by line to the details content. For
	 * example, message "Coffee" and amount 250 give number 1, name Coffee, amount 1, unit Stk,
	 * price 250, an empty mwst and totalprice 250. The vat argument is not written.
	 */
	private TransactionType.Details createDetails(TransactionType.Details details,String message, int amount, int vat) {
		try {
			if (details == null)
				details = new TransactionType.Details();
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("root");
			doc.appendChild(rootElement);

			Element articleElement = doc.createElement("article");
			rootElement.appendChild(articleElement);

			Element numberElement = doc.createElement("number");
			articleElement.appendChild(numberElement);
			numberElement.appendChild(doc.createTextNode("1"));

			Element nameElement = doc.createElement("name");
			articleElement.appendChild(nameElement);
			nameElement.appendChild(doc.createTextNode(message));

			Element amountElement = doc.createElement("amount");
			articleElement.appendChild(amountElement);
			amountElement.appendChild(doc.createTextNode("1"));

			Element unitElement = doc.createElement("unit");
			articleElement.appendChild(unitElement);
			unitElement.appendChild(doc.createTextNode("Stk"));

			Element priceElement = doc.createElement("price");
			articleElement.appendChild(priceElement);
			priceElement.appendChild(doc.createTextNode(""+amount));

			Element mwstElement = doc.createElement("mwst");
			articleElement.appendChild(mwstElement);

			Element totalpriceElement = doc.createElement("totalprice");
			articleElement.appendChild(totalpriceElement);
			totalpriceElement.appendChild(doc.createTextNode(""+amount));

			// serialize the document into a string and split it into tag lines
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);
			// Splitting on "><" strips the brackets between tags, and each branch puts back the
			// missing ones. For example, "<a><b>x</b></a>" splits into "<a", "b>x</b" and "/a>",
			// which become "<a>", "<b>x</b>" and "</a>".
			for (String line : writer.toString().split("><")) {
				if (line.startsWith("<"))
					details.getContent().add(new StringBuilder(line).append(">").toString());
				else if (line.endsWith(">"))
					details.getContent().add(new StringBuilder("<").append(line).toString());
				else
					details.getContent().add(new StringBuilder("<").append(line).append(">").toString());
			}
		} catch (ParserConfigurationException | TransformerException e) {
			LOGGER.debug("Exception during payment:",e);
			if (LOGGER instanceof NOPLogger)
				System.out.println(new StringBuilder("Exception during payment:").append(e.toString()).toString());

			// On failure the caller receives null, so the transaction is sent with null details.
			return null;
		}
		return details;
	}


	@Override
	public void requestPayment(String url, String cashier, String message, int amountInCent) {
		
		if (sessionIDs.containsKey(url)) {
			
			sendEventForResponse(ResponseType.INPROGRESS);

			// An older result for this URL is only logged and then removed, so polling sees -1
			// until the new callback stores a result.
			if (payResults.containsKey(url))
				LOGGER.debug("only one simultaneos payment request allowed per instance! Service:{}",url);
			payResults.remove(url);
			
			String sessionID = sessionIDs.get(url);
			PerfectMoneyWSSoap port = perfectMoneyWSPorts.get(url);

			transaction = new TransactionType();
			// The session ID doubles as the transaction ID; cancelTransaction sends it back from
			// the stored transaction.
			transaction.setTransactionID(sessionID);
			transaction.setDetails(createDetails(transaction.getDetails(),message, amountInCent, 0));
			transaction.setAmount(amountInCent);
			transaction.setKOperator(cashier);
			transactions.put(url, transaction);

			try {
				// When the response arrives, the callback stores its pay result; if reading the
				// response throws, it stores a result with return code -2 instead.
				futurePayAsync = port.payAsync(sessionID, transaction, response -> {
					try {
						TransactionType payResult = response.get().getPayResult();
						payResults.put(url,payResult);
						LOGGER.debug("Retrieved via callback payResult: {}", payResult);
					} catch (Exception e) {
						TransactionType pR = new TransactionType();
						pR.setReturnCode(-2);
						payResults.put(url,pR);
						LOGGER.error("{} using callback for response:", e.getClass().getName(), e);
						if (LOGGER instanceof NOPLogger)
							System.out.println(new StringBuilder("Exception during payment:").append(e.toString()).toString());
					}
				});
			} catch (Exception e) {
				// A failure to start the asynchronous call is also recorded as -2, so the next
				// poll reports ERROR.
				TransactionType pR = new TransactionType();
				pR.setReturnCode(-2);
				payResults.put(url,pR);
				LOGGER.error("{} using callback for response:", e.getClass().getName(), e);
				if (LOGGER instanceof NOPLogger)
					System.out.println(new StringBuilder("Exception during payment:").append(e.toString()).toString());

			} 
		}
	}

	@Override
	public int getPaymentResult(String url) {
		// -1 stands both for no result yet and for a URL without a session; without a session no
		// event is sent.
		int res = -1;
		
		if (sessionIDs.containsKey(url)) {
			
			if (payResults.containsKey(url))
				res = payResults.get(url).getReturnCode();
			LOGGER.debug("getPaymentRequestResult: {}", res);
			if (LOGGER instanceof NOPLogger)
				System.out.println(new StringBuilder("getPaymentRequestResult: ").append(res).toString());
			
			// -1 sends INPROGRESS. 0 sends SUCCESS and clears the result. Any other code, such as
			// -2, sends ERROR and keeps the result, so each further poll sends ERROR again until
			// the next requestPayment removes it.
			switch (res) {
			case -1:
				sendEventForResponse(ResponseType.INPROGRESS);
				break;
				
			case 0:
				sendEventForResponse(ResponseType.SUCCESS);
				payResults.remove(url);
				break;
				
			default:
				sendEventForResponse(ResponseType.ERROR);
			}
		}
		return res;
	}

	@Override
	public boolean cancelTransaction(String url) throws MalformedURLException {

		int res = -1;
		// This needs requestPayment to have run for the URL so that a stored transaction exists.
		// Only a service reply of 0 gives true; a URL without a session gives false.
		if (sessionIDs.containsKey(url))
			res = getPerfectMoneyWSPort(url).cancelTransaction(sessionIDs.get(url), transactions.get(url).getTransactionID());
		
		if (res == 0)
			return true;

		return false;		
	}
}
