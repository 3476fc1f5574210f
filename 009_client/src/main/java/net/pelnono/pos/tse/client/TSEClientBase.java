package net.pelnono.pos.tse.client;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.pelnono.pos.tse.common.TSEProcessTypeString;
import net.pelnono.pos.tse.common.TSETransactionTypeString;
import net.pelnono.pos.tse.common.dtos.TSETransactionType;
import net.pelnono.pos.tse.common.entities.TSEProcessType;
import net.pelnono.pos.tse.common.exceptions.TSEClientException;
import net.pelnono.pos.tse.common.resultclasses.FinishTransactionResult;

import org.eclipse.osbp.system.configuration.api.IConfigurationService;
import org.eclipse.osbp.system.monitoring.api.IMonitoringService;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  This class contains some common and utility methods for the TSE client implementations
 */
@Component
public class TSEClientBase {

	private static IConfigurationService configurationService;
	private static IMonitoringService monitoringService;

	private static Logger log = LoggerFactory.getLogger(TSEClientBase.class);

	private NumberFormat formatter = getNumberFormatter();

	@Reference(cardinality=ReferenceCardinality.OPTIONAL, policy=ReferencePolicy.DYNAMIC)
	public synchronized void bindConfigurationService(IConfigurationService configurationService) {
		TSEClientBase.configurationService = configurationService;
		log.debug("ConfigurationService bound");
	}

	public synchronized void unbindConfigurationService(IConfigurationService configurationService) {
		TSEClientBase.configurationService = null;
		log.debug("ConfigurationService unbound");
	}
	
	@Reference(cardinality=ReferenceCardinality.OPTIONAL, policy=ReferencePolicy.DYNAMIC)
	public synchronized void bindMonitoringService(IMonitoringService monitoringService) {
		TSEClientBase.monitoringService = monitoringService;
		log.debug("MonitoringService bound");
	}

	public synchronized void unbindMonitoringService(IMonitoringService monitoringService) {
		TSEClientBase.monitoringService = null;
		log.debug("MonitoringService unbound");
	}
	
	protected IConfigurationService getConfigurationService() {
		return configurationService;
	}

	protected IMonitoringService getMonitoringService() {
		return monitoringService;
	}

	/**
	 * The recommended way to use the SE API is to use finishTransaction() with processing data from a SalesReceipt (DSFinV-K).
	 *
	 * @param transactionNumber the transaction number
	 * @param sales the sales
	 * @param payments the payments
	 * @return the FinishTransactionResult
	 * @throws TSEClientException the TSE client exception
	 */
	public FinishTransactionResult finishSalesReceipt(String timeAdminPIN, String clientId, long transactionNumber, TSETransactionType transactionType, TSESalesPerTaxrate sales, TSEPayments payments) throws TSEClientException {		
		String processData = buildProcessData(transactionType, sales, payments);
		
		return finishTransactionEnsureTimeSetting(timeAdminPIN,	clientId, transactionNumber, processData.getBytes(PROCESSING_DATA_ENCODING), 
				TSEProcessTypeString.forType(TSEProcessType.TSE_PROCESS_SALES_RECEIPT));
	}

	/**
	 * Finish transaction ensure time setting.
	 *
	 * @param timeAdminPIN the time admin pin
	 * @param clientId the client id
	 * @param transactionNumber the transaction number
	 * @param processData the process data
	 * @param processType the process type
	 * @return the finish transaction result
	 * @throws TSEClientException the TSE client exception
	 */
	public FinishTransactionResult finishTransactionEnsureTimeSetting(String timeAdminPIN, String clientId, long transactionNumber, byte[] processData, String processType) throws TSEClientException {
		return null;
	}

	/**
	 * Create a processing data string from the given POS transaction data.
	 *
	 * @param sales the sales
	 * @param payments the payments
	 * @return the string
	 */
	private String buildProcessData(TSETransactionType transactionType, TSESalesPerTaxrate sales, TSEPayments payments) {
		StringBuilder processDataBuilder = new StringBuilder();
		
		// Transaction type
		processDataBuilder.append(TSETransactionTypeString.forType(transactionType));
		processDataBuilder.append("^");
		
		// Umsatz Steuer 
		processDataBuilder.append(formatter.format(sales.getSales19PercentTax()));
		processDataBuilder.append("_");
		processDataBuilder.append(formatter.format(sales.getSales7PercentTax()));
		processDataBuilder.append("_");		
		processDataBuilder.append(formatter.format(sales.getSales10_7PercentTax()));
		processDataBuilder.append("_");
		processDataBuilder.append(formatter.format(sales.getSales5_5PercentTax()));
		processDataBuilder.append("_");
		processDataBuilder.append(formatter.format(sales.getSalesNoTax()));
		processDataBuilder.append("^");

		ArrayList<CashAndNoncashPayments> sortedPayments = payments.getSortedPayments();
		
		// Barum ;id": "Bar", "name": "Barzahlungen" // Cash

		for (CashAndNoncashPayments payment: sortedPayments) {
			String currencySuffix = payment.getCurrency().equals("EUR") ? "" : ":" + payment.getCurrency();
			String formattedCashPayment = formatter.format(payment.getCashPayment());
			if (!formattedCashPayment.equals("0.00")) {
				if (processDataBuilder.charAt(processDataBuilder.length() - 1) != '^') {
					processDataBuilder.append("_");
				}
				processDataBuilder.append(formattedCashPayment + ":Bar" + currencySuffix);	
			}
		}
		
		// Unbarum ;id": "Unbar", "name": "Unbare Zahlungen" // Noncash

		for (CashAndNoncashPayments payment: sortedPayments) {
			String currencySuffix = payment.getCurrency().equals("EUR") ? "" : ":" + payment.getCurrency();
			String formattedNoncashPayment = formatter.format(payment.getNoncashPayment());
			if (!formattedNoncashPayment.equals("0.00")) {
				if (processDataBuilder.charAt(processDataBuilder.length() - 1) != '^') {
					processDataBuilder.append("_");
				}
				processDataBuilder.append(formattedNoncashPayment + ":Unbar" + currencySuffix);	
			}
		}
		return processDataBuilder.toString();
	}
	
	/**
	 * Gets the number formatter.
	 *
	 * @return the number formatter
	 */
	private NumberFormat getNumberFormatter() {
		NumberFormat decimalFormatter = NumberFormat.getInstance(Locale.US);
		if (decimalFormatter instanceof DecimalFormat) {
			((DecimalFormat) decimalFormatter).applyPattern("#0.00");
			((DecimalFormat) decimalFormatter).setGroupingUsed(false);
		}

		return decimalFormatter;
	}

	private static final String QR_CODE_VERSION = "V0";

	/**
	 * Creates the QR code text (according to TSE specifications)
	 * 
	 * @return the QR code text
	 */
	public String getSalesReceiptQRCode(TSEContentsQRCode contents) {
		StringBuilder sb = new StringBuilder();
		sb.append(QR_CODE_VERSION);
		sb.append(";");
		sb.append(contents.getClientId());
		sb.append(";");
		sb.append(TSEProcessTypeString.forType(TSEProcessType.TSE_PROCESS_SALES_RECEIPT));
		sb.append(";");
		sb.append(buildProcessData(contents.getTransactionType(), contents.getSales(), contents.getPayments()));
		sb.append(";");
		sb.append(contents.getTransactionNumber()).append(";");
		sb.append(contents.getSignatureCounter());
		sb.append(";");
		sb.append(formatTSETime(Timestamp.from(Instant.ofEpochSecond(contents.getStartTransactionUnixTime()))));
		sb.append(";");
		sb.append(formatTSETime(Timestamp.from(Instant.ofEpochSecond(contents.getEndTransactionUnixTime()))));
		sb.append(";");
		sb.append(contents.getSignatureAlgorithm());
		sb.append(";");
		sb.append(contents.getTimeFormat());
		sb.append(";");
		sb.append(contents.getSignature());
		sb.append(";");
		sb.append(contents.getPublicKey());
		
		return sb.toString();
	}

    private String formatTSETime(Date time)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

	protected static final Charset PROCESSING_DATA_ENCODING = StandardCharsets.UTF_8;
	
	protected static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	/**
	 * Convert a bytes array to a hex string.
	 *
	 * @param bytes the bytes
	 * @return the string
	 */
	protected static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = HEX_ARRAY[v >>> 4];
	        hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
	    }
	    return new String(hexChars);
	}
}
