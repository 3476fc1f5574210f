/*
 * Builds an Export command in one of two forms: a full export with optional removal, or a filtered
 * export by type, client, transaction-number range, time range and file name. Filters that are not
 * given stay null, so their keys are left out when serialized with Gson defaults, which skip
 * nulls.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import com.google.gson.annotations.SerializedName;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSEExportRequest extends DieboldTSERequest {

	public enum ExportType {

		All,
		Data,
		Certificates,
		SerialNumber,
		PublicKey;
	}
	
	@SerializedName("Type")
	private String exportType;
	
	@SerializedName("Filename")
	private String filename;
	
	@SerializedName("ClientID")
	private String clientID;
	
	@SerializedName("TransactionNumber")
	private long[] transactionNumberRange;
	
	@SerializedName("DateTime")
	private String[] timeRange;
	
	@SerializedName("ExportRemove")
	private boolean deleteAfterExport;
	
	@SerializedName("Password")
	private byte[] adminPIN;
			
	public DieboldTSEExportRequest(boolean deleteAfterExport, String adminPIN) {
		super(DieboldTSEConstants.TSECommand.Export);
		
		// The removal form always exports type All, sent as the enum name.
		this.exportType = ExportType.All.toString();
		this.deleteAfterExport = deleteAfterExport;
		
		// The PIN is only stored when removal is requested, so adminPIN stays null otherwise and a
		// null PIN is then allowed.
		if (deleteAfterExport) {
			this.adminPIN = adminPIN.getBytes();
		}
	}

	public DieboldTSEExportRequest(ExportType type, String clientID, long transactionNumber, long transactionNumberStart, long transactionNumberEnd, Instant startDateTime, Instant endDateTime, String filename) {
		super(DieboldTSEConstants.TSECommand.Export);
		
		this.exportType = type.toString();
		
		// Null and empty client IDs both leave the field unset.
		if (clientID != null && !clientID.equals("")) {
			this.clientID = clientID;
		}
		
		// A positive single number wins and becomes the range [n, n]: transactionNumber 42 gives
		// {42, 42}, whatever the start and end values are.
		if (transactionNumber > 0) {
			
			this.transactionNumberRange = new long[2];
			this.transactionNumberRange[0] = transactionNumber;
			this.transactionNumberRange[1] = transactionNumber;
		} else if (transactionNumberStart > 0 || transactionNumberEnd > 0) {
			
			// Otherwise a range is sent if either bound is above zero, and the other bound may be
			// 0: start 5 and end 0 give {5, 0}.
			this.transactionNumberRange = new long[2];
			this.transactionNumberRange[0] = transactionNumberStart;
			this.transactionNumberRange[1] = transactionNumberEnd;
		}
		
		// Instant.MIN and Instant.MAX mark open ends, and a time range is sent if either end is
		// bounded; both instants must be non-null.
		if (startDateTime.isAfter(Instant.MIN) || endDateTime.isBefore(Instant.MAX)) {
			this.timeRange = new String[2];
			// An open start is sent as the epoch and an open end as the current time, both
			// formatted with an offset in the system default zone.
			this.timeRange[0] = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.systemDefault()).format(startDateTime.equals(Instant.MIN) ? Instant.EPOCH : startDateTime);
			this.timeRange[1] = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.systemDefault()).format(endDateTime.equals(Instant.MAX) ? Instant.now() : endDateTime);
		}
		
		if (filename != null && !filename.equals("")) {
			this.filename = filename;
		}			
	}
}
