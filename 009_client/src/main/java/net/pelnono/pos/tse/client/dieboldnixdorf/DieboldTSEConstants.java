/*
 * Shared keys, codes and enums for the device protocol: string keys for message fields, numeric
 * error codes, default credentials, PEM certificate delimiters, and enums whose constant names are
 * sent as text.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf;

public class DieboldTSEConstants {

	public static final String COMMAND_STRING = "Command";
	public static final String EVENT_STRING = "Event";
	
	public static final String SERIAL_NUMBER_STRING = "SerialNumber";
	public static final String PUBLIC_KEY_STRING = "PublicKey";
	public static final String CERTIFICATES_STRING = "Certificates";
	
	public static final int ERROR_CODE_WRONG_PIN = 30;
	public static final int ERROR_NOT_INITIALIZED = -5018;
	public static final int ERROR_CODE_DESCRIPTION_NOT_SET_BY_MANUFACTURER = -5024;
	
	/**
	 * Default credentials as strings; the request classes turn such strings into bytes with
	 * getBytes before sending.
	 */
	public static final String DEFAULT_PIN = "12345";
	public static final String DEFAULT_PUK = "000000";
	
	/**
	 * PEM armour lines that bracket a Base64 certificate body.
	 */
	public static final String CERTIFICATE_BEGIN_STRING = "-----BEGIN CERTIFICATE-----";
	public static final String CERTIFICATE_END_STRING = "-----END CERTIFICATE-----";
	
	/*************** Commands ***********************/
	public enum TSECommand {
		
		/**
		 * DieboldTSERequest writes each constant's toString, which is its exact name, into the
		 * Command field, so renaming a constant changes what is sent.
		 */
		RestoreFactorySettings,
		Initialize,
		Deinitialize,
		PerformSelfTest,
		SetDefaultClientID,
		GetServiceInfo,
		GetDeviceInfo,
		GetDeviceData,
		GetDeviceStatus,
		RegisterClientID,
		DeregisterClientID,
		StartTransaction,
		UpdateTransaction,
		FinishTransaction,
		Export,
		ExportRemove,
		ExportAbort,
		UpdateTime,
		UnblockUser,
		ChangePuk,
		ChangePassword,
		GetLimits,
		SetLimits;	
	};
	
	/*************** Events *************************/
	public enum TSEEvent {
		
		ExportStart,
		ExportProgress,
		ExportEnd,
		PerformSelfTestStart,
		PerformSelfTestEnd,
		ExportRemoveStatus,
		ExportDataStatus,
		CertificateStatus,
		SignatureStatus,
		MemoryStatus,
		SelfTestStatus,
		DeviceStatus
	};

	/*************** Response Status ****************/
	public enum TSEResponseStatus {
		
		/**
		 * Lowercase names, so toString yields "ok" and "error".
		 */
		ok,
		error
	}
	
	/*************** TSE User Roles *****************/
	public enum TSEUserRole {
		/**
		 * Each role carries a two-character ID; DieboldTSEChangePasswordRequest sends the bytes of
		 * getId, so Admin is sent as the bytes of "01", not as "Admin".
		 */
		Admin("01"),
		TimeAdmin("02");
		
		private String id;
		TSEUserRole(String id) {
			this.id = id;
		}
 		
		public String getId() {
			return this.id;
		}
	}
}
