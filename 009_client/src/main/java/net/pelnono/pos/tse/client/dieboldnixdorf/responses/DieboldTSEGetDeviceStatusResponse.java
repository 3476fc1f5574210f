/*
 * Maps the reply to a device status query: top-level status strings plus nested objects for
 * firmware state, memory figures, started transactions and parameters. Gson fills each field from
 * the JSON key in its annotation, so Java names such as firmwareStatus (key MFC) or
 * registeredClients (key ClientIDs) differ from the wire names. Status values stay plain strings
 * here, unlike DieboldTSEResponse.getStatus, which converts its own Status to an enum. Each nested
 * object is null when its key is absent.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Response class for GetDeviceStatus command of Diebold Nixdorf TSE
 *
 */
public class DieboldTSEGetDeviceStatusResponse extends DieboldTSEResponse {

	/**
	 * These status fields hold raw text and are not checked against known values, so compare the
	 * strings exactly.
	 */
	@SerializedName (value = "DeviceStatus")
	private String deviceStatus;
	@SerializedName (value = "SelfTestStatus")
	private String selftestStatus;
	@SerializedName (value = "MemoryStatus")
	private String memoryStatus;
	@SerializedName (value = "SignatureStatus")
	private String signatureStatus;
	@SerializedName (value = "CertificateStatus")
	private String certificateStatus;
	@SerializedName (value = "ExportRemoveStatus")
	private String exportRemoveStatus;
	@SerializedName (value = "ExportDataStatus")
	private String exportDataStatus;
	/**
	 * A missing key leaves false, which reads the same as a production device.
	 */
	@SerializedName (value = "DevelopmentTSE")
	private boolean isDevelopmentTSE;
	@SerializedName (value = "TSEDescription")
	private String tseDescription;
	@SerializedName (value = "MFC")
	private FirmwareStatus firmwareStatus;
	@SerializedName (value = "Memory")
	private MemoryInfo memoryInfo;
	@SerializedName (value = "StartedTransactions")
	private StartedTransactions startedTransactions;
	/**
	 * The getter is getClientIDs, not named after this field. The array is null if the key is
	 * missing.
	 */
	@SerializedName (value = "ClientIDs")
	private String[] registeredClients;
	@SerializedName (value = "Parameters")
	private DeviceStatusParameters parameters;

	public class FirmwareStatus {

		@SerializedName (value = "FiscalMode")
		private boolean fiscalMode;
		/**
		 * State and error are bare integers whose meaning is not decoded here.
		 */
		@SerializedName (value = "Status")
		private int state;
		@SerializedName (value = "Error")
		private int errorState;

		public boolean isFiscalMode () {
			return fiscalMode;
		}

		public int getState () {
			return state;
		}

		public int getErrorState () {
			return errorState;
		}
	}

	public class MemoryInfo {

		/**
		 * Doubles, so fractional figures survive. The percentage is stored as received rather than
		 * computed from capacity and free memory, so the three values are not checked against each
		 * other.
		 */
		@SerializedName (value = "Capacity")
		private double totalMemoryInMB;
		@SerializedName (value = "Free")
		private double freeMemoryInMB;
		@SerializedName (value = "FreePercentage")
		private double freeMemoryInPercent;

		public double getTotalMemoryInMB () {
			return totalMemoryInMB;
		}

		public double getFreeMemoryInMB () {
			return freeMemoryInMB;
		}

		public double getFreeMemoryInPercent () {
			return freeMemoryInPercent;
		}
	}

	/**
	 * Holds one ClientID with its transaction numbers. The Length count is read separately and is
	 * never checked against the array length.
	 */
	public class StartedTransactions {

		@SerializedName (value = "ClientID")
		private String clientID;
		@SerializedName (value = "Transactions")
		private int[] transactions;
		@SerializedName (value = "Length")
		private int numberOfStartedTransactions;

		public String getClientID () {
			return clientID;
		}

		/**
		 * Returns the internal array itself, so changes made by the caller alter this response.
		 */
		public int[] getTransactions () {
			return transactions;
		}

		public int getNumberOfStartedTransactions () {
			return numberOfStartedTransactions;
		}

	}

	public class DeviceStatusParameters {

		@SerializedName (value = "CurrentNumberOfOpenTransactions")
		private int currentNumberOfOpenTransactions;
		/**
		 * Long fields hold counts beyond int range, and a missing key leaves 0.
		 */
		@SerializedName (value = "TimeUntilNextSelfTest")
		private long secondsUntilNextSelftest;
		@SerializedName (value = "RemainingSignatures")
		private long remainingSignatures;
		/**
		 * Date kept as unparsed text.
		 */
		@SerializedName (value = "CertificateDate")
		private String certificateDate;
		@SerializedName (value = "CurrentNumberOfClients")
		private int currentNumberOfClients;
		@SerializedName (value = "SignatureAlgorithm")
		private String signatureAlgorithm;

		public int getCurrentNumberOfOpenTransactions () {
			return currentNumberOfOpenTransactions;
		}

		public long getSecondsUntilNextSelftest () {
			return secondsUntilNextSelftest;
		}

		public long getRemainingSignatures () {
			return remainingSignatures;
		}

		public String getCertificateDate () {
			return certificateDate;
		}

		public int getCurrentNumberOfClients () {
			return currentNumberOfClients;
		}

		public String getSignatureAlgorithm () {
			return signatureAlgorithm;
		}

	}

	public String getDeviceStatus () {
		return deviceStatus;
	}

	public String getSelftestStatus () {
		return selftestStatus;
	}

	public String getMemoryStatus () {
		return memoryStatus;
	}

	public String getSignatureStatus () {
		return signatureStatus;
	}

	public String getCertificateStatus () {
		return certificateStatus;
	}

	public String getExportRemoveStatus () {
		return exportRemoveStatus;
	}

	public String getExportDataStatus () {
		return exportDataStatus;
	}

	public boolean isDevelopmentTSE () {
		return isDevelopmentTSE;
	}

	public String getTseDescription () {
		return tseDescription;
	}

	public FirmwareStatus getFirmwareStatus () {
		return firmwareStatus;
	}

	public MemoryInfo getMemoryInfo () {
		return memoryInfo;
	}

	public StartedTransactions getStartedTransactions () {
		return startedTransactions;
	}

	/**
	 * Returns the stored array reference, or null if ClientIDs was absent.
	 */
	public String[] getClientIDs () {
		return registeredClients;
	}

	public DeviceStatusParameters getParameters () {
		return parameters;
	}
}
