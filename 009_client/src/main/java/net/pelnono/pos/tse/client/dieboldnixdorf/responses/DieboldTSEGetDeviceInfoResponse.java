/*
 * Response to a device info query. Gson fills the DeviceInfo object, and its nested parameters
 * object carries numeric device limits. All values are kept as received, with version and format
 * fields as unparsed strings, so callers must compare or parse them themselves.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.responses;

import com.google.gson.annotations.SerializedName;

public class DieboldTSEGetDeviceInfoResponse extends DieboldTSEResponse {

	@SerializedName (value = "DeviceInfo")
	private DieboldTSEDeviceInfo deviceInfo;

	/**
	 * Returns null when the message has no DeviceInfo key, so check the result before chaining
	 * getters.
	 */
	public DieboldTSEDeviceInfo getDeviceInfo () {
		return deviceInfo;
	}

	/**
	 * Inner (non-static) class, so each instance belongs to an enclosing response object.
	 */
	public class DieboldTSEDeviceInfo {

		@SerializedName (value = "LoaderFirmwareVersion")
		private String loaderFirmwareVersion;
		@SerializedName (value = "FirmwareVersion")
		private String firmwareVersion;
		@SerializedName (value = "APIVersion")
		private String apiVersion;
		@SerializedName (value = "TimeFormat")
		private String timeFormat;
		@SerializedName (value = "CryptoVersion")
		private String cryptoVersion;
		@SerializedName (value = "Parameters")
		private InfoResponseParameters parameters;

		/**
		 * Limits default to 0 when their keys are absent, and callers cannot tell that apart from
		 * a reported 0.
		 */
		public class InfoResponseParameters {

			@SerializedName (value = "MaxNumberOfOpenTransactions")
			private int maxNumberOfOpenTransactions;
			@SerializedName (value = "MaxNumberOfClients")
			private int maxNumberOfClients;
			@SerializedName (value = "UpdateTimeInterval")
			private int updateTimeInterval;

			public int getMaxNumberOfOpenTransactions () {
				return maxNumberOfOpenTransactions;
			}

			public int getMaxNumberOfClients () {
				return maxNumberOfClients;
			}

			public int getUpdateTimeInterval () {
				return updateTimeInterval;
			}
		}

		public String getLoaderFirmwareVersion () {
			return loaderFirmwareVersion;
		}

		public String getFirmwareVersion () {
			return firmwareVersion;
		}

		public String getApiVersion () {
			return apiVersion;
		}

		public String getTimeFormat () {
			return timeFormat;
		}

		public String getCryptoVersion () {
			return cryptoVersion;
		}

		/**
		 * Null when Parameters is missing from the message.
		 */
		public InfoResponseParameters getParameters () {
			return parameters;
		}
	}
}
