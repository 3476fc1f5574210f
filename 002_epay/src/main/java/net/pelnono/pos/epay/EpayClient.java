package net.pelnono.pos.epay;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Currency;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.util.EntityUtils;
import org.eclipse.osbp.system.configuration.api.IConfigurationService;
import org.eclipse.osbp.ui.api.statemachine.IStateMachine;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class EpayClient {

	// request XML Document fields
	private static final String TAG_REQUEST = "REQUEST";
	private static final String TAG_RESPONSE = "RESPONSE";
	private static final String ATTRIBUTE_TYPE = "TYPE";
	private static final String ATTRIBUTE_MODE = "MODE";
	private static final String TAG_USER = "USERNAME";
	private static final String TAG_PASSWORD = "PASSWORD";
	private static final String TAG_TERMINAL = "TERMINALID";
	private static final String TAG_TIME = "LOCALDATETIME";
	private static final String TAG_SERVERTIME = "SERVERDATETIME";
	private static final String TAG_TRANSACTION_ID = "TXID";
	private static final String TAG_HOST_TRANSACTION_ID = "HOSTTXID";
	private static final String TAG_AUTHORIZATION_ID = "AID";
	private static final String TAG_AMOUNT = "AMOUNT";
	private static final String TAG_CURRENCY = "CURRENCY";
	private static final String TAG_CURRENCY_ISOCODE = "ISOCODE";
	private static final String TAG_LIMIT = "LIMIT";
	private static final String TAG_CARD = "CARD";
	private static final String TAG_EAN = "EAN";
	private static final String TAG_PAN = "PAN";
	private static final String TAG_RECEIPT = "RECEIPT";
	private static final String TAG_LANGUAGE = "LANGUAGE";
	private static final String TAG_CHARS_PER_LINE = "CHARSPERLINE";
	private static final String TAG_RECEIPT_TYPE = "TYPE";
	private static final String TAG_ORIGINAL_TRANSACTION = "TXREF";
	private static final String TAG_LINE_COUNT = "LINES";
	private static final String TAG_LINE = "LINE";
	private static final String TAG_RESULTCODE = "RESULT";
	private static final String TAG_RESULTTEXT = "RESULTTEXT";
	private static final String TAG_PIN_DATA = "PINCREDENTIALS";
	private static final String TAG_PIN = "PIN";
	private static final String TAG_SERIAL = "SERIAL";
	private static final String TAG_VALID_UNTIL = "VALIDTO";
	private static final String TAG_BALANCE_DATA = "BALANCE";
	private static final String TAG_BALANCE_AFTER = "BALANCE";
	private static final String TAG_BALANCE_BEFORE = "BALANCE_BEFORE";
	// receipt fields
	private static final String RECEIPT_LANGUAGE_GERMAN = "deu";
	private static final int CHARS_PER_LINE = 38;
	private static final String RECEIPT_TYPE_FULLTEXT = "FULLTEXT";

	public enum EpayRequestType {
		DIAGNOSTIC("DIAGNOSTIC"), // test the connection
		ACTIVATION("ACTIVATE"), // activates a new card
		CANCELLATION("CANCEL"), // undo former activations and transactions
		TRANSACTION_LIST("TXLIST"), // get list of previous transactions
		DEACTIVATION("DEACTIVATE"), // deactivate a card
		BALANCE("BALANCE"), // retrieve current account balance of card
		CARD_STATUS("CARDSTATUS"), // check if a card is activated
		INCREASE_CARD_AMOUNT("REFUND"), // not implemented?
		TOPUP_PREPAID("TOPUP"), // not implemented?
		REDEEM("REDEEM"), // uses balance of card for a transaction
		PIN_PRINTING("PINPRINTING"); // get PIN data (?)

		private String commandString;

		EpayRequestType(String command) {
			this.commandString = command;
		}

		public String getCommandString() {
			return commandString;
		}
	}

	private enum EpayRequestMode {
		CHECK("CHECK"), 
		IMPLICIT_REFUND("IMPLICITREFUND");

		private String commandString;

		EpayRequestMode(String command) {
			this.commandString = command;
		}

		public String getCommandString() {
			return commandString;
		}
	}

	private static Logger LOGGER = LoggerFactory.getLogger(EpayClient.class);
	private static IConfigurationService configurationService;
	private static String webserviceAddress = null;
	private static String user = null;
	private static String password = null;
	private static String giftcardUser = null;
	private static String giftcardPassword = null;
	private static String giftcardWebserviceAddress = null;
	private static String proxyParts[] = new String[0];
	private static String proxyHost;
	private static String proxyPort;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL)
	public synchronized void bindConfigurationService(IConfigurationService pConfigurationService) {
		configurationService = pConfigurationService;
		initEpayConfiguration();
		LOGGER.debug("ConfigurationService bound");
	}

	public synchronized void unbindConfigurationService(IConfigurationService pConfigurationService) {
		configurationService = null;
		LOGGER.debug("ConfigurationService unbound");
	}

	private static void initEpayConfiguration() {
		Runnable r = new Runnable() {

			@Override
			public void run() {

				// Polls every 2 seconds; an interrupt is swallowed and the loop keeps waiting, so
				// the wait ends only when a service is bound.
				while (configurationService == null) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}

				// Keeps waiting in 2-second steps, logging each round, until the bound service
				// reports ready; only then are the settings read.
				while (!configurationService.isReady()) {
					try {
						LOGGER.info("wait for ConfigurationService ");
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
				// Each getter caches its value in a static field on first read, so later lookups
				// reuse these values and a changed configuration is not picked up until the fields
				// are reset.
				getWebserviceAddress();
				getUser();
				getPassword();
				getGiftcardWebserviceAddress();
				getGiftcardUser();
				getGiftcardPassword();
				getProxySettings();

			}
		};

		Thread t = new Thread(r);
		t.setDaemon(true);
		// the settings are read on the new thread, so binding does not wait until the service
		// reports ready
		t.start();
	}

	public static boolean isEpayConfigured() {
		getWebserviceAddress();
		getGiftcardWebserviceAddress();
		if ((webserviceAddress == null || webserviceAddress.equals(""))
				&& (giftcardWebserviceAddress == null || giftcardWebserviceAddress.equals(""))) {
			// there is no webservice address configured
			// and no giftcard desk address configured
			return false;
		}
		return true;
	}

	private static String getWebserviceAddress() {
		if (webserviceAddress == null && configurationService != null) {
			webserviceAddress = configurationService.getConfigurationString("EPAY", "EPAY_IP", "");
			if (webserviceAddress == null || webserviceAddress.equals("")) {
				LOGGER.debug("Webservice address for epay webservice has not been defined!");
			} else {
				LOGGER.info("Webservice address for epay: {}", webserviceAddress);
			}
		}
		return webserviceAddress;
	}

	private static String getUser() {
		if (user == null && configurationService != null) {
			user = configurationService.getConfigurationString("EPAY", "EPAY_USERNAME", "");
			if (user == null || user.equals("")) {
				LOGGER.error("Username for epay webservice has not been defined!");
			} else {
				LOGGER.info("Webservice username for epay: {}", user);
			}
		}
		return user;
	}

	private static String getPassword() {
		if (password == null && configurationService != null) {
			password = configurationService.getConfigurationString("EPAY", "EPAY_PASSWORD", "");
			if (password == null || password.equals("")) {
				LOGGER.debug("Password for epay webservice has not been defined!");
			} else {
				LOGGER.info("Webservice password for epay has been defined");
			}
		}
		return password;
	}

	private static String getGiftcardWebserviceAddress() {
		if (giftcardWebserviceAddress == null && configurationService != null) {
			giftcardWebserviceAddress = configurationService.getConfigurationString("EPAY", "EPAY_GIFTCARD_IP", "");
			if (giftcardWebserviceAddress == null || giftcardWebserviceAddress.equals("")) {
				LOGGER.debug("Webservice address for epay webservice for internal giftcards has not been defined!");
			} else {
				LOGGER.info("Webservice address for epay giftcards: {}", giftcardWebserviceAddress);
			}
		}
		return giftcardWebserviceAddress;
	}

	private static String getGiftcardUser() {
		if (giftcardUser == null && configurationService != null) {
			giftcardUser = configurationService.getConfigurationString("EPAY", "EPAY_GIFTCARD_USERNAME", "");
			if (giftcardUser == null || giftcardUser.equals("")) {
				LOGGER.error("Username for epay webservice for internal giftcards has not been defined!");
			} else {
				LOGGER.info("Webservice user for epay giftcards: {}", giftcardUser);
			}
		}
		return giftcardUser;
	}

	private static String getGiftcardPassword() {
		if (giftcardPassword == null && configurationService != null) {
			giftcardPassword = configurationService.getConfigurationString("EPAY", "EPAY_GIFTCARD_PASSWORD", "");
			if (giftcardPassword == null || giftcardPassword.equals("")) {
				LOGGER.error("Password for epay webservice for internal giftcards has not been defined!");
			} else {
				LOGGER.info("Webservice password for epay giftcard user has been defined");
			}
		}
		return giftcardPassword;
	}

	private static String[] getProxySettings() {
		String proxySettings = "";

		if (proxyHost == null || proxyPort == null || proxyHost.isEmpty() || proxyPort.isEmpty()) {
			// The proxy system properties are chosen by the giftcard address scheme even for
			// standard epay requests; an https giftcard address selects the https.* properties.
			if (getGiftcardWebserviceAddress().startsWith("https://")) {
				proxyHost = System.getProperty("https.proxyHost");
				proxyPort = System.getProperty("https.proxyPort");
			} else {
				proxyHost = System.getProperty("http.proxyHost");
				proxyPort = System.getProperty("http.proxyPort");
			}
		}
		if (proxyHost != null && proxyPort != null && !proxyHost.isEmpty() && !proxyPort.isEmpty()) {
			proxySettings = proxyHost + ":" + proxyPort;
		}
		if (configurationService != null) {
			proxySettings = configurationService.getConfigurationString("EPAY", "EPAY_PROXY", proxySettings);
		}

		// A value without a colon leaves proxyParts as it was from the previous call, because it
		// is a static field.
		if (proxySettings != null && !proxySettings.isEmpty() && proxySettings.contains(":")) {
			// split at :
			proxyParts = proxySettings.split(":");

			// check if only IP and port is available
			if (proxyParts.length == 2) {
				// check if parts[1] is a valid port
				try {
					// Only the port's format is checked here, not its range; the parsed value is
					// thrown away and sendRequest parses it again.
					Integer.parseInt(proxyParts[1]);
				} catch (NumberFormatException e) {
					LOGGER.error("Invalid port {} - proxy settings not used!", proxyParts[1]);
					// Emptying the array marks the proxy as unusable; the following length checks
					// depend on this.
					proxyParts = new String[0];
				}
				// check now again if parts is now empty
				if (proxyParts.length == 2) {
					LOGGER.info("Webservice EPAY proxy settings '{}':'{}'", proxyParts[0], proxyParts[1]);
				}
			}
			// check if IP, protocol and port is available
			else if (proxyParts.length == 3) {
				// check if parts[2] is a valid port
				try {
					Integer.parseInt(proxyParts[2]);
				} catch (NumberFormatException e) {
					LOGGER.error("Invalid port {} - proxy settings not used!", proxyParts[2]);
					proxyParts = new String[0];
				}
				// Only a lowercase "http" or "https" scheme is accepted in three-part form.
				if (proxyParts.length == 3 && (proxyParts[0].equals("http") || proxyParts[0].equals("https"))) {
					// ok
				} else if (proxyParts.length == 3) {
					LOGGER.error("Invalid protocoll '{}', only http or https is allowed - proxy settings not used!",
							proxyParts[0]);
					proxyParts = new String[0];
				}
				// strip the slashes in front of the host part (e.g. "//IP")
				if (proxyParts.length == 3) {
					// Removes every slash in the host part, not just the leading "//".
					proxyParts[1] = proxyParts[1].replaceAll("/", "");
				}
				// check now again if parts is now empty
				if (proxyParts.length == 3) {
					LOGGER.info("Webservice EPAY proxy settings '{}' '{}':'{}'", proxyParts[0], proxyParts[1],
							proxyParts[2]);
				}
			}
		}
		// Fewer than two parts means no proxy, and sendRequest falls back to a direct connection.
		if (proxyParts.length < 2) {
			LOGGER.warn(
					"Webservice EPAY Proxy settings '{}' not set or not valid! use <IP-Address>:<Port> or http:<IP-Address>:<Port> or https:<IP-Address>:<Port> if you have to use a proxy",
					proxySettings);
		}
		return proxyParts;
	}

	private static SAXBuilder getXmlParser() {
		// A new parser is built for each call, as a parser must not be used by two threads at once.
		SAXBuilder parser = new SAXBuilder();
		// do not resolve external entities of the response
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return parser;
	}

	/**
	 * creates a document set up as an epay XML-DOM
	 * 
	 * @param requestType
	 *            the type of request for the request xml element attribute
	 * @param mode
	 *            the mode to be set as an attribute to the request tag.Can be null,
	 *            then no mode attribute will be set
	 */
	private Document createXMLDocument(EpayRequestType requestType, EpayRequestMode mode) {
		Document doc = new Document();
		Element root = new Element(TAG_REQUEST);
		root.setAttribute(ATTRIBUTE_TYPE, requestType.getCommandString());
		if (mode != null) {
			root.setAttribute(ATTRIBUTE_MODE, mode.getCommandString());
		}
		doc.setRootElement(root);
		return doc;
	}

	/**
	 * creates a document as in createXMLDocument and also adds the authentication
	 * tags for user name, password, terminal id, local time and transaction number.
	 * 
	 * @param requestType
	 *            the type of request for the request xml element attribute
	 * @param mode
	 *            the mode to be set as an attribute to the request tag.Can be null,
	 *            then no mode attribute will be set
	 * @param transactionNumber
	 *            a unique transaction number according to the use case or retailer
	 * @param terminalId
	 *            the terminal id (registered at epay)
	 * @param useGiftcardAuthenticationData
	 *            true if the internal giftcard credentials should be used instead
	 *            of the standard credentials for other terminal services like epay
	 * @return a document set up as an epay XML-DOM tree
	 */
	private Document prepareXMLDocument(EpayRequestType requestType, EpayRequestMode mode, String transactionNumber,
			String terminalId, boolean useGiftcardAuthenticationData) {
		// Child order is USERNAME, PASSWORD, TERMINALID, LOCALDATETIME, TXID; the add* helpers
		// append after these, so the order in which callers add elements is the order in the XML.
		Document doc = createXMLDocument(requestType, mode);
		Element userXmlElement = new Element(TAG_USER);
		// Credentials come from the cached static fields; if the configuration is not set they can
		// be empty strings.
		userXmlElement.addContent(useGiftcardAuthenticationData ? getGiftcardUser() : getUser());
		doc.getRootElement().addContent(userXmlElement);

		Element passwordXmlElement = new Element(TAG_PASSWORD);
		passwordXmlElement.addContent(useGiftcardAuthenticationData ? getGiftcardPassword() : getPassword());
		doc.getRootElement().addContent(passwordXmlElement);

		Element terminalXmlElement = new Element(TAG_TERMINAL);
		terminalXmlElement.addContent(terminalId);
		doc.getRootElement().addContent(terminalXmlElement);

		Element timestampXmlElement = new Element(TAG_TIME);
		timestampXmlElement.addContent(getCurrentDateTimeString());
		doc.getRootElement().addContent(timestampXmlElement);

		Element transactionNumberXmlElement = new Element(TAG_TRANSACTION_ID);
		transactionNumberXmlElement.addContent(transactionNumber);
		doc.getRootElement().addContent(transactionNumberXmlElement);

		return doc;
	}

	/**
	 * adds <AMOUNT> and possibly <CURRENCY> sub-elements to the root element of the
	 * passed in XML document.
	 * 
	 * @param doc
	 *            the XML document to which to add the amount parts
	 * @param amount
	 *            in euro currency
	 * @param includeCurrency
	 *            include a subelement giving the euro currency ISO code
	 */
	private void addAmountTag(Document doc, double amount, boolean includeCurrency) {
		// Amounts are sent as whole cents, rounded half up. Example: 12.345 gives
		// Math.round(1234.5) = 1235, and -0.5 gives -50.
		long amountInCent = Math.round(amount * 100);
		Element amountXmlElement = new Element(TAG_AMOUNT);
		amountXmlElement.addContent(Long.toString(amountInCent));
		doc.getRootElement().addContent(amountXmlElement);

		if (includeCurrency) {
			Element currencyXmlElement = new Element(TAG_CURRENCY);
			// The currency is always euro and is sent as its ISO numeric code, not as the letter
			// code.
			currencyXmlElement.addContent(Integer.toString(Currency.getInstance("EUR").getNumericCode()));
			doc.getRootElement().addContent(currencyXmlElement);
		}
	}

	/**
	 * adds a <CARD> element to the root of the passed XML document. depending on
	 * which of the passed card identification strings are null, a <PAN> or a <EAN>
	 * or both subelements are added.
	 * 
	 * @param doc
	 *            the XML document to which to add the card elements
	 * @param cardEAN
	 *            could be null if only the PAN is specified
	 * @param cardPAN
	 *            could be null if only the EAN is specified
	 */
	private void addCardTag(Document doc, String cardEAN, String cardPAN) {
		Element cardXmlElement = new Element(TAG_CARD);
		if (cardEAN != null) {
			Element EANXmlElement = new Element(TAG_EAN);
			EANXmlElement.addContent(cardEAN);
			cardXmlElement.addContent(EANXmlElement);
		}
		if (cardPAN != null) {
			Element PANXmlElement = new Element(TAG_PAN);
			PANXmlElement.addContent(cardPAN);
			cardXmlElement.addContent(PANXmlElement);
		}
		doc.getRootElement().addContent(cardXmlElement);
	}

	/**
	 * adds a <RECEIPT> element to the root of the passed XML document. this element
	 * contains the receipt language, the number of characters per line and a
	 * specified format type for the receipt
	 * 
	 * @param doc
	 *            the XML document to which to add the receipt element
	 */
	private void addReceiptTag(Document doc) {
		Element receiptXmlElement = new Element(TAG_RECEIPT);

		Element languageXmlElement = new Element(TAG_LANGUAGE);
		languageXmlElement.addContent(RECEIPT_LANGUAGE_GERMAN);
		receiptXmlElement.addContent(languageXmlElement);

		Element lineLengthXmlElement = new Element(TAG_CHARS_PER_LINE);
		lineLengthXmlElement.addContent(Integer.toString(CHARS_PER_LINE));
		receiptXmlElement.addContent(lineLengthXmlElement);

		Element receiptTypeXmlElement = new Element(TAG_RECEIPT_TYPE);
		receiptTypeXmlElement.addContent(RECEIPT_TYPE_FULLTEXT);
		receiptXmlElement.addContent(receiptTypeXmlElement);

		doc.getRootElement().addContent(receiptXmlElement);
	}

	/**
	 * only applies to cancellation requests: adds a refere to the transaction
	 * number for which this is a cancellation
	 * 
	 * @param doc
	 *            the XML document to which to add the reference element
	 * @param originalTransactionNumber
	 *            the transaction reference id number
	 */
	private void addOriginalTransactionReferenceTag(Document doc, String originalTransactionNumber) {
		Element originalTransactionXmlElement = new Element(TAG_ORIGINAL_TRANSACTION);
		originalTransactionXmlElement.addContent(originalTransactionNumber);
		doc.getRootElement().addContent(originalTransactionXmlElement);
	}

	/// request sending functions

	/**
	 * sends a request to activate an internal (pre-configured kind of) gift card.
	 * 
	 * @param transactionNumber
	 *            a unique random transaction number according to the use case or
	 *            retailer
	 * @param terminalId
	 *            the terminal id (registered at epay)
	 * @param cardPAN
	 *            the PAN number of the card.
	 * @param amount
	 *            desired activation amount of the card
	 * 
	 * @return epay response object containing the details of the success or failure
	 *         and other info
	 */
	public EpayResponse sendInternalGiftcardActivationRequest(String transactionNumber, String terminalId,
			String cardPAN, double amount) {
		// giftcard_internal
		Document doc = prepareXMLDocument(EpayRequestType.ACTIVATION, EpayRequestMode.IMPLICIT_REFUND, transactionNumber,
				terminalId, true);
		addAmountTag(doc, amount, true);
		addCardTag(doc, null, cardPAN);
		return sendRequest(doc, true);
	}

	/**
	 * sends a request to deactivate an internal (pre-configured kind of) gift card.
	 * 
	 * @param transactionNumber
	 *            a unique random transaction number according to the use case or
	 *            retailer
	 * @param terminalId
	 *            the terminal id (registered at epay)
	 * @param cardPAN
	 *            the PAN number of the card.
	 * 
	 * @return epay response object containing the details of the success or failure
	 *         and other info
	 */
	public EpayResponse sendInternalGiftcardDeactivationRequest(String transactionNumber, String terminalId,
			String cardPAN) {
		// giftcard_internal
		Document doc = prepareXMLDocument(EpayRequestType.DEACTIVATION, null, transactionNumber, terminalId, true);
		addCardTag(doc, null, cardPAN);
		return sendRequest(doc, true);
	}

	/**
	 * sends a request to check the card balance and state of an internal (pre-configured kind of) gift card.
	 * 
	 * @param transactionNumber
	 *            a unique random transaction number according to the use case or
	 *            retailer
	 * @param terminalId
	 *            the terminal id (registered at epay)
	 * @param cardPAN
	 *            the PAN number of the card.
	 * 
	 * @return epay response object containing the details of the current state of the card
	 */
	public EpayResponse sendInternalGiftcardCheckRequest(String transactionNumber, String terminalId,
			String cardPAN) {
		// giftcard_internal
		Document doc = prepareXMLDocument(EpayRequestType.ACTIVATION, EpayRequestMode.CHECK, transactionNumber, terminalId, true);
		addCardTag(doc, null, cardPAN);
		return sendRequest(doc, true);
	}
	
	/**
	 * send a request to get the activation state of an internal (pre-configured kind of) gift card.
	 * 
	 * @param transactionNumber
	 *            a unique random transaction number according to the use case or
	 *            retailer
	 * @param terminalId
	 *            the terminal id (registered at epay)
	 * @param cardPAN
	 *            the PAN number of the card.
	 * 
	 * @return epay response object containing the current state of the card
	 */
	public EpayResponse sendInternalGiftcardStatusRequest(String transactionNumber, String terminalId,
			String cardPAN) {
		// giftcard_internal
		Document doc = prepareXMLDocument(EpayRequestType.CARD_STATUS, null, transactionNumber, terminalId, true);
		addCardTag(doc, null, cardPAN);
		return sendRequest(doc, true);
	}
	
	/**
	 * send a request to get the balance of an internal (pre-configured kind of) gift card.
	 * 
	 * @param transactionNumber
	 *            a unique random transaction number according to the use case or
	 *            retailer
	 * @param terminalId
	 *            the terminal id (registered at epay)
	 * @param cardPAN
	 *            the PAN number of the card.
	 * 
	 * @return epay response object containing the balance
	 */
	public EpayResponse sendInternalGiftcardBalanceRequest(String transactionNumber, String terminalId,
			String cardPAN) {
		// giftcard_internal
		Document doc = prepareXMLDocument(EpayRequestType.BALANCE, null, transactionNumber, terminalId, true);
		addCardTag(doc, null, cardPAN);
		return sendRequest(doc, true);
	}

	/**
	 * send a request for using remaining card balance for purchase or payout of the
	 * money balance of internal (pre-configured kind of) gift cards.
	 * 
	 * @param transactionNumber
	 *            a unique random transaction number according to the use case or
	 *            retailer
	 * @param terminalId
	 *            the terminal id (registered at epay)
	 * @param cardPAN
	 *            the PAN number of the card
	 * @param amount
	 *            the amount to be deducted from the card (negative leads to a
	 *            payout, positive dec ...
	 * 
	 * @return epay response object, if successfull it contains the new balance of
	 *         the card after deduction
	 */
	public EpayResponse sendInternalGiftcardRedeemRequest(String transactionNumber, String terminalId, String cardPAN,
			double amount) {
		// giftcard_internal
		Document doc = prepareXMLDocument(EpayRequestType.REDEEM, null, transactionNumber, terminalId, true);
		addAmountTag(doc, amount, true);
		addCardTag(doc, null, cardPAN);
		return sendRequest(doc, true);
	}

	/**
	 * send a request to cancel (undo) a previous epay transaction on an internal (pre-configured kind of) gift card.
	 * this currently only applies to cancellation of activation by deactivation.
	 * 
	 * @param transactionNumber
	 *            a unique random transaction number according to the use case or
	 *            retailer
	 * @param terminalId
	 *            the terminal id (registered at epay)
	 * @param originalTransactionNumber
	 *            the original transaction number to cancel
	 * @param cardPAN
	 *            the PAN number of the card
	 * @param amount
	 *            a dummy amount because epay expects a REFUND cancellations to be
	 *            specified with a specific amount ... the amount sent is always 0.0.
	 * 
	 * @return epay response object, if successfull it contains the new balance of
	 *         the card after deduction
	 */
	public EpayResponse sendInternalGiftcardCancellationRequest(String transactionNumber, String terminalId,
			String originalTransactionNumber, String cardPAN, double amount) {
		// giftcard_internal
		Document doc = prepareXMLDocument(EpayRequestType.CANCELLATION, null, transactionNumber, terminalId, true);
		addCardTag(doc, null, cardPAN);
		addOriginalTransactionReferenceTag(doc, originalTransactionNumber);
		// The caller's amount is ignored; zero cents without currency is always sent.
		addAmountTag(doc, 0.0, false);
		return sendRequest(doc, true);
	}

	/**
	 * send a request to activate an external gift card registered and identified by
	 * a pre-assigned EAN number.
	 * 
	 * @param transactionNumber
	 *            a unique random transaction number according to the use case or
	 *            retailer
	 * @param terminalId
	 *            the terminal id (registered at epay)
	 * @param cardEAN
	 *            the EAN number of the card.
	 * @param cardPAN
	 *            the PAN of the card
	 * 
	 * @return epay response object containing the details of the success or failure
	 *         and other info
	 */
	public EpayResponse sendExternalGiftcardActivationRequest(String transactionNumber, String terminalId,
			String cardEAN, String cardPAN) {
		// giftcard_works
		Document doc = prepareXMLDocument(EpayRequestType.ACTIVATION, null, transactionNumber, terminalId, false);
		addCardTag(doc, cardEAN, cardPAN);
		addReceiptTag(doc);
		return sendRequest(doc, false);
	}

	/**
	 * send a request to check an external gift card registered and identified by
	 * a pre-assigned EAN number.
	 * 
	 * @param transactionNumber
	 *            a unique random transaction number according to the use case or
	 *            retailer
	 * @param terminalId
	 *            the terminal id (registered at epay)
	 * @param cardEAN
	 *            the EAN number of the card.
	 * @param cardPAN
	 *            the PAN of the card
	 * 
	 * @return epay response object containing the details of the success or failure
	 *         and other info
	 */
	public EpayResponse sendExternalGiftcardCheckRequest(String transactionNumber, String terminalId,
			String cardEAN, String cardPAN) {
		// giftcard_works
		Document doc = prepareXMLDocument(EpayRequestType.ACTIVATION, EpayRequestMode.CHECK, transactionNumber, terminalId, false);
		addCardTag(doc, cardEAN, cardPAN);
		addReceiptTag(doc);
		return sendRequest(doc, false);
	}
	
	/**
	 * send a request to deactivate an external gift card registered and identified
	 * by a pre-assigned EAN number.
	 * 
	 * @param transactionNumber
	 *            a unique random transaction number according to the use case or
	 *            retailer
	 * @param terminalId
	 *            the terminal id (registered at epay)
	 * @param cardEAN
	 *            the EAN number of the card.
	 * @param cardPAN
	 *            the PAN of the card
	 * 
	 * @return epay response object containing the details of the success or failure
	 *         and other info
	 */
	public EpayResponse sendExternalGiftcardDeactivationRequest(String transactionNumber, String terminalId,
			String cardEAN, String cardPAN) {
		// giftcard_works
		Document doc = prepareXMLDocument(EpayRequestType.DEACTIVATION, null, transactionNumber, terminalId, false);
		addCardTag(doc, cardEAN, cardPAN);
		addReceiptTag(doc);
		return sendRequest(doc, false);
	}

	/**
	 *  send a request to cancel (undo) a previous epay transaction ona n external giftcard.
	 * this currently only applies to cancellation of activation by deactivation and is only used by the giftcard shop internally.
	 * 
	 * @param transactionNumber
	 *            a unique random transaction number according to the use case or
	 *            retailer
	 * @param terminalId
	 *            the terminal id (registered at epay)
	 * @param originalTransactionNumber
	 *            the original transaction number to cancel
	 * @param cardEAN
	 *            the EAN number of the card.
	 * @param cardPAN
	 *            the PAN number of the card
	 * 
	 * @return epay response object, if successfull it contains the new balance of
	 *         the card after deduction
	 */
	public EpayResponse sendExternalGiftcardCancellationRequest(String transactionNumber, String terminalId,
			String originalTransactionNumber, String cardEAN, String cardPAN) {
		Document doc = prepareXMLDocument(EpayRequestType.CANCELLATION, null, transactionNumber, terminalId, false);
		addCardTag(doc, cardEAN, cardPAN);
		addReceiptTag(doc);
		addOriginalTransactionReferenceTag(doc, originalTransactionNumber);
		// Zero is always sent as the amount, without currency.
		addAmountTag(doc, 0, false);
		return sendRequest(doc, false);
	}

	/**
	 * send a request to get the ePIN and transaction for a specified external PIN card
	 * 
	 * @param transactionNumber
	 *            a unique random transaction number according to the use case or
	 *            retailer
	 * @param terminalId
	 *            the terminal id (registered at epay)
	 * @param cardEAN
	 *            the EAN number of the product to be sold (each EPAY PIN product is
	 *            represented by an EAN - different products lead to different
	 *            required money amount and number of issued pins and txs)
	 * @param amount
	 *            the amount to debit from the terminal's account
	 * 
	 * @return epay response object, if successfull it contains a pin and a new
	 *         transaction number plus other information about the transaction
	 */
	public EpayResponse sendPINRequest(String transactionNumber, String terminalId, String cardEAN, double amount) {
		Document doc = prepareXMLDocument(EpayRequestType.PIN_PRINTING, null, transactionNumber, terminalId, false);
		addCardTag(doc, cardEAN, null);
		addAmountTag(doc, amount, true);
		addReceiptTag(doc);
		return sendRequest(doc, false);
	}

	/**
	 * send a request to cancel a previous PIN sale and request.
	 * 
	 * @param transactionNumber
	 *            a unique random transaction number according to the use case or
	 *            retailer
	 * @param terminalId
	 *            the terminal id (registered at epay)
	 * @param originalTransactionNumber
	 *            the original transaction number to cancel
	 * @param cardEAN
	 *            the EAN number of the product (each EPAY PIN product is
	 *            represented by an EAN - different products lead to different
	 *            required money amount and number of issued pins and txs)
	 * @param amount
	 *            the amount to refund to the terminal's account
	 * 
	 * @return epay response object, if successfull the cancellation is ok
	 */
	public EpayResponse sendPINCancellationRequest(String transactionNumber, String terminalId,
			String originalTransactionNumber, String cardEAN, double amount) {
		// giftcard_budget
		Document doc = prepareXMLDocument(EpayRequestType.CANCELLATION, null, transactionNumber, terminalId, false);
		addCardTag(doc, cardEAN, null);
		addAmountTag(doc, amount, true);
		addOriginalTransactionReferenceTag(doc, originalTransactionNumber);
		addReceiptTag(doc);
		return sendRequest(doc, false);
	}

	/**
	 * send a dummy request to check if the remote service is accessible and working
	 * 
	 * @return epay response object containing connection status and maybe other
	 *         information
	 */
	public EpayResponse sendDiagnosticRequest() {
		// A random UUID serves as the transaction number, and the terminal id is empty.
		Document doc = prepareXMLDocument(EpayRequestType.DIAGNOSTIC, null, UUID.randomUUID().toString(), "", false);
		return sendRequest(doc, false);
	}

	/**
	 * send an xml-dom request to the epay webservice and receive the response
	 * 
	 * @param doc
	 *            the xml dom structure representing the epay request
	 * @param useInternalGiftcardService
	 *            switch: true if the internal giftcard webservice address should
	 *            be used instead of the standard webservice address for other
	 *            terminal services like epay
	 * @return the epay response object built from the webservice's response. could
	 *         be null if there was no response or an error occurred.
	 */
	private EpayResponse sendRequest(Document doc, boolean useInternalGiftcardService) {
		Document response = null;
		CloseableHttpResponse rawResponse;

		String serviceAddress = useInternalGiftcardService ? getGiftcardWebserviceAddress() : getWebserviceAddress();

		if (serviceAddress == null || serviceAddress.equals("")) {
			return null;
		} else {
			CloseableHttpClient client = null;
			// The proxy is resolved again for every request, which reads the configuration each
			// time.
			String[] proxyParts = getProxySettings();
			// check for proxyParts
			if (proxyParts.length == 2) {
				HttpHost proxy = new HttpHost(proxyParts[0], Integer.parseInt(proxyParts[1]));
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);

				client = HttpClients.custom().setRoutePlanner(routePlanner).build();
			} else if (proxyParts.length == 3) {
				// The second part was already stripped of slashes in getProxySettings; the first
				// part becomes the scheme used to reach the proxy.
				HttpHost proxy = new HttpHost(proxyParts[1].replaceAll("/", ""), Integer.parseInt(proxyParts[2]),
						proxyParts[0]);
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);

				client = HttpClients.custom().setRoutePlanner(routePlanner).build();
			} else {
				client = HttpClients.createDefault();
			}
			XMLOutputter xmlWriter = new XMLOutputter();
			String xmlInputString = xmlWriter.outputString(doc);
			// the password must not show up in the log
			LOGGER.debug("Request: {}",
					xmlInputString.replaceAll("<PASSWORD>[^<]*</PASSWORD>", "<PASSWORD>***</PASSWORD>"));
			// The body is sent as UTF-8 XML, and the same content type is set on both the entity
			// and the header.
			StringEntity entity = new StringEntity(xmlInputString, "UTF-8");
			entity.setContentType("application/xml");

			HttpPost httpPost = new HttpPost(serviceAddress);
			httpPost.setHeader("Accept", "application/xml");
			httpPost.setHeader("Content-Type", "application/xml");
			httpPost.setEntity(entity);

			InputStream responseStream = null;
			try {
				// The response itself is never closed; the client is closed in the finally block.
				rawResponse = client.execute(httpPost);
				if (rawResponse != null && rawResponse.getEntity() != null
						&& rawResponse.getEntity().getContent() != null) {

					responseStream = new ByteArrayInputStream(EntityUtils.toByteArray(rawResponse.getEntity()));
					if (getXmlParser() != null) {
						LOGGER.debug("going to decode response from webservice {}", serviceAddress);
						response = getXmlParser().build(responseStream);
						LOGGER.debug("Response: {}", xmlWriter.outputString(response));
					}

				}
			} catch (IOException | JDOMException e) {
				String responseString = "";
				if (responseStream != null) {
					try {
						// reset() works only on streams that support mark; if it throws, the catch
						// below only logs.
						responseStream.reset();
						byte[] responseBytes = new byte[2000];
						// At most 2000 bytes are read and logged for diagnosis.
						int len = responseStream.read(responseBytes, 0, responseBytes.length);
						LOGGER.debug("response length = {} from {}", len, serviceAddress);
						if (len <= 0) {
							LOGGER.error(
									"EPAY Communicatioion failed! Response length == 0. Possible reason: the IP Address is not registered at EPAY as a secure IP-Address or the proxy is not set! Proxy Setting: '{}'",
									proxyParts);
						}
						// Only the bytes actually read are turned into text.
						responseString = new String(responseBytes, 0, Math.max(len, 0), StandardCharsets.UTF_8);
					} catch (Exception e1) {
						LOGGER.error("Exception during response string decoding", e1);
					}
				}
				// The exception is passed as the final argument so that its stack trace is logged.
				LOGGER.error("Exception during web service connection!\nThe following response could not be parsed:\n'{}'",
						responseString, e);
			} finally {
				try {
					client.close();
				} catch (IOException e) {
				}
			}
		}

		if (response == null) {
			return null;
		} else {
			return XMLToEpayResponse(response);
		}
	}

	/**
	 * convert an xml dom representation of an epay response message into a
	 * corresponding epay response object.
	 * 
	 * @param doc
	 *            the xml dom to parse
	 * @return epay response object containing the responses information from the
	 *         response xml dom
	 */
	private EpayResponse XMLToEpayResponse(Document doc) {
		EpayResponse response = new EpayResponse();

		Element xmlRoot = doc.getRootElement();
		if (xmlRoot.getName().equals(TAG_RESPONSE)) {
			response.setTerminalId(xmlRoot.getChildText(TAG_TERMINAL));
			response.setClientTransactionId(xmlRoot.getChildText(TAG_TRANSACTION_ID));
			response.setServerTransactionId(xmlRoot.getChildText(TAG_HOST_TRANSACTION_ID));
			response.setResultDescription(xmlRoot.getChildText(TAG_RESULTTEXT));
			response.setResultCode(
					xmlRoot.getChildText(TAG_RESULTCODE) == null ? -1 : Integer.parseInt(xmlRoot.getChildText(TAG_RESULTCODE)));
			response.setClientTime(parseTime(xmlRoot.getChildText(TAG_TIME)));
			response.setServerTime(parseTime(xmlRoot.getChildText(TAG_SERVERTIME)));
			response.setReceiptText(parseReceiptText(xmlRoot.getChild(TAG_RECEIPT)));
			response.setAuthorizationId(xmlRoot.getChildText(TAG_AUTHORIZATION_ID));

			Element pinData = xmlRoot.getChild(TAG_PIN_DATA);
			if (pinData != null) {
				response.setPin(pinData.getChildText(TAG_PIN));
			}

			Element balanceData = xmlRoot.getChild(TAG_BALANCE_DATA);
			if (balanceData != null) {
				// BALANCE is read as a container of CURRENCY children; only the euro entry is
				// used.
				List<Element> currencies = balanceData.getChildren(TAG_CURRENCY);
				if (currencies != null) {
					for (Element currencyData : currencies) {
						// A currency entry without ISOCODE, or with an ISOCODE that is not a
						// number, makes parseInt throw.
						if (Integer.parseInt(
								currencyData.getChildText(TAG_CURRENCY_ISOCODE)) == Currency.getInstance("EUR").getNumericCode()) {
							// The old balance is read as an integer, presumably in the smallest
							// currency unit, and a missing BALANCE_BEFORE gives 0.
							response.setOldBalance(currencyData.getChildText(TAG_BALANCE_BEFORE) == null ? 0
									: Integer.parseInt(currencyData.getChildText(TAG_BALANCE_BEFORE)));
							// TODO expand when balance after is necessary
						}
					}
				}
			}

			// Receipt lines are stored twice: once joined as text above and once as separate print
			// lines here.
			Element receiptData = xmlRoot.getChild(TAG_RECEIPT);
			if (receiptData != null) {
				List<Element> printLines = receiptData.getChildren(TAG_LINE);
				if (printLines != null) {
					for (Element line : printLines) {
						response.addToPrintLines(line.getText());
					}
					// TODO expand, currently NO count is implemented ?
				}
			}
		}
		return response;
	}

	// helper functions

	/**
	 * generates a currently formatted time string for the moment this function is
	 * called.
	 * 
	 * @return the time NOW expressed as a string compliant with what EPAY expects
	 *         in the date-time format.
	 */
	private String getCurrentDateTimeString() {
		// Truncating to seconds makes the output look like "2000-01-02 03:04:05", with a space in
		// place of ISO's 'T'.
		LocalDateTime datetime = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);

		return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(datetime).replace('T', ' ');
	}

	/**
	 * parse epay's time format of a given string into a java time instance.
	 * 
	 * @param timeString
	 *            the text date-time string from epay
	 * @return the corresponding Instant or null if the string passed was invalid or
	 *         null.
	 */
	private Instant parseTime(String timeString) {
		Instant result = null;
		if (timeString != null) {
			try {
				// Reverses the request format by turning the space back into 'T'; a server time is
				// read in the system default time zone.
				result = LocalDateTime.parse(timeString.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant();
			} catch (DateTimeException e) {
				LOGGER.error("String {} could not be parsed to a LocalDateTime instance!", timeString, e);
			}
		}
		return result;
	}

	/**
	 * converts a receipt xml element to a single receipt text string.
	 * 
	 * @param receiptXmlElement
	 *            the receipt xml dom element
	 * @return the receipt text string
	 */
	private String parseReceiptText(Element receiptXmlElement) {
		String result = null;
		if (receiptXmlElement != null) {
			StringBuilder builder = new StringBuilder();
			for (Element line : receiptXmlElement.getChildren(TAG_LINE)) {
				builder.append(line.getText());
				// Each line ends with the platform's line separator, so the text ends with one
				// too; an empty RECEIPT element gives "".
				builder.append(System.lineSeparator());
			}
			result = builder.toString();
		}
		return result;
	}

	/**
	 * maps the passed in result code to a localized message string. if the result
	 * code is not recognized, returns the original epay result description string. 
	 * the message is not simply translated but also annotated with a term that
	 * gives the translated "errorCode" and the passed in resultCode parameter.
	 * 
	 * this code could be expanded with more message translations.
	 * 
	 * @param sm
	 *            the statemachine to access the localization interface
	 * @param resultCode
	 *            the ePay response result code
	 * @return the message derived from the result code
	 */
	public String getErrorMessage(IStateMachine sm, int resultCode, String resultDescription) {
		String message;
		// Known codes are mapped to translation keys; unknown codes are looked up by the server's
		// own description text.
		switch (resultCode) {
		// generic non server errors
		case -1: message = "EpayServerNotAvailable"; break; // if no server has been reached yet, the result code is -1
		// server errors
		case 2: message = "EpayCardUnknown"; break;
		case 3: message = "EpayCardAlreadyActivated"; break;
		case 4: message = "EpayCardExpired"; break;
		case 6: message = "EpayCardNotActive"; break;
		case 9: message = "EpayInvalidAmount"; break;
		case 14: message = "EpayCardAlreadyUsed"; break;
		case 20: message = "EpayCardWrongType"; break;
		case 9997: message = "EpayWrongLoginData"; break;

		default: message = resultDescription; break;
		}

		// A null resultDescription for an unknown code is passed straight to getTranslation.
		String translatedMessage = sm.getTranslation(message);
		return translatedMessage+" ("+sm.getTranslation("errorCode")+" " + Integer.toString(resultCode) + ")";

	}
}
