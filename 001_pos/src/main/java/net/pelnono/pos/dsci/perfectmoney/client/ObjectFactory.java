package net.pelnono.pos.dsci.perfectmoney.client;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the net.pelnono.pos.dsci.perfectmoney.client package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: net.pelnono.pos.dsci.perfectmoney.client
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link TransactionType }
     * 
     */
    public TransactionType createTransactionType() {
        return new TransactionType();
    }

    /**
     * Create an instance of {@link GetError }
     * 
     */
    public GetError createGetError() {
        return new GetError();
    }

    /**
     * Create an instance of {@link GetErrorResponse }
     * 
     */
    public GetErrorResponse createGetErrorResponse() {
        return new GetErrorResponse();
    }

    /**
     * Create an instance of {@link Login }
     * 
     */
    public Login createLogin() {
        return new Login();
    }

    /**
     * Create an instance of {@link LoginResponse }
     * 
     */
    public LoginResponse createLoginResponse() {
        return new LoginResponse();
    }

    /**
     * Create an instance of {@link LogOut }
     * 
     */
    public LogOut createLogOut() {
        return new LogOut();
    }

    /**
     * Create an instance of {@link LogOutResponse }
     * 
     */
    public LogOutResponse createLogOutResponse() {
        return new LogOutResponse();
    }

    /**
     * Create an instance of {@link Pay }
     * 
     */
    public Pay createPay() {
        return new Pay();
    }

    /**
     * Create an instance of {@link PayResponse }
     * 
     */
    public PayResponse createPayResponse() {
        return new PayResponse();
    }

    /**
     * Create an instance of {@link SendResult }
     * 
     */
    public SendResult createSendResult() {
        return new SendResult();
    }

    /**
     * Create an instance of {@link SendResultResponse }
     * 
     */
    public SendResultResponse createSendResultResponse() {
        return new SendResultResponse();
    }

    /**
     * Create an instance of {@link ReportMessage }
     * 
     */
    public ReportMessage createReportMessage() {
        return new ReportMessage();
    }

    /**
     * Create an instance of {@link ReportMessageResponse }
     * 
     */
    public ReportMessageResponse createReportMessageResponse() {
        return new ReportMessageResponse();
    }

    /**
     * Create an instance of {@link GetInventory }
     * 
     */
    public GetInventory createGetInventory() {
        return new GetInventory();
    }

    /**
     * Create an instance of {@link GetInventoryResponse }
     * 
     */
    public GetInventoryResponse createGetInventoryResponse() {
        return new GetInventoryResponse();
    }

    /**
     * Create an instance of {@link ShowInventory }
     * 
     */
    public ShowInventory createShowInventory() {
        return new ShowInventory();
    }

    /**
     * Create an instance of {@link ShowInventoryResponse }
     * 
     */
    public ShowInventoryResponse createShowInventoryResponse() {
        return new ShowInventoryResponse();
    }

    /**
     * Create an instance of {@link GetSalesVolume }
     * 
     */
    public GetSalesVolume createGetSalesVolume() {
        return new GetSalesVolume();
    }

    /**
     * Create an instance of {@link GetSalesVolumeResponse }
     * 
     */
    public GetSalesVolumeResponse createGetSalesVolumeResponse() {
        return new GetSalesVolumeResponse();
    }

    /**
     * Create an instance of {@link ShowSalesVolume }
     * 
     */
    public ShowSalesVolume createShowSalesVolume() {
        return new ShowSalesVolume();
    }

    /**
     * Create an instance of {@link ShowSalesVolumeResponse }
     * 
     */
    public ShowSalesVolumeResponse createShowSalesVolumeResponse() {
        return new ShowSalesVolumeResponse();
    }

    /**
     * Create an instance of {@link CancelTransaction }
     * 
     */
    public CancelTransaction createCancelTransaction() {
        return new CancelTransaction();
    }

    /**
     * Create an instance of {@link CancelTransactionResponse }
     * 
     */
    public CancelTransactionResponse createCancelTransactionResponse() {
        return new CancelTransactionResponse();
    }

    /**
     * Create an instance of {@link GetActiveClients }
     * 
     */
    public GetActiveClients createGetActiveClients() {
        return new GetActiveClients();
    }

    /**
     * Create an instance of {@link GetActiveClientsResponse }
     * 
     */
    public GetActiveClientsResponse createGetActiveClientsResponse() {
        return new GetActiveClientsResponse();
    }

    /**
     * Create an instance of {@link ArrayOfInt }
     * 
     */
    public ArrayOfInt createArrayOfInt() {
        return new ArrayOfInt();
    }

    /**
     * Create an instance of {@link GetInformation }
     * 
     */
    public GetInformation createGetInformation() {
        return new GetInformation();
    }

    /**
     * Create an instance of {@link GetInformationResponse }
     * 
     */
    public GetInformationResponse createGetInformationResponse() {
        return new GetInformationResponse();
    }

    /**
     * Create an instance of {@link TransactionType.Details }
     * 
     */
    public TransactionType.Details createTransactionTypeDetails() {
        return new TransactionType.Details();
    }

}
