package net.pelnono.pos.rksv.client;

import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import net.pelnono.pos.rksv.common.constants.entities.RKSVMachineCodeType;
import net.pelnono.pos.rksv.common.constants.entities.RKSVReceiptType;
import net.pelnono.pos.rksv.common.constants.entities.RKSVReturnCode;
import net.pelnono.pos.rksv.common.constants.entities.RKSVTaxrates;
import net.pelnono.pos.rksv.common.data.RKSVProcessedData;
import net.pelnono.pos.rksv.common.data.RKSVRawData;
import net.pelnono.pos.rksv.common.data.RKSVSalesPerTaxrate;
import net.pelnono.pos.rksv.common.exceptions.RKSVClientException;
import net.pelnono.pos.rksv.model.entities.RksvConfiguration;
import net.pelnono.pos.rksv.model.entities.RksvProto;
import net.pelnono.pos.rksv.model.entities.RksvTurnovers;

import org.eclipse.osbp.core.api.persistence.IPersistenceService;
import org.eclipse.osbp.ui.api.metadata.IDSLMetadataService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class RKSVClient {
	private static Map<String, RKSVClient> clients = new HashMap<String, RKSVClient>();
	
	@Inject
	private static IPersistenceService persistenceService;
	private static EntityManager entityManager = null;
	@Inject
	private static IDSLMetadataService dslMetadataService;
	
	protected static final Logger LOGGER = LoggerFactory.getLogger(RKSVClient.class);
	
	private WebTarget baseWebtarget;
	private String cashRegisterId;
	private String configName;
	
	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
    public synchronized void bindPersistenceMethod(IPersistenceService persistenceService) {
		LOGGER.debug("bindPersistenceMethod {}", persistenceService);
        RKSVClient.persistenceService = persistenceService;		
    }
	
    public synchronized void unbindPersistenceMethod(IPersistenceService persistenceService) {
        LOGGER.debug("unbindPersistenceMethod {}", persistenceService);
        RKSVClient.persistenceService = null;
    }

    @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
    public synchronized void bindDSLMetadataService(IDSLMetadataService dslMetadataService) {
        LOGGER.debug("bindDSLMetadataService {}", dslMetadataService);
        RKSVClient.dslMetadataService = dslMetadataService;
    }
	
    public synchronized void unbindDSLMetadataService(IDSLMetadataService dslMetadataService) {
        LOGGER.debug("unbindDSLMetadataService {}", dslMetadataService);
        RKSVClient.dslMetadataService = null;
    }
    
    public static IDSLMetadataService getMetadataService() {
    	return dslMetadataService;
    }
    
    /**
     * Gets the instance of the webservice client for the given cash register
     * based on the given configuration name.
     * As long as the configuration name of the requested instance is the same as
     * for the previously requested instance, the same instance is returned. 
     * Otherwise the instance is reconfigured with the new configuration name;
     * if no configuration with that name exists, null is returned.
     * 
     * @param cashRegisterId The ID of the associated cash register
     * @param configName The name of the client configuration
     * @return The instance of the webservice client
     */
    private static RKSVClient getInstance(String cashRegisterId, String configName) {
    	RKSVClient client = clients.getOrDefault(cashRegisterId, null);
    	if (client == null || !client.configName.equals(configName)) {
    		if (client == null) {
    			client = new RKSVClient();
        		client.cashRegisterId = cashRegisterId;
    		}
    		client.configName = configName;
    		RksvConfiguration configuration = client.getConfiguration();
    		if (configuration == null) {
    			clients.remove(cashRegisterId);
    			return null;
    		}
    		client.initialize(configuration.getWebserviceHost(), configuration.getWebservicePort());
    		if (client.baseWebtarget == null) {
    			clients.remove(cashRegisterId);
    			return null;
    		}
    		clients.put(cashRegisterId, client);
    	}

    	return client;
    }
    
    /**
     * Initializes the webservice client based on the given webservice host and port 
     * 
     * @param ip The host of the RKSV webservice
     * @param port The port of the webservice
     */
    private void initialize(String ip, int port) {
    	LOGGER.debug("initialize ({},{})", ip, port);
    	Client client = ClientBuilder.newClient();
    	client.register(RKSVProcessedDataMessageReader.class);
    	client.register(X509CertificateMessageReader.class);
    	URI webserviceURI = null;
		try {
			webserviceURI = new URI("http", "", ip, port, "/rksv", "", "");
		} catch (URISyntaxException e) {
			LOGGER.error("The webservice URI could not be built for host {} and port {}", ip, port, e);
			baseWebtarget = null;
			return;
		}
    	baseWebtarget = client.target(webserviceURI);
    }
    
    private static EntityManager getEntityManager() {
    	try {
    	    if (entityManager == null) {
    	        entityManager = persistenceService.getEntityManagerFactory("rksv").createEntityManager();
    	    }
    	} catch (Exception e) {
    	    LOGGER.error("Exception during creation of entity manager:\n", e);
    	    return null;
    	}
    	return entityManager;
    }
    
    public static synchronized RksvConfiguration getConfiguration(String cashRegisterId, String configName) {
    	RKSVClient client = getInstance(cashRegisterId, configName);
    	if (client != null) {
    		return client.getConfiguration();
    	}
    	
    	return null;
    }
    
    private RksvConfiguration getConfiguration() {
        Query configQuery = getEntityManager().createQuery("SELECT e FROM RksvConfiguration e WHERE e.name = :name ");
        configQuery.setParameter("name", configName);
        try {
        	return (RksvConfiguration)configQuery.getSingleResult();
        }
        catch (NoResultException e) {
        	LOGGER.error("The RKSV webservice has not been configured for cash register {}, configuration name {}", cashRegisterId, configName, e);
        	return null;
        }
    }
    
    public static synchronized void setSmartcardDamageState(String cashRegisterId, String configName, boolean damaged) {
    	RKSVClient client = getInstance(cashRegisterId, configName);
    	if (client == null) {
    		LOGGER.error("The webservice client for RKSV processing has not be configured!");
    		return;
    	}
        RksvConfiguration configuration = client.getConfiguration();
    	
    	if (damaged && (configuration.getSmartcardName() == null || configuration.getSmartcardName().equals("")))
    		configuration.setSmartcardName("damaged");
    	else if (!damaged && configuration.getSmartcardName() != null && configuration.getSmartcardName().equals("damaged"))
    		configuration.setSmartcardName("");

    	getEntityManager().getTransaction().begin();
        entityManager.persist(configuration);
    	getEntityManager().getTransaction().commit();
    }
    
    private RksvTurnovers getTurnoverCounter() {
        Query turnoverQuery = getEntityManager().createQuery("SELECT e FROM RksvTurnovers e WHERE e.cashRegisterId = :cashRegisterId ");
        turnoverQuery.setParameter("cashRegisterId", cashRegisterId);
        try {
        	return (RksvTurnovers)turnoverQuery.getSingleResult();
        }
        catch (NoResultException e) {
        	LOGGER.debug("No current RKSV turnover counter found for for cash register {}", cashRegisterId, e);
        	return null;
        }
    }
  	    
    public String getImplementationVersion() throws RKSVClientException {
        String result = "";

        try (Response wsResponse = sendWebserviceGetRequest(null, "getImplementationVersion")) {
            if (wsResponse.getStatus() == Response.Status.OK.getStatusCode()) {
            	result = wsResponse.readEntity(String.class);
            }
        }

        return result;

    }
    
    private synchronized RKSVProcessedData processReceipt(RKSVReceiptType receiptType, RKSVRawData input, String smartcardName, String smartcardPIN, RKSVMachineCodeType desiredMachineReadableCodeType) throws RKSVClientException {
        RKSVProcessedData result = null;
        Form form = new Form()
                .param("receiptType", receiptType.name())
        		.param("cashRegisterId", input.getCashRegisterId())
        		.param("receiptNumber", input.getReceiptNumber())
        		.param("turnoverCounter", Long.toString(input.getTurnoverCounter()))
                .param("salesNormalTax", String.valueOf(input.getPayments().getSales(RKSVTaxrates.Normal)))
                .param("salesReducedTax_1", String.valueOf(input.getPayments().getSales(RKSVTaxrates.Reduced_1)))
                .param("salesReducedTax_2", String.valueOf(input.getPayments().getSales(RKSVTaxrates.Reduced_2)))
                .param("salesNoTax", String.valueOf(input.getPayments().getSales(RKSVTaxrates.NoTax)))
                .param("salesSpecialTax", String.valueOf(input.getPayments().getSales(RKSVTaxrates.Special)))
                .param("previousSignedValue", input.getPreviousSignedValue())
        		.param("encryptionKey", String.valueOf(input.getEncryptionKey()))
        		.param("receiptGenerationTime", Long.toString(input.getReceiptGenerationTime().getEpochSecond()))
                .param("smartcardName", smartcardName)
        		.param("PIN", smartcardPIN)
        		.param("machineCodeType", desiredMachineReadableCodeType.name());

        try (Response wsResponse = sendWebservicePostRequest(form, "processReceipt")) {
            if (wsResponse.getStatus() == Response.Status.OK.getStatusCode()) {
                result = wsResponse.readEntity(RKSVProcessedData.class);
            }
        } catch (RKSVClientException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("RKSVProcessedData() - exception: ", e);
            return null;
        }

        return result;
    }
    
    private static RksvProto getLastProtocol(String cashRegisterId, RKSVReceiptType omitType, boolean signedOnly, long maxRowNumber) {
    	String additionalCondition = "";
    	if (omitType != null)
        	additionalCondition += " AND e.receiptType <> :omitType";
    	else if (signedOnly) {
        	additionalCondition += " AND e.signatureUnitFailed = FALSE";
        	if (maxRowNumber > 0)
            	additionalCondition += " AND e.numOfRow < :maxRowNumber";    		
    	}
    	String query = "SELECT e FROM RksvProto e WHERE e.cashRegisterId = :cashRegisterId" + additionalCondition + " ORDER BY e.numOfRow DESC"; 
        Query protocolQuery = getEntityManager().createQuery(query);
        protocolQuery.setParameter("cashRegisterId", cashRegisterId);
        if (omitType != null)
        	protocolQuery.setParameter("omitType", omitType.name());
    	if (maxRowNumber > 0)
        	protocolQuery.setParameter("maxRowNumber", maxRowNumber);
        protocolQuery.setFirstResult(0);
        protocolQuery.setMaxResults(1);
        List<RksvProto> protocolData = protocolQuery.getResultList();  
        if (protocolData.isEmpty())
        	return null;
        
        return protocolData.get(0);    		
    }
    
    private static RksvProto getLastProtocol(String cashRegisterId) {
    	return getLastProtocol(cashRegisterId, null, false, 0);
    }
    
    private static RksvProto getSavedProtocol(String cashRegisterId, String receiptNumber) {
    	String query = "SELECT e FROM RksvProto e WHERE e.cashRegisterId = :cashRegisterId AND e.receiptNumber = :receiptNumber";
        Query protocolQuery = getEntityManager().createQuery(query);
        protocolQuery.setParameter("cashRegisterId", cashRegisterId);
        protocolQuery.setParameter("receiptNumber", receiptNumber);
        protocolQuery.setFirstResult(0);
        List<RksvProto> protocolData = protocolQuery.getResultList();
        
        if (protocolData.isEmpty())
        	return null;
        
        return protocolData.get(0);    		
    }
    
    private static RKSVReturnCode ensureConsistencyWithLastProtocol(String cashRegisterId, RKSVReceiptType receiptType, RksvProto lastProtocolData) {
    	RKSVReturnCode result = RKSVReturnCode.Ok;

    	if (receiptType == RKSVReceiptType.RKSV_StartReceipt && lastProtocolData != null) {
    		LOGGER.error("There already exists RKSV protocol data for cash register {}. No further start receipt allowed!", cashRegisterId);
    		result = RKSVReturnCode.StartReceiptAlreadyExists;
    	}
    	else if (receiptType != RKSVReceiptType.RKSV_StartReceipt && (lastProtocolData == null || lastProtocolData.getRksvCode().isEmpty())) {
    		LOGGER.error("No previous RKSV protocol data found, or signature is empty, for cash register {}!", cashRegisterId);
    		result = RKSVReturnCode.PreviousReceiptMissing;
    	}
    	
    	return result;
    }

    /**
     * Processes a receipt via the RKSV webservice
     * 
     * @param exactReceiptType The exact type of the receipt, which can be different from the desired type (normally Null Receipt) if further receipts have become necessary (collective or monthly receipts)
     * @param cashRegisterId The ID of the associated cash register
     * @param cashRegisterNumber The number of the cash register, e.g. 001
     * @param configName The name of the configuration to be used by the client
     * @param payments Summary of sales of this receipt
     * @param receiptNumber Running receipt number of this POS
     * @param receiptID Unique ID of the current receipt
     * @param receiptGenerationTime Generation time of the receipt
     * @param desiredMachineReadableCodeType Type of the machine-readable code which shall be generated (@see net.pelnono.pos.rksv.common.constants.entities.RKSVMachineCodeType)
     * @return
     * @throws RKSVClientException
     */
    public static synchronized RKSVProcessedData processReceipt(RKSVReceiptType exactReceiptType, String cashRegisterId, String cashRegisterNumber, String configName, RKSVSalesPerTaxrate payments, String receiptNumber, String receiptID, Instant receiptGenerationTime, RKSVMachineCodeType desiredMachineReadableCodeType) throws RKSVClientException {
    	RKSVProcessedData result = null;
    	RKSVReceiptType receiptType = exactReceiptType;
    	
    	if (exactReceiptType == RKSVReceiptType.RKSV_CollectiveReceipt || exactReceiptType == RKSVReceiptType.RKSV_MonthlyReceipt)
    		receiptType = RKSVReceiptType.RKSV_NullReceipt;
    		
    	RKSVClient client = getInstance(cashRegisterId, configName);
    	
    	if (client == null) {
    		LOGGER.error("The webservice client for RKSV processing has not be configured!");
    		return null;
    	}
    	
       	RksvConfiguration configuration = client.getConfiguration();

       	RksvProto lastProtocolData = getLastProtocol(cashRegisterId);
    	
    	RKSVReturnCode consistencyState = ensureConsistencyWithLastProtocol(cashRegisterId, receiptType, lastProtocolData);
    	if (consistencyState == RKSVReturnCode.PreviousReceiptMissing) {
        		result = new RKSVProcessedData(0, "", "", RKSVReceiptType.RKSV_StartReceipt, true, 0, null);
        		return result;
    	}
    	else if (consistencyState == RKSVReturnCode.StartReceiptAlreadyExists) {
    		return null;
    	}	
    	
    	// Check whether the given receipt ID already has been processed before.
    	RKSVProcessedData existingData = generateResultForExistingData(client, cashRegisterId, receiptNumber, receiptID);
    	if (existingData != null)
    		return existingData;
    	
        RksvTurnovers turnoverCounter = client.getTurnoverCounter();
        if (turnoverCounter == null && receiptType == RKSVReceiptType.RKSV_StartReceipt) {
        	turnoverCounter = new RksvTurnovers();
        	turnoverCounter.setCashRegisterId(cashRegisterId);
        	turnoverCounter.setTurnoverCounter(0);
        }
        
        // If the same receipt number has been used before, and the corresponding receipt data
        // had not been signed successfully due to smartcard problems, then the receipt turnovers 
        // must have been added to the turnover counter in order to sign the signable receipt properly.
        // In order to have the right receipt turnovers for the failed signing process,
        // the receipt turnovers must be removed from the turnover counter and
        // the failed receipt processing entry gets deleted.
        if (lastProtocolData != null && !lastProtocolData.getReceiptID().equals(receiptID) && lastProtocolData.getReceiptNumber().equals(receiptNumber)) {
        	long previousTurnoverCounter = turnoverCounter.getTurnoverCounter() - lastProtocolData.getTurnoverSum();
        	getEntityManager().getTransaction().begin();
        	turnoverCounter.setTurnoverCounter(previousTurnoverCounter);
        	if (updateTurnoverCounter(turnoverCounter, previousTurnoverCounter)) {
        		getEntityManager().remove(lastProtocolData);
        		lastProtocolData = getLastProtocol(cashRegisterId);
        	}
        	else {
                LOGGER.error("RKSV processing failed because the turnover counter for cash register {} could not be updated!", cashRegisterId);
        	}
        	getEntityManager().getTransaction().commit();
        }
    	
        String lastSignedData = (lastProtocolData != null) ? lastProtocolData.getRksvCode() : "";
        
        if (receiptType == RKSVReceiptType.RKSV_StartReceipt)
        	payments = new RKSVSalesPerTaxrate(0,0,0,0,0);
        
        RKSVRawData rawRksvData = new RKSVRawData(payments, cashRegisterId, cashRegisterNumber, receiptNumber, 
        										  receiptGenerationTime, turnoverCounter.getTurnoverCounter(), 
        										  configuration.getEncryptionKey(), lastSignedData);

        // Now start the processing on the webservice server
        RKSVProcessedData processedData = client.processReceipt(receiptType, rawRksvData, configuration.getSmartcardName(), configuration.getSmartcardPIN(), desiredMachineReadableCodeType);

        if (processedData != null) {
        	// Check whether signature unit("smartcard") has failed the last time and now works properly
        	if (exactReceiptType != RKSVReceiptType.RKSV_StartReceipt && exactReceiptType != RKSVReceiptType.RKSV_CollectiveReceipt && collectiveReceiptRequired(lastProtocolData, processedData)) {
        		result = new RKSVProcessedData(0, "", "", RKSVReceiptType.RKSV_CollectiveReceipt, true, 0, null);
        		result.setFirstUnsignedReceipt(getStartOfLastUnsignedReceiptChain(lastProtocolData));
        		return result;
        	}
        	
        	if (exactReceiptType != RKSVReceiptType.RKSV_StartReceipt && exactReceiptType != RKSVReceiptType.RKSV_CollectiveReceipt && exactReceiptType != RKSVReceiptType.RKSV_MonthlyReceipt && monthlyReceiptRequired(lastProtocolData, receiptGenerationTime, processedData)) {
        		result = new RKSVProcessedData(0, "", "", RKSVReceiptType.RKSV_MonthlyReceipt, true, 0, null);
        		return result;
        	}
        	
            // Check whether a receipt that must be signed could be signed properly by the signature unit ("smartcard")
        	// before updating the turnover counter and saving the protocol data.
       		if ((exactReceiptType == RKSVReceiptType.RKSV_StartReceipt || exactReceiptType == RKSVReceiptType.RKSV_CollectiveReceipt || 
       			 exactReceiptType == RKSVReceiptType.RKSV_MonthlyReceipt && yearlyReceiptRequired(lastProtocolData, receiptGenerationTime, processedData)) && 
       				!processedData.isSmartcardAccessible()) {
   				LOGGER.error("RKSV processing of collective or monthly receipt failed. The receipt could not be signed!");
       			return null;
       		}

       		getEntityManager().getTransaction().begin();

            if (updateTurnoverCounter(turnoverCounter, processedData.getNewTurnoverCounter())) {
                result = processedData;
            }
            else {
                LOGGER.error("RKSV processing failed because the turnover counter for cash register {} could not be updated!", cashRegisterId);
            }

            // Finally save protocol data
        	client.saveProtocolData(rawRksvData, exactReceiptType, receiptID, processedData);

        	getEntityManager().getTransaction().commit();
        }
        
        if (result == null) {
            LOGGER.error("Receipt {} of type {} could not be processed according to RKSV. Check whether the server is running.", receiptNumber, receiptType);
        }

        return result;
    }
    
    private static RKSVProcessedData generateResultForExistingData(RKSVClient client, String cashRegisterId, String receiptNumber, String receiptID) {
        RKSVProcessedData result = null;
    	RksvProto oldProtocolData = getSavedProtocol(cashRegisterId, receiptNumber);
    	if (oldProtocolData != null) {
    		RKSVReceiptType receiptType = RKSVReceiptType.valueOf(oldProtocolData.getReceiptType());
    		if (oldProtocolData.getReceiptID().equals(receiptID) || receiptType == RKSVReceiptType.RKSV_CollectiveReceipt ||
    			receiptType == RKSVReceiptType.RKSV_MonthlyReceipt) {
                RKSVReceiptType requiredReceipt = null;
                String requiredReceiptId = null;

    			if (receiptType == RKSVReceiptType.RKSV_CollectiveReceipt || receiptType == RKSVReceiptType.RKSV_MonthlyReceipt) {
            		requiredReceipt = receiptType;
            		requiredReceiptId = oldProtocolData.getReceiptID();
            	}
	    			
		        result = new RKSVProcessedData(// Return current counter instead of saved counter!
		        							   client.getTurnoverCounter().getTurnoverCounter(), oldProtocolData.getRksvCode(), 
		        							   oldProtocolData.getMachineReadableCode(), requiredReceipt, !oldProtocolData.getSignatureUnitFailed(), oldProtocolData.getTurnoverSum(), oldProtocolData.getCardSerialNr());       	
		
		        result.setPosReceiptID(requiredReceiptId);
		        
		        if (receiptType == RKSVReceiptType.RKSV_CollectiveReceipt) {
		        	result.setFirstUnsignedReceipt(getStartOfLastUnsignedReceiptChain(oldProtocolData));
		        }
    		}
		}

    	return result;    		
    }
    
    private static String getStartOfLastUnsignedReceiptChain(RksvProto lastProtocolData) {
    	RksvProto lastSignedProtocol = getLastProtocol(lastProtocolData.getCashRegisterId(), null, true, lastProtocolData.getNumOfRow());
    	if (lastSignedProtocol == null)
    		return "";
    	String lastSignedReceiptNumber = lastSignedProtocol.getReceiptNumber();
    	try {
    		Integer lastSignedReceiptNumberAsInt = Integer.parseInt(lastSignedReceiptNumber);
    		return String.valueOf(lastSignedReceiptNumberAsInt+1);
    	}
    	catch (Exception e) {
    		LOGGER.error("Receipt number {} is not a number!", lastSignedReceiptNumber, e);
    		return "";
    	}
    }
    
    private static boolean collectiveReceiptRequired(RksvProto lastProtocolData, RKSVProcessedData newProcessedData) {
    	if (lastProtocolData.getSignatureUnitFailed() && newProcessedData.isSmartcardAccessible()) {
    		// Last time, the signature unit failed to sign some receipt. A collective receipt must be signed now!
    		return true;
    	}

    	return false;    		
    }
    
    private static boolean monthlyReceiptRequired(RksvProto lastProtocolData, Instant timeOfProcessing, RKSVProcessedData newProcessedData) {
    	
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(lastProtocolData.getReceiptGenerationTime());
    	int monthOfLastReceipt = cal.get(Calendar.MONTH);
    	int yearOfLastReceipt = cal.get(Calendar.YEAR);
    	cal.setTime(Date.from( timeOfProcessing ));
    	int monthOfNewReceipt = cal.get(Calendar.MONTH);
    	int yearOfNewReceipt = cal.get(Calendar.YEAR);
    	
    	boolean result = yearOfLastReceipt < yearOfNewReceipt || (yearOfLastReceipt == yearOfNewReceipt && monthOfLastReceipt < monthOfNewReceipt);

    	if (!result && lastProtocolData.getReceiptType().equals(RKSVReceiptType.RKSV_CollectiveReceipt.name())) {
    		// A collective receipt has been received lately. So check with the month of the last non-collective receipt.
        	RksvProto lastNonCollectiveProtocolData = getLastProtocol(lastProtocolData.getCashRegisterId(), RKSVReceiptType.RKSV_CollectiveReceipt, false, 0);
        	cal.setTime(lastNonCollectiveProtocolData.getReceiptGenerationTime());
        	monthOfLastReceipt = cal.get(Calendar.MONTH);
        	yearOfLastReceipt = cal.get(Calendar.YEAR);
        	result = yearOfLastReceipt < yearOfNewReceipt || (yearOfLastReceipt == yearOfNewReceipt && monthOfLastReceipt < monthOfNewReceipt);   		
    	}
    	
    	return result;
    }    
    
    private static boolean yearlyReceiptRequired(RksvProto lastProtocolData, Instant timeOfProcessing, RKSVProcessedData newProcessedData) {
    	
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(lastProtocolData.getReceiptGenerationTime());
    	int yearOfLastReceipt = cal.get(Calendar.YEAR);
    	cal.setTime(Date.from( timeOfProcessing ));
    	int yearOfNewReceipt = cal.get(Calendar.YEAR);
    	
    	boolean result = yearOfLastReceipt < yearOfNewReceipt;

    	if (!result && lastProtocolData.getReceiptType().equals(RKSVReceiptType.RKSV_CollectiveReceipt.name()))
    	{
    		// A collective receipt has been received lately. So check with the year of the last non-collective receipt.
        	RksvProto lastNonCollectiveProtocolData = getLastProtocol(lastProtocolData.getCashRegisterId(), RKSVReceiptType.RKSV_CollectiveReceipt, false, 0);
        	cal.setTime(lastNonCollectiveProtocolData.getReceiptGenerationTime());
        	yearOfLastReceipt = cal.get(Calendar.YEAR);
        	result = yearOfLastReceipt < yearOfNewReceipt;
    	}
    	
    	return result;
    }
    
    private static boolean updateTurnoverCounter(RksvTurnovers turnoverData, long newTurnoverCounter) {
    	try {
	    	turnoverData.setTurnoverCounter(newTurnoverCounter);
	    	getEntityManager().persist(turnoverData);
	    	return true;
    	}
    	catch (Exception e) {
    		return false;
    	}
    }
    
    /**
     * Saves the data from the RKSV protocol trail in the RKSV database
     * 
     * @param rawData Raw input data for the RKSV webservice which contains the turnovers of the receipt
     * @param processedData Processed output data of the RKSV webservice
     * @return Success state of the saving process: true=RKSV protocol data stored, false=Error occurred during transaction
     */
    private boolean saveProtocolData(RKSVRawData rawData, RKSVReceiptType receiptType, String receiptID, RKSVProcessedData processedData) {
    	RksvProto protocolData = new RksvProto();
    	
    	protocolData.setCashRegisterId(cashRegisterId);
    	protocolData.setCashRegisterNumber(rawData.getCashRegisterNumber());
    	protocolData.setReceiptNumber(rawData.getReceiptNumber());
        protocolData.setReceiptType(receiptType.name());
        protocolData.setReceiptGenerationTime(Date.from(rawData.getReceiptGenerationTime()));
        protocolData.setRksvCode(processedData.getSignedDataForProtocol());
        protocolData.setMachineReadableCode(processedData.getMachineReadableCode());
        protocolData.setTurnoverSum(processedData.getTurnoverSum());
        protocolData.setReceiptID(receiptID);
        protocolData.setSignatureUnitFailed(!processedData.isSmartcardAccessible());
        protocolData.setCardSerialNr(processedData.getSerialNumber());
 
        try {
    		getEntityManager().persist(protocolData);
        }
        catch (Exception e) {
        	return false;
        }
        
        return true;    		
    }
    
    /**
     * Exports the RKSV protocol data for the given cash register that were generated within the given timeframe.
     *
     * @param cashRegisterId The ID of the associated cash register
     * @param startDateTime Start date of the timeframe
     * @param endDateTime End date of the timeframe
     * @param maximumNumberRecords Maximum number of records to be exported
     * @param fileName Name of the JSON file for exporting RKSV protocol data
     * @return
     * @throws RKSVClientException
     */
    public static synchronized byte[] exportData(String cashRegisterId, Instant startDateTime, Instant endDateTime, int maximumNumberRecords, String fileName) throws RKSVClientException {
    	List<String> protocolData = getRksvProtos(cashRegisterId, startDateTime, endDateTime, maximumNumberRecords);
    	
        JSONObject dataForExport = protocolsToJSON(protocolData);
        
        if (fileName != null && !fileName.equals(""))
        	writeJSONFile(dataForExport, fileName);
    	
        try {
        	return dataForExport.toString(3).getBytes();
        }
        catch (JSONException e) {
            LOGGER.error("The RKSV data could not be output.", e);
    	}

    	return null;
    }
    
    /**
     * Exports the RKSV protocol data between the given rows.
     *
     * @param startRowNumer Row of the RKSV protocol data where the export shall start
     * @param endRowNumer Row of the RKSV protocol data where the export shall end
     * @param maximumNumberRecords Maximum number of records to be exported
     * @param fileName Name of the JSON file for exporting RKSV protocol data
     * @return
     * @throws RKSVClientException
     */
    public static synchronized byte[] exportData(long startRowNumer, long endRowNumer, int maximumNumberRecords, String fileName) throws RKSVClientException {
    	List<String> protocolData = getRksvProtos(startRowNumer, endRowNumer, maximumNumberRecords);
    	
        JSONObject dataForExport = protocolsToJSON(protocolData);
        
        if (fileName != null && !fileName.equals(""))
        	writeJSONFile(dataForExport, fileName);
    	
        try {
        	return dataForExport.toString(3).getBytes();
        }
        catch (JSONException e) {
            LOGGER.error("The RKSV data could not be output.", e);
    	}

    	return null;
    }

    public static void writeJSONFile(JSONObject dataForExport, String fileName) {
        try (FileWriter writer = new FileWriter( fileName )) {
        	writer.write( dataForExport.toString(3) );
        }
        catch (IOException e) {
            LOGGER.error("The file {} could not be written to.", fileName, e);
    	} catch (JSONException e) {
    		LOGGER.error("The RKSV data could not be written to the file {}.", fileName, e);
    	}
    }
    
    /**
     * Exports all RKSV protocol data for the given cash register.
     *
     * @param cashRegisterId The ID of the associated cash register
     * @param fileName Name of the JSON file for exporting RKSV protocol data
     * @throws RKSVClientException
     */
    public static void exportAllData(String cashRegisterId, String fileName) throws RKSVClientException {
    	exportData(cashRegisterId, Instant.MIN, Instant.MAX, Integer.MAX_VALUE, fileName);
  	
    	return;
    }
    
    /**
     * Gets the saved RKSV protocol data for the given cash register that were generated within the given timeframe.
     *
     * @param cashRegisterId The ID of the associated cash register
     * @param startDateTime Start date of the timeframe
     * @param endDateTime End date of the timeframe
     * @param maximumNumberRecords Maximum number of records to be exported
     * @return
     */
    private static List<String> getRksvProtos(String cashRegisterId, Instant startDateTime, Instant endDateTime, int maximumNumberRecords) {
    	String timeFilter = "";
    	if (startDateTime.isAfter(Instant.MIN) || endDateTime.isBefore(Instant.MAX))
    		timeFilter = "AND e.receiptGenerationTime >= :startDateTime AND e.receiptGenerationTime < :endDateTime";
    	
        Query protocolQuery = getEntityManager().createQuery("SELECT e.rksvCode FROM RksvProto e WHERE e.cashRegisterId = :cashRegisterId " + timeFilter + " ORDER BY e.numOfRow ASC");
        protocolQuery.setParameter("cashRegisterId", cashRegisterId);
        if (!timeFilter.equals("")) {
        	protocolQuery.setParameter("startDateTime", Date.from( startDateTime ));
        	protocolQuery.setParameter("endDateTime", Date.from( endDateTime ));
        }
        protocolQuery.setFirstResult(0);
    	if (maximumNumberRecords > 0 && maximumNumberRecords < Integer.MAX_VALUE) {
    		protocolQuery.setMaxResults(maximumNumberRecords);
    	}

        return protocolQuery.getResultList();
    }
    
    private static List<String> getRksvProtos(long startRowNumber, long endRowNumber, int maximumNumberRecords) {
    	
        Query protocolQuery = getEntityManager().createQuery("SELECT e.rksvCode FROM RksvProto e WHERE e.numOfRow >= :startRowNumber AND e.numOfRow <= :endRowNumber ORDER BY e.numOfRow ASC");
        protocolQuery.setParameter("startRowNumber", startRowNumber);
        protocolQuery.setParameter("endRowNumber", endRowNumber);
        protocolQuery.setFirstResult(0);
    	if (maximumNumberRecords > 0 && maximumNumberRecords < Integer.MAX_VALUE) {
    		protocolQuery.setMaxResults(maximumNumberRecords);
    	}

        return protocolQuery.getResultList();
    }
    
    private static JSONObject protocolsToJSON(List<String> protocolData) {
        JSONObject exportData = new JSONObject();
        JSONArray receiptGroups = new JSONArray();
        JSONObject receiptGroup = new JSONObject();
        
        JSONArray signatures = new JSONArray(protocolData);
        JSONArray certificationAuthority = new JSONArray();
        
        try {
        	receiptGroup.put("Zertifizierungsstellen", certificationAuthority);
        	receiptGroup.put("Signaturzertifikat", "");
        	receiptGroup.put("Belege-kompakt", signatures);
        	
        	receiptGroups.put(receiptGroup);
        	exportData.put("Belege-Gruppe", receiptGroups);
        }
        catch (JSONException e) {
            LOGGER.error("The RKSV protocols could not be converted to JSON.", e);
        }
        
        return exportData;
    }
    
    /**
     * Changes the PIN of the given signature unit on the RKSV webservice 
     * 
     * @param cashRegisterId The ID of the associated cash register
     * @param configName The name of the configuration to be used by the client
     * @param oldPIN Old PIN of the signature unit
     * @param newPIN New PIN to be set
     * @param smartcardName Name of the given signature unit
     * @return true: PIN successfully changed, false: PIN not changed!
     * @throws RKSVClientException
     */
    public static synchronized boolean changePIN(String cashRegisterId, String configName, String oldPIN, String newPIN, String smartcardName) throws RKSVClientException {
    	RKSVClient client = getInstance(cashRegisterId, configName);
    	
    	if (client == null) {
    		LOGGER.error("The webservice client for RKSV processing not be configured!");
    		return false;
    	}
    	
    	return client.changePIN(oldPIN, newPIN, smartcardName);
    }
    
    private synchronized boolean changePIN(String oldPIN, String newPIN, String smartcardName) throws RKSVClientException {
    boolean result = false;

    Form form = new Form()
            .param("oldPIN", oldPIN)
            .param("newPIN", newPIN)
            .param("cardName", smartcardName);

    try (Response wsResponse = sendWebservicePostRequest(form, "changePIN")) {
        if (wsResponse.getStatus() == Response.Status.OK.getStatusCode()) {
            result = wsResponse.readEntity(boolean.class);
        }
    }

    return result;
    
    }
    
    private synchronized byte[] getCertificate() throws RKSVClientException {
        byte[] result = null;
        
        RksvConfiguration configuration = getConfiguration();
        if (configuration != null) {
            Form form = new Form()
                    .param("smartcardName", configuration.getSmartcardName());
            
            try (Response wsResponse = sendWebservicePostRequest(form, "getCertificate")) {
                if (wsResponse.getStatus() == Response.Status.OK.getStatusCode()) {
                    result = wsResponse.readEntity(byte[].class);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Gets the certificate of the smartcard configured for the given cash register  
     * 
     * @param cashRegisterId The ID of the associated cash register
     * @param configName The name of the configuration to be used by the client
     * @return The certificate of the signature unit
     * @throws RKSVClientException
     */
    public static synchronized byte[] getCertificate(String cashRegisterId, String configName) throws RKSVClientException {
    	RKSVClient client = getInstance(cashRegisterId, configName);
    	
    	if (client != null) {
    		return client.getCertificate();
    	}
    	
    	return null;
    }
    
    /**
     * Gets the expiration date of the certificate of the smartcard from the RKSV webservice  
     * 
     * @return The expiration date of the certificate as long
     * @throws RKSVClientException
     */
    public long getCertificateExpirationDate() throws RKSVClientException {
        Response wsResponse = sendWebserviceGetRequest(null, "getCertificateExpirationDate");
        
        return Long.parseLong(wsResponse.readEntity(String.class));
    }      
 
    private Response sendWebserviceGetRequest(HashMap<String, String> params, String targetName) throws RKSVClientException {
    	WebTarget target = baseWebtarget.path(targetName);
        
        if (params != null) {
            for (String key: params.keySet()) {
                target = target.queryParam(key, params.get(key));
            }
        }
        Invocation.Builder invocationBuilder = target.request("application/json");
        Response wsResponse = invocationBuilder.get();
        
        if (wsResponse.getHeaders().containsKey("OriginalExceptionType"))
        	generateException(wsResponse);

        return wsResponse;
    }
 
    private Response sendWebservicePostRequest(Form form, String targetName) throws RKSVClientException {
    	WebTarget target = baseWebtarget.path(targetName);
    
        Invocation.Builder invocationBuilder = target.request("application/json");
    	Response wsResponse = invocationBuilder.post(Entity.form(form));
    	
    	if (wsResponse.getHeaders().containsKey("OriginalExceptionType"))
    		generateException(wsResponse);
        
    	return wsResponse;
    }
 
    private void generateException(Response webserviceResponse) throws RKSVClientException {
		
    	MultivaluedMap<String, Object> headers = webserviceResponse.getHeaders();
    	String originalExceptionType = (String)(headers.get("OriginalExceptionType").get(0));
    	String message = "";
    	if (headers.containsKey("OriginalExceptionMessage")) {
    		message += System.lineSeparator() + "Original Exception: " + (String)(headers.get("OriginalExceptionMessage").get(0));
    	}
    	if (headers.containsKey("ExceptionDescription")) {
    		message += System.lineSeparator() + "Problem description: " + (String)(headers.get("ExceptionDescription").get(0));
    	}
    	
    	webserviceResponse.close();
    	throw new RKSVClientException(message, originalExceptionType);
    }
	
}
