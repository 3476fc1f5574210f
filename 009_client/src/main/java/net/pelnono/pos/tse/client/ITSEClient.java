package net.pelnono.pos.tse.client;

import java.time.Instant;
import java.util.List;

import net.pelnono.pos.tse.common.dtos.TSETransactionType;
import net.pelnono.pos.tse.common.exceptions.TSEClientException;
import net.pelnono.pos.tse.common.resultclasses.FinishTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.StartTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.UpdateTransactionResult;

/**
 * This interface specifies all functions of this software to communicate with a connected TSE/SMAERS.
 * 
 * To create an instance use the factory method TSEClientService.createTSEClient().
 */
public interface ITSEClient {

	/**
	 * Returns the package version information.
	 *
	 * @return the VersionInformation
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract String getImplementationVersionString() throws TSEClientException;

	/**
	 * Initializes the TSE/SMAERS for first or new use with the given admin pin.
	 *
	 * @param adminPIN ASCII encoded authentication key of the admin role to use and manage the encrypted persistent memory
	 * @param adminPUK ASCII encoded administrator super key
	 * @param timeAdminPIN ASCII encoded authentication key of the admin role to use and manage the encrypted persistent memory
	 * @param timeAdminPUK ASCII encoded time administrator super key
	 * @param clientId client id of the first client to be logged in
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract void prepareForLogging(String adminPIN, String adminPUK, String timeAdminPIN, String timeAdminPUK, String clientId) throws TSEClientException;

	/**
	 * Disables the encryption and signature functionality of the TSE/SMAERS
	 *
	 * @param adminPIN text encoded authentication key of the admin role to use and manage the encrypted persistent memory
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract void disableSecureElement(String adminPIN) throws TSEClientException;

	/**
	 * Starts a transaction
	 *
	 * @param timeAdminPIN admin pin for required time setting
	 * @param clientId the client id
	 * @return the StartTransactionResult
	 * @throws TSEClientException TSE client exception
	 */
	public abstract StartTransactionResult startTransactionEnsureTimeSetting(String timeAdminPIN, String clientId) throws TSEClientException;
	
	/**
	 * Updates the given transaction through logging additional processing data to the given transaction within the TSE/SMAERS
	 *
	 * @param transactionNumber the transaction number
	 * @param processData the process data to be logged
	 * @param processType the process type
	 * @return the UpdateTransactionResult
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract UpdateTransactionResult updateTransactionEnsureTimeSetting(String timeAdminPIN, String clientId, long transactionNumber, byte[] processData, String processType) throws TSEClientException;
	
	/**
	 * Finishes the given transaction
	 *
	 * @param transactionNumber the transaction number
	 * @param processData the process data to be logged
	 * @param processType the process type
	 * @return the FinishTransactionResult
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract FinishTransactionResult finishTransactionEnsureTimeSetting(String timeAdminPIN, String clientId, long transactionNumber, byte[] processData, String processType) throws TSEClientException;

	/**
	 * Finish a TSE transaction with processing data taken from a sales / checkout receipt.
	 *
	 * @param transactionNumber the transaction number
	 * @param sales the sales separated per taxrate
	 * @param payments the payments
	 * @return the FinishTransactionResult
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract FinishTransactionResult finishSalesReceipt(String timeAdminPIN, String clientId, long transactionNumber, TSETransactionType transactionType, TSESalesPerTaxrate sales, TSEPayments payments) throws TSEClientException;

	/**
	 * Exports all stored transactions from the TSE/SMAERS as TAR file to a given file path.
	 *
	 * @param clientId the client id for authentication and plausibility reasons
	 * @param startTransactionNumber the start transaction number for subset selection via interval
	 * @param endTransactionNumber the end transaction number for subset selection via interval
	 * @param tarFilePath the path to the TAR file for opening or creating
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract void exportData(String clientId, long startTransactionNumber, long endTransactionNumber, long fileNumber, Instant startTime, Instant endTime, long maxSize, String tarFilePath) throws TSEClientException;

	/**
	 * Exports all stored transactions from the TSE/SMAERS as TAR file to temporary directory.
	 *
	 * @param clientId the client id for authentication and plausibility reasons
	 * @return the TAR file
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract byte[] exportData(String clientId, long startTransactionNumber, long endTransactionNumber, long fileNumber, Instant startTime, Instant endTime, long maxSize) throws TSEClientException;

	/**
	 * Exports all stored transactions from the TSE/SMAERS as TAR file to temporary directory. This includes all transactions of all clients + admin transactions
	 *
	 * @return the TAR file
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract byte[] exportAllData() throws TSEClientException;

	/**
	 * Exports all stored transactions from the TSE/SMAERS as TAR file to temporary directory and deletes them.
	 *
	 * @param timeAdminPIN admin pin for required time setting
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract void exportAndDeleteStoredData(String timeAdminPIN, String clientId) throws TSEClientException;

	/**
	 * Exports all stored transactions from the TSE/SMAERS as TAR file to temporary directory and deletes them.
	 *
	 * @param clientId the client id for authentication
	 * @return the TAR file
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract byte[] exportAndDeleteStoredData(String clientId) throws TSEClientException;
	
	/**
	 * Retrieves some masterdata of the TSE/SMAERS after finishing a signature operation.
	 *
	 * @return the masterdata
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract TSEMasterdata getTSEMasterdata() throws TSEClientException;
	
	/**
	 * Retrieves the certificates of the TSE.
	 *
	 * @return the certificates (byte[], not decoded to Base64)
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract byte[] getCertificates() throws TSEClientException;

	/**
	 * Gets the public key 
	 *
	 * @return the byte[] (not decoded to Base64) 
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract byte[] getPublicKey(byte[] serialNumber) throws TSEClientException;

	/**
	 * Gets the TSE device SerialNumber
	 *
	 * @return the SerialNumber of the TSE device 
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract byte[] getSerialNumber() throws TSEClientException;

	/**
	 * Gets the signature algorithm of the TSE 
	 *
	 * @return the signature algorithm as a String 
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract String getSignatureAlgorithmString() throws TSEClientException;

	/**
	 * Gets the time format of the TSE 
	 *
	 * @return the time format as a String 
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract String getTimeFormat() throws TSEClientException;

	/**
	 * Gets the expiration date of the TSE certificate
	 *
	 * @return the date as a String (e.g. "2015-04-11T00:00:00.000Z")
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract String getCertificateExpirationDate() throws TSEClientException;

	/**
	 * Gets a list of all open (unfinished) transaction numbers
	 *
	 * @return the list of open (unfinished) transaction numbers
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract List<Long> getOpenTransactions(String clientId) throws TSEClientException;

	/**
	 * Gets the maximum number (hardware limit) of clients that can be logged in in the TSE.
	 *
	 * @return the maximum number
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract long getMaxNumberOfClients() throws TSEClientException;

	/**
	 * Gets the current number of (independent) clients logged in to the TSE.
	 *
	 * @return the number of clients
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract long getCurrentNumberOfClients() throws TSEClientException;

	/**
	 * Gets the maximum number (hardware limit) of transactions stored within the TSE.
	 *
	 * @return the maximum number
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract long getMaxNumberOfTransactions() throws TSEClientException;

	/**
	 * Gets the current number of transactions stored within the TSE.
	 *
	 * @return the number of transactions
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract long getCurrentNumberOfTransactions() throws TSEClientException;

	/**
	 * Recover a blocked admin account with the PUK.
	 *
	 * @param adminPUK the admin puk
	 * @param newAdminPIN the new admin pin
	 * @return the new admin pin
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract String unblockAdmin(String adminPUK, String newAdminPIN) throws TSEClientException;

	/**
	 * Recover a blocked time admin account with the PUK.
	 *
	 * @param adminPUK the admin puk
	 * @param newAdminPIN the new admin pin
	 * @return the new admin pin
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract String unblockTimeAdmin(String adminPUK, String newAdminPIN) throws TSEClientException;
	
	/**
	 * Creates a QR code text from the given data
	 * 
	 * @param contents the TSE QR code contents
	 * @return the qR code text
	 */
	public abstract String getSalesReceiptQRCode(TSEContentsQRCode contents);

	/**
	 * Gets the TSE/SMAERS status (temperature, SD card size, battery status, ...)
	 *
	 * @param clientId the client id
	 * @param adminPIN ASCII encoded authentication key of the admin role to use and manage the encrypted persistent memory
	 * @return the StatusInformation
	 * @throws TSEClientException the TSE client exception
	 */
	@Deprecated
	public abstract String getStatusInformation(String clientId, String adminPIN) throws TSEClientException;

	/**
	 * Gets the TSE/SMAERS status (temperature, SD card size, battery status, ...)
	 *
	 * @param clientId the client id
	 * @param adminPin pin of the admin account
	 * @param timeAdminPin pin of the time admin 
	 * @param language language
	 * @return the StatusInformation
	 * @throws TSEClientException the TSE client exception
	 */
	public abstract String getStatusInformation(String clientId, String adminPin, String timeAdminPin, String language) throws TSEClientException; 
}
