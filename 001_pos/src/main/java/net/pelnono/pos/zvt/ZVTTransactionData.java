package net.pelnono.pos.zvt;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pelnono.pos.common.BCD;

import org.eclipse.osbp.ui.api.pos.CardTurnover;
import org.eclipse.osbp.ui.api.pos.IPOSService;
import org.eclipse.osbp.ui.api.pos.IZVTTransactionData;
import org.eclipse.osbp.ui.api.pos.PaymentTerminalReceiptLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZVTTransactionData implements IZVTTransactionData {

	private static String ZVT_RECEIPT_TEXT_ENCODING = "Cp437"; //$NON-NLS-1$
	private static String ZVT_RECEIPT_TEXT_ENCODING_ALTERNATIVE = "IBM437"; //$NON-NLS-1$

	// Body data
	private byte statusCode;

	private double amount; // $04
	private String traceNumber; // $0B
	private String originalTraceNumber; // $37
	private String transactionTime; // $0C
	private PaymentTerminalTransactionType transactionType; // requested in
															// ZVT_TLV_PAYMENT_TYPE
	private String transactionDate; // $0D
	private String expiry; // $0E
	private int cardSequence; // $17
	private PaymentType paymentType; // $19
	private String pan_efid; // $22
	private String terminalId; // $29
	private String authorization; // $3B
	private int currency; // $49
	private String blockedGroups; // $4c
	private String receipt; // $87 zweistellig BCD
	private int cardType; // $8A
	private int cardTypeID; // $8C
	private String cardNumber; // $23
	private String geldKarte; // $9A LLLVAR BCD
	private String authorizationParameter; // $BA fünfstellig BCD
	private String contractNumber; // $2A fünzfehnstellig!!
	private String additionalText; // $3C variable ASCII

	private String resultCodeAS; // $A0
	private String turnoverNumber; // $88
	private String cardName; // $8B
	private String tlv; // $06

	private int startReceiptNumber, endReceiptNumber;
	private List<CardTurnover> turnovers;
	private List<PaymentTerminalReceiptLine> receiptLines;
	private PaymentTerminalAuthorizationMethod authorizationMethod;

	protected final static Logger LOGGER = LoggerFactory.getLogger(ZVTTransactionData.class);

	@Override
	public int parse(ByteBuffer buffer, int length) {
		clear();
		int varLength = 0;
		int startPosition = buffer.position();

		while (buffer.position() - startPosition < length) {

			switch (buffer.get()) {

			case 0x04:
				// $04 amount in cents, 6 bytes BCD
				setAmount(Double.parseDouble(BCD.decodeToString(getElement(buffer, buffer.position(), 6))) / 100.0);
				break;

			case 0x06:
				// $06 tlv, length encoded as TLV container length
				varLength = decodeTLVContainerLength(buffer);
				byte[] tlvBytes = getElement(buffer, buffer.position(), varLength);
				setTlv(BCD.decodeToString(tlvBytes));
				parseTLV(tlvBytes);
				break;

			case 0x0B:
				// $0B trace-nummer 3 bytes, bcd
				setTraceNumber(BCD.decodeToString(getElement(buffer, buffer.position(), 3)));
				break;

			case 0x0C:
				// $0C time, 3 bytes, bcd format hhmmss
				setTransactionTime(BCD.decodeToString(getElement(buffer, buffer.position(), 3)));
				break;

			case 0x0D:
				// $0D date, 2 bytes, bcd format MMDD
				setTransactionDate(BCD.decodeToString(getElement(buffer, buffer.position(), 2)));
				break;

			case 0x0E:
				// $0E expiry-date, 2 bytes, bcd format MMYY
				setExpiry(BCD.decodeToString(getElement(buffer, buffer.position(), 2)));
				break;

			case 0x17:
				// $17 card-sequenz-nummer
				setCardSequence(Integer.parseInt(BCD.decodeToString(getElement(buffer, buffer.position(), 2))));
				break;

			case 0x19:
				// $19 payment-type
				switch (buffer.get()) {
				case 0x40:
					setPaymentType(PaymentType.OFFLINE);
					break;
				case 0x60:
					setPaymentType(PaymentType.ONLINE);
					break;
				case 0x70:
					setPaymentType(PaymentType.PIN);
					break;
				case 0x50:
					setPaymentType(PaymentType.CARDCHECKED_NOAUTHORIZATION);
					break;
				default:
					break;
				}
				break;

			case 0x22:
				// $22 pan ef.id, LLVAR, kartennummer
				varLength = decodeVariableLength(buffer, buffer.position(), 2);
				setPan_efid(BCD.decodeToString(getElement(buffer, buffer.position(), varLength)));
				break;

			case 0x23:
				// $23 card number
				varLength = decodeVariableLength(buffer, buffer.position(), 2);
				setCardNumber(BCD.decodeToString(getElement(buffer, buffer.position(), varLength)));
				break;

			case 0x29:
				// $29 terminal id
				setTerminalId(BCD.decodeToString(getElement(buffer, buffer.position(), 4)));
				break;

			case 0x2A:
				// $2A contract number, 15bytes!!
				setContractNumber(convertToAscii(getElement(buffer, buffer.position(), 15)).trim());
				break;

			case 0x37:
				// $37 original trace-nummer 3 bytes, bcd
				setOriginalTraceNumber(BCD.decodeToString(getElement(buffer, buffer.position(), 3)));
				break;

			case 0x3B:
				// $3B authorization-code for payment, ascii, 8bytes
				setAuthorization(convertToAscii(getElement(buffer, buffer.position(), 8)).trim());
				break;

			case 0x3C:
				// $3C additional text, LLLVAR
				varLength = decodeVariableLength(buffer, buffer.position(), 3);
				setAdditionalText(convertToAscii(getElement(buffer, buffer.position(), varLength)).trim());
				break;

			case 0x49:
				// $49 currency
				setCurrency(Integer.parseInt(BCD.decodeToString(getElement(buffer, buffer.position(), 2))));
				break;

			case 0x4C:
				// $4C blocked groups
				varLength = decodeVariableLength(buffer, buffer.position(), 2);
				setBlockedGroups(BCD.decodeToString(getElement(buffer, buffer.position(), varLength)));
				break;

			case 0x60:
				// $60: sums and totals
				varLength = decodeVariableLength(buffer, buffer.position(), 3);
				if (varLength == 53) {
					parseEndOfDaySums(getElement(buffer, buffer.position(), varLength));
				} else {
					skipBytes(buffer, varLength);
				}
				break;

			case (byte) 0x87:
				// $87 receipt number
				setReceipt(BCD.decodeToString(getElement(buffer, buffer.position(), 2)));
				break;

			case (byte) 0x88:
				// $88 turnover number
				setTurnoverNumber(BCD.decodeToString(getElement(buffer, buffer.position(), 3)));
				break;

			case (byte) 0x8A:
				// $8A: card type
				setCardType(Integer.parseInt(BCD.decodeToString(getElement(buffer, buffer.position(), 1))));
				break;

			case (byte) 0x8B:
				// $8B: card-name
				varLength = decodeVariableLength(buffer, buffer.position(), 2);
				setCardName(convertToAscii(getElement(buffer, buffer.position(), varLength)).trim());
				break;

			case (byte) 0x8C:
				// $8C card type id
				setCardTypeID(Integer.parseInt(BCD.decodeToString(getElement(buffer, buffer.position(), 1))));
				break;

			case (byte) 0x9A:
				// $9A GeldKarte, LLLVAR BCD
				varLength = decodeVariableLength(buffer, buffer.position(), 3);
				setGeldKarte(BCD.decodeToString(getElement(buffer, buffer.position(), varLength)));
				break;

			case (byte) 0xA0:
				// $A0: result code
				setResultCodeAS(BCD.decodeToString(getElement(buffer, buffer.position(), 1)));
				break;

			case (byte) 0xBA:
				// $BA authorization parameter
				setAuthorizationParameter(BCD.decodeToString(getElement(buffer, buffer.position(), 5)));
				break;
			}
		}
		return buffer.position();
	}

	@Override
	public boolean parseTextblock(ByteBuffer buffer) {

		boolean result = false;

		if (receiptLines == null) {
			receiptLines = new ArrayList<PaymentTerminalReceiptLine>();
		}

		byte type = buffer.get();

		// check for TLV data object
		if (type == 0x06) {

			int tlvLength = decodeTLVContainerLength(buffer);
			IPOSService.ReceiptType currentReceiptType = null;
			int startPosition = buffer.position();

			while (buffer.position() - startPosition < tlvLength) {

				TLVTag tag = readTLVContainerTagAndValue(buffer);
				int endPositionForContainer = buffer.position() + tag.length;

				// TLV buch/ kassenbelege
				if (tag.firstTypeByte == (byte) 0x25) {

					parseReceiptLines(buffer, tag.length, currentReceiptType);

				} else if (tag.firstTypeByte == 0x1F && tag.secondTypeByte == 0x07) {

					// whom is the receipt addressed to
					byte receiptTypeByte = buffer.get();

					switch (receiptTypeByte) {
					case 0x01:
						currentReceiptType = IPOSService.ReceiptType.SELLER;
						break;
					case 0x02:
						currentReceiptType = IPOSService.ReceiptType.CUSTOMER;
						break;
					case 0x03:
						currentReceiptType = IPOSService.ReceiptType.END_OF_DAY;
						break;
					default:
						currentReceiptType = null;
					}

				} else if (tag.firstTypeByte == 0x1F && tag.secondTypeByte == 0x37) {

					// whether receipt is the last one in a transaction
					buffer.get();

				} else if (tag.firstTypeByte == 0x14) {
					// single value byte, ignored
					buffer.get();
				}
				// default: skip through all of the bytes according to length
				while (buffer.position() < endPositionForContainer) {
					buffer.get();
				}

			}
		}
		return result;
	}

	private void parseReceiptLines(ByteBuffer buffer, int length, IPOSService.ReceiptType receiptType) {

		int startPosition = buffer.position();
		boolean currentTextIsCentered = false; // left
		boolean currentTextIsWide = false; // narrow
		boolean currentTextIsHigh = false; // normal
		int numberOfIndentations = 0; // no indentations

		while (buffer.position() - startPosition < length) {

			byte tag = buffer.get();

			if (tag == 0x09) {

				buffer.get(); // we ignore status byte for the moment

				byte attributeByte = buffer.get();

				boolean readAttributes = (attributeByte & 0x80) == 0x00;

				// check bit 7
				if (readAttributes) {
					currentTextIsCentered = (attributeByte & 0x40) == 0x40;
					currentTextIsWide = (attributeByte & 0x20) == 0x20;
					currentTextIsHigh = (attributeByte & 0x10) == 0x10;
					numberOfIndentations = (attributeByte & 0x0F);
				}

			} else if (tag == 0x07) {

				int textLength = decodeTLVContainerLength(buffer);
				byte[] textBytes = getElement(buffer, buffer.position(), textLength);
				String text;
				try {
					text = new String(textBytes, ZVT_RECEIPT_TEXT_ENCODING);
				} catch (UnsupportedEncodingException e) {
					try {
						text = new String(textBytes, ZVT_RECEIPT_TEXT_ENCODING_ALTERNATIVE);
					} catch (UnsupportedEncodingException e1) {
						text = ""; //$NON-NLS-1$
					}
				}

				PaymentTerminalReceiptLine lineData = new PaymentTerminalReceiptLine();
				lineData.setCentered(currentTextIsCentered);
				lineData.setDoubleHeight(currentTextIsHigh);
				lineData.setDoubleWidth(currentTextIsWide);
				lineData.setNumberOfIndentations(numberOfIndentations);
				lineData.setReceiptType(receiptType);
				lineData.setText(text);

				receiptLines.add(lineData);
			}
		}
	}

	@Override
	public void clear() {
		setAmount(0);
		setTraceNumber("");
		setOriginalTraceNumber("");
		setAdditionalText("");
		setAuthorization("");
		setAuthorizationParameter("");
		setBlockedGroups("");
		setCardName("");
		setCardNumber("");
		setCardSequence(0);
		setCardType(0);
		setCardTypeID(0);
		setContractNumber("");
		setCurrency(0);
		setEndReceiptNumber(0);
		setStartReceiptNumber(0);
		setExpiry("");
		setGeldKarte("");
		setPan_efid("");
		setPaymentType(null);
		setReceipt("");
		setResultCodeAS("");
		setStatusCode((byte) 0);
		setTerminalId("");
		setTlv("");
		setTransactionDate("");
		setTransactionTime("");
		setTransactionType(null);
		setTurnoverNumber("");
		authorizationMethod = null;
		turnovers = null;
		receiptLines = null;
	}

	private byte[] getElement(ByteBuffer buffer, int position, int length) {
		buffer.position(position);
		byte[] bytes = new byte[length];
		buffer.get(bytes, 0, length);
		return bytes;
	}

	/**
	 * @param statusCode the statusCode to set
	 */
	@Override
	public void setStatusCode(byte statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return the statusCode
	 */
	public byte getStatusCode() {
		return statusCode;
	}

	private void parseEndOfDaySums(byte[] bytes) {

		turnovers = new ArrayList<CardTurnover>();
		setStartReceiptNumber(Integer.parseInt(BCD.decodeToString(Arrays.copyOfRange(bytes, 0, 2))));
		setEndReceiptNumber(Integer.parseInt(BCD.decodeToString(Arrays.copyOfRange(bytes, 2, 4))));

		// this implementation is very dependent on the order of values in the
		// CardType enumeration
		int offset = 4;
		for (CardType cardType : CardType.values()) {
			CardTurnover turnover = new CardTurnover();
			turnover.setCardType(cardType);
			turnover.setCount(Byte.toUnsignedInt(bytes[offset + 7 * cardType.ordinal()]));
			turnover.setSum(Double.parseDouble(BCD.decodeToString(Arrays.copyOfRange(bytes,
					offset + 7 * cardType.ordinal() + 1, offset + 7 * (cardType.ordinal() + 1)))) / 100.0);
			turnovers.add(turnover);
		}
	}

	// ///////////////////////////////////////////////
	// Getters and Setters

	public void setStartReceiptNumber(int receiptNumber) {
		startReceiptNumber = receiptNumber;
	}

	public void setEndReceiptNumber(int receiptNumber) {
		endReceiptNumber = receiptNumber;
	}

	public int getStartReceiptNumber() {
		return startReceiptNumber;
	}

	public int getEndReceiptNumber() {
		return endReceiptNumber;
	}

	public List<CardTurnover> getTurnovers() {
		return turnovers;
	}

	private int decodeVariableLength(ByteBuffer input, int position, int digits) {
		byte[] buffer = getElement(input, position, digits);

		switch (digits) {
		case 4:
			return (0x0f & buffer[0]) * 1000 + (0x0f & buffer[1]) * 100 + (0x0f & buffer[2]) * 10 + (0x0f & buffer[3]);
		case 3:
			return (0x0f & buffer[0]) * 100 + (0x0f & buffer[1]) * 10 + (0x0f & buffer[2]);
		case 2:
			return (0x0f & buffer[0]) * 10 + (0x0f & buffer[1]);
		default:
			return -1;
		}
	}

	private int decodeTLVContainerLength(ByteBuffer input) {

		byte numberOfLengthBytesIndicator = input.get();

		if (Byte.toUnsignedInt(numberOfLengthBytesIndicator) < 128) {
			// the length of the container is just one byte long
			return Byte.toUnsignedInt(numberOfLengthBytesIndicator);
		} else if (numberOfLengthBytesIndicator == (byte) 0x81) {
			// the length of the container is one byte long
			return Byte.toUnsignedInt(input.get());
		} else if (numberOfLengthBytesIndicator == (byte) 0x82) {
			// the length of the container is two bytes long
			return Byte.toUnsignedInt(input.get()) * 256 + Byte.toUnsignedInt(input.get());
		} else {
			return -1;
		}
	}

	// maps each byte directly to a char, without any national encoding
	private String convertToAscii(byte[] strData) {
		StringBuilder sb = new StringBuilder(strData.length);
		for (int i = 0; i < strData.length; i++) {
			sb.append((char) strData[i]);
		}
		return sb.toString();
	}

	/**
	 * @return the amount
	 */
	public double getAmount() {
		return amount;
	}

	/**
	 * @param amount the amount to set
	 */
	public void setAmount(double amount) {
		this.amount = amount;
	}

	/**
	 * @return the traceNumber
	 */
	public String getTraceNumber() {
		return traceNumber;
	}

	/**
	 * @param traceNumber the traceNumber to set
	 */
	public void setTraceNumber(String traceNumber) {
		this.traceNumber = traceNumber;
	}

	/**
	 * @return the originalTraceNumber
	 */
	public String getOriginalTraceNumber() {
		return originalTraceNumber;
	}

	/**
	 * @param originalTraceNumber the originalTraceNumber to set
	 */
	public void setOriginalTraceNumber(String originalTraceNumber) {
		this.originalTraceNumber = originalTraceNumber;
	}

	/**
	 * @return the cardSequence
	 */
	public int getCardSequence() {
		return cardSequence;
	}

	/**
	 * @param cardSequence the cardSequence to set
	 */
	public void setCardSequence(int cardSequence) {
		this.cardSequence = cardSequence;
	}

	/**
	 * @return the paymentType
	 */
	public PaymentType getPaymentType() {
		return paymentType;
	}

	/**
	 * @param paymentType the paymentType to set
	 */
	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	/**
	 * @return the pan_efid
	 */
	public String getPan_efid() {
		return pan_efid;
	}

	/**
	 * @param pan_efid the pan_efid to set
	 */
	public void setPan_efid(String pan_efid) {
		this.pan_efid = pan_efid;
	}

	/**
	 * @return the terminalId
	 */
	public String getTerminalId() {
		return terminalId;
	}

	/**
	 * @param terminalId the terminalId to set
	 */
	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	/**
	 * @return the authorization
	 */
	public String getAuthorization() {
		return authorization;
	}

	/**
	 * @param authorization the authorization to set
	 */
	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}

	/**
	 * @return the currency
	 */
	public int getCurrency() {
		return currency;
	}

	/**
	 * @param currency the currency to set
	 */
	public void setCurrency(int currency) {
		this.currency = currency;
	}

	/**
	 * @return the blockedGroups
	 */
	public String getBlockedGroups() {
		return blockedGroups;
	}

	/**
	 * @param blockedGroups the blockedGroups to set
	 */
	public void setBlockedGroups(String blockedGroups) {
		this.blockedGroups = blockedGroups;
	}

	/**
	 * @return the receipt
	 */
	public String getReceipt() {
		return receipt;
	}

	/**
	 * @param receipt the receipt to set
	 */
	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	/**
	 * @return the cardType
	 */
	public int getCardType() {
		return cardType;
	}

	/**
	 * @param cardType the cardType to set
	 */
	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	/**
	 * @return the cardTypeID
	 */
	public int getCardTypeID() {
		return cardTypeID;
	}

	/**
	 * @param cardNumber the cardNumber to set
	 */
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	/**
	 * @return the cardNumber
	 */
	public String getCardNumber() {
		return cardNumber;
	}

	/**
	 * @param cardTypeID the cardTypeID to set
	 */
	public void setCardTypeID(int cardTypeID) {
		this.cardTypeID = cardTypeID;
	}

	/**
	 * @return the geldKarte
	 */
	public String getGeldKarte() {
		return geldKarte;
	}

	/**
	 * @param geldKarte the geldKarte to set
	 */
	public void setGeldKarte(String geldKarte) {
		this.geldKarte = geldKarte;
	}

	/**
	 * @return the authorizationParameter
	 */
	public String getAuthorizationParameter() {
		return authorizationParameter;
	}

	/**
	 * @param authorizationParameter the authorizationParameter to set
	 */
	public void setAuthorizationParameter(String authorizationParameter) {
		this.authorizationParameter = authorizationParameter;
	}

	/**
	 * @return the contractNumber
	 */
	public String getContractNumber() {
		return contractNumber;
	}

	/**
	 * @param contractNumber the contractNumber to set
	 */
	public void setContractNumber(String contractNumber) {
		this.contractNumber = contractNumber;
	}

	@Override
	public String getAdditionalText() {
		return additionalText;
	}

	/**
	 * @param additionalText the additionalText to set
	 */
	public void setAdditionalText(String additionalText) {
		this.additionalText = additionalText;
	}

	/**
	 * @return the resultCodeAS
	 */
	public String getResultCodeAS() {
		return resultCodeAS;
	}

	/**
	 * @param resultCodeAS the resultCodeAS to set
	 */
	public void setResultCodeAS(String resultCodeAS) {
		this.resultCodeAS = resultCodeAS;
	}

	/**
	 * @return the turnoverNumber
	 */
	public String getTurnoverNumber() {
		return turnoverNumber;
	}

	/**
	 * @param turnoverNumber the turnoverNumber to set
	 */
	public void setTurnoverNumber(String turnoverNumber) {
		this.turnoverNumber = turnoverNumber;
	}

	/**
	 * @return the cardName
	 */
	public String getCardName() {
		return cardName;
	}

	/**
	 * @param cardName the cardName to set
	 */
	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

	/**
	 * @return the tlv
	 */
	public String getTlv() {
		return tlv;
	}

	/**
	 * @param tlv the tlv to set
	 */
	public void setTlv(String tlv) {
		this.tlv = tlv.substring(0, Math.min(255, tlv.length()));
	}

	private void parseTLV(byte[] tlv) {

		ByteBuffer tlvBuffer = ByteBuffer.wrap(tlv);

		try {
			while (tlvBuffer.hasRemaining()) {
				
				TLVTag tag = readTLVContainerTagAndValue(tlvBuffer);
				
				if (tag.firstTypeByte == (byte)0x2F && tag.length > 0) {
					// parse payment types
					parsePaymentTypeTLV(tlvBuffer, tag.length);
				} else if (tag.firstTypeByte == 0x1F && tag.secondTypeByte == 0x16) {
					parseVendorSpecificErrorCodeTLV(tlvBuffer, tag.length);
				} else {
					skipBytes(tlvBuffer, tag.length);
				}
			}

		} catch (Exception e) {
			LOGGER.error("Parsing error in TLV data", e); //$NON-NLS-1$
		}
	}
	
	private void parsePaymentTypeTLV(ByteBuffer buffer, int length) {
		int startPosition = buffer.position();
		while (buffer.position() - startPosition < length) {
			
			TLVTag tag = readTLVContainerTagAndValue(buffer);
			
			if (tag.firstTypeByte == (byte)0x1F && tag.secondTypeByte == (byte)0x7F && tag.length == 4) {
				// the transaction type is the last of the four bytes
				skipBytes(buffer, 3);
				byte transactionTypeByte = buffer.get();
				if (transactionTypeByte == 0x01) {
					transactionType = PaymentTerminalTransactionType.AUTHORIZATION;
				} else if (transactionTypeByte == 0x02) {
					transactionType = PaymentTerminalTransactionType.REVERSAL;
				} else if (transactionTypeByte == 0x04) {
					transactionType = PaymentTerminalTransactionType.REFUND;
				}
			} else if (tag.firstTypeByte == 0x1F && tag.secondTypeByte == 0x10) {
				parseAuthorizationMethodTLV(buffer);
			} else {
				skipBytes(buffer, tag.length);
			}
		}
	}
	
	private void parseAuthorizationMethodTLV(ByteBuffer buffer) {

		byte authMethodByte = buffer.get();
		switch (authMethodByte) {
		case (byte)0x00:
			authorizationMethod = PaymentTerminalAuthorizationMethod.NONE;
			break;
		case (byte)0x01:
			authorizationMethod = PaymentTerminalAuthorizationMethod.SIGNATURE;
			break;
		case (byte)0x02:
			authorizationMethod = PaymentTerminalAuthorizationMethod.ONLINE_PIN;
			break;
		case (byte)0x03:
			authorizationMethod = PaymentTerminalAuthorizationMethod.OFFLINE_ENCRYPTED_PIN;
			break;
		case (byte)0x04:
			authorizationMethod = PaymentTerminalAuthorizationMethod.OFFLINE_PLAIN_PIN;
			break;
		case (byte)0x05:
			authorizationMethod = PaymentTerminalAuthorizationMethod.OFFLINE_ENCRYPTED_PIN_PLUS_SIGNATURE;
			break;
		case (byte)0x06:
			authorizationMethod = PaymentTerminalAuthorizationMethod.OFFLINE_PLAIN_PIN_PLUS_SIGNATURE;
			break;
		case (byte)0x07:
			authorizationMethod = PaymentTerminalAuthorizationMethod.ONLINE_PIN_PLUS_SIGNATURE;
			break;
		case (byte)0xFF:
			authorizationMethod = PaymentTerminalAuthorizationMethod.UNKNOWN;
			break;
		}
		
		// for testing, the authorization method can be overwritten by setting a system property
		try {
			String authMethodForTesting = System.getProperty("ECTerminalAuthMethod"); //$NON-NLS-1$
			if (authMethodForTesting != null) {
				authorizationMethod = PaymentTerminalAuthorizationMethod.valueOf(authMethodForTesting);
			}
		} catch (SecurityException e) {
			// property not readable, keep the parsed method
		}
	}
	
	private void parseVendorSpecificErrorCodeTLV(ByteBuffer buffer, int length) {
		
		if (length != 3) {
			skipBytes(buffer, length);
			return;
		}
		
		byte firstByte = buffer.get();
		byte secondByte = buffer.get();
		byte thirdByte = buffer.get();
		
		// this vendor error code marks a failed payment although the status code reports success
		if (firstByte == 0x01 && secondByte == (byte)0xFC && thirdByte == 0x11) {
			if (statusCode == 0) {
				statusCode = (byte)0xF9;
			}
		}
	}
	
	private TLVTag readTLVContainerTagAndValue(ByteBuffer buffer) {
		
		byte firstTypeByte = buffer.get();
		byte secondTypeByte = 0;
		if (firstTypeByte == 0x1F || firstTypeByte == (byte)0xFF) {
			secondTypeByte = buffer.get();
		}
		int length = decodeTLVContainerLength(buffer);
		
		return new TLVTag(firstTypeByte, secondTypeByte, length);
	}
	
	private class TLVTag {
		byte firstTypeByte;
		byte secondTypeByte;
		int length;
		
		private TLVTag(byte firstTypeByte, byte secondTypeByte, int length) {
			this.firstTypeByte = firstTypeByte;
			this.secondTypeByte = secondTypeByte;
			this.length = length;
		}
	}
	
	private void skipBytes(ByteBuffer buffer, int bytesToSkip) {
		buffer.position(buffer.position() + bytesToSkip);
	}
	
	public String getTransactionTime() {
		return transactionTime;
	}

	public void setTransactionTime(String transactionTime) {
		this.transactionTime = transactionTime;
	}

	public PaymentTerminalTransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(PaymentTerminalTransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}

	public String getExpiry() {
		return expiry;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public List<PaymentTerminalReceiptLine> getReceiptLines() {
		return receiptLines;
	}

	public PaymentTerminalAuthorizationMethod getAuthorizationMethod() {
		return authorizationMethod;
	}

}
