/*
 * Runs one TSE client job from the command line. Leading KEY=VALUE arguments set the PINs, PUKs
 * and client id, and any left unset get defaults. The next three arguments name the client type,
 * host and port, the fourth names the job, and the rest are the job's arguments. A monitoring
 * service is bound on a TSEClientBase before TSEClientService.createTSEClient supplies the client
 * for the job. A TSEClientException is printed as a message, other exceptions print a stack trace
 * and exit with 1, and otherwise the process ends with System.exit(0).
 */
package net.pelnono.pos.examples.tseclient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import net.pelnono.pos.tse.client.ITSEClient;
import net.pelnono.pos.tse.client.TSEClientBase;
import net.pelnono.pos.tse.client.TSEClientService;
import net.pelnono.pos.tse.client.TSEContentsQRCode;
import net.pelnono.pos.tse.client.TSEMasterdata;
import net.pelnono.pos.tse.client.TSEPayments;
import net.pelnono.pos.tse.client.TSESalesPerTaxrate;
import net.pelnono.pos.tse.common.dtos.TSETransactionType;
import net.pelnono.pos.tse.common.exceptions.TSEClientException;
import net.pelnono.pos.tse.common.resultclasses.FinishTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.StartTransactionResult;
import net.pelnono.pos.tse.common.resultclasses.TransactionResult;

/**
 * does the OSBP host's part for the TSE clients: binds a monitoring service that prints, gets a
 * client of the given type for host and port from TSEClientService and runs one job.
 * 
 * arguments: [ADMIN_PIN=.. ADMIN_PUK=.. TIME_PIN=.. TIME_PUK=.. CLIENT_ID=..] CRYPTOVISION|DIEBOLD_NIXDORF host port job [job arguments]
 */
public class TSEClientHostExample {

	private static final String USAGE = "jobs: version | prepare | start | update NUMBER DATA | finish NUMBER DATA | receipt"
			+ " | open | masterdata | capacities | export-file FILE | export FILE | export-delete FILE | export-delete-file FILE | status"
			+ " | unblock-admin NEWPIN | unblock-time-admin NEWPIN | disable";

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		int i = 0;
		// Settings are read only from the front, and the first argument without = ends them:
		// "ADMIN_PIN=1 TYPE h 1 version" sets one setting and leaves i at 1. split with limit 2
		// keeps any later = in the value.
		for (; i < args.length && args[i].contains("="); i++) {
			String[] pair = args[i].split("=", 2);
			settings.setProperty(pair[0], pair[1]);
		}
		// Four positional arguments are needed: type, host, port and job. With fewer, the usage
		// text is printed and nothing is bound or created.
		if (args.length - i < 4) {
			System.out.println(USAGE);
			return;
		}
		String adminPin = settings.getProperty("ADMIN_PIN", "12345678");
		String adminPuk = settings.getProperty("ADMIN_PUK", "1234567890");
		String timePin = settings.getProperty("TIME_PIN", "87654321");
		String timePuk = settings.getProperty("TIME_PUK", "0987654321");
		String clientId = settings.getProperty("CLIENT_ID", "Kasse-1");
		// The job arguments follow the job: for "TYPE h 10001 update 5 abc", i is 0, job is
		// args[3] and a is {"5", "abc"}.
		String job = args[i + 3];
		String[] a = Arrays.copyOfRange(args, i + 4, args.length);

		// The printing monitor is bound before any client is created. Each event's values are
		// turned into text and cut to 300 characters plus "..." when longer.
		new TSEClientBase().bindMonitoringService((application, source, name, status, monitorStatus, values) -> {
			String text = String.valueOf(values);
			System.out.println("[monitor] " + monitorStatus + " " + source + " " + name + " " + status + " "
					+ (text.length() > 300 ? text.substring(0, 300) + "..." : text));
		});
		// A non-numeric port throws NumberFormatException here, before the try, so it is not
		// handled by the catches below.
		ITSEClient client = TSEClientService.createTSEClient(args[i], args[i + 1], Integer.parseInt(args[i + 2]));
		try {
			switch (job) {
			case "version": System.out.println(client.getImplementationVersionString()); break;
			case "prepare": client.prepareForLogging(adminPin, adminPuk, timePin, timePuk, clientId); break;
			case "start":
				StartTransactionResult start = client.startTransactionEnsureTimeSetting(timePin, clientId);
				System.out.println("transaction " + start.transactionNumber + ", " + describe(start));
				break;
			// NUMBER is parsed as a long, and DATA is sent as the argument's bytes in the
			// platform's default charset. A missing argument throws
			// ArrayIndexOutOfBoundsException, which the generic catch turns into exit code 1.
			case "update": System.out.println(describe(client.updateTransactionEnsureTimeSetting(timePin, clientId,
					Long.parseLong(a[0]), a[1].getBytes(), "SonstigerVorgang"))); break;
			case "finish": System.out.println(describe(client.finishTransactionEnsureTimeSetting(timePin, clientId,
					Long.parseLong(a[0]), a[1].getBytes(), "SonstigerVorgang"))); break;
			case "receipt": receipt(client, timePin, clientId); break;
			case "open": System.out.println(client.getOpenTransactions(adminPin)); break;
			case "masterdata":
				TSEMasterdata masterdata = client.getTSEMasterdata();
				System.out.println("serial " + masterdata.getSerialNumber() + "\npublic key " + masterdata.getPublicKeyBase64()
						+ "\ncertificate " + masterdata.getCertificateBase64() + "\nalgorithm " + masterdata.getSignatureAlgorithm()
						+ "\ntime format " + masterdata.getTimeFormat() + "\nexpires " + client.getCertificateExpirationDate());
				break;
			case "capacities": System.out.println("clients " + client.getCurrentNumberOfClients() + "/" + client.getMaxNumberOfClients()
					+ ", open transactions " + client.getCurrentNumberOfTransactions() + "/" + client.getMaxNumberOfTransactions()); break;
			// export-file passes FILE's absolute path to the client, while export gets the bytes
			// back and stores them through write. Both use the window from the epoch to one hour
			// from now, with 0 for the other numeric arguments.
			case "export-file": client.exportData(clientId, 0, 0, 0, Instant.EPOCH, Instant.now().plusSeconds(3600), 0,
					Paths.get(a[0]).toAbsolutePath().toString()); break;
			case "export": write(a[0], client.exportData(clientId, 0, 0, 0, Instant.EPOCH, Instant.now().plusSeconds(3600), 0)); break;
			// The delete variants take only the admin PIN; one returns the bytes to write and the
			// other is given FILE's absolute path.
			case "export-delete": write(a[0], client.exportAndDeleteStoredData(adminPin)); break;
			case "export-delete-file": client.exportAndDeleteStoredData(adminPin, Paths.get(a[0]).toAbsolutePath().toString()); break;
			case "status": System.out.println(client.getStatusInformation(adminPin, adminPuk, timePin, timePuk)); break;
			case "unblock-admin": System.out.println(client.unblockAdmin(adminPuk, a[0])); break;
			case "unblock-time-admin": System.out.println(client.unblockTimeAdmin(timePuk, a[0])); break;
			case "disable": client.disableSecureElement(adminPin); break;
			default: System.out.println(USAGE);
			}
		} catch (TSEClientException e) {
			System.out.println("TSEClientException: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		// the clients leave their reader threads running, as an OSGi host never stops
		System.exit(0);
	}

	/**
	 * Builds one sales receipt from fixed amounts: sales of 11.90 and 5.35 at the first two tax
	 * rates, and payments of 10.00 and 7.25. The QR code contents are then assembled from the
	 * start and finish results and the masterdata.
	 */
	private static void receipt(ITSEClient client, String timePin, String clientId) throws TSEClientException {
		StartTransactionResult start = client.startTransactionEnsureTimeSetting(timePin, clientId);
		TSESalesPerTaxrate sales = new TSESalesPerTaxrate(11.90, 5.35, 0, 0, 0);
		TSEPayments payments = new TSEPayments(10.00, 7.25);
		FinishTransactionResult finish = client.finishSalesReceipt(timePin, clientId, start.transactionNumber,
				TSETransactionType.TSE_TRANSACTION_RECEIPT, sales, payments);
		TSEMasterdata masterdata = client.getTSEMasterdata();
		TSEContentsQRCode contents = new TSEContentsQRCode();
		contents.setClientId(clientId);
		contents.setTransactionNumber(start.transactionNumber);
		contents.setTransactionType(TSETransactionType.TSE_TRANSACTION_RECEIPT);
		contents.setSales(sales);
		contents.setPayments(payments);
		// The signature counter and end time come from the finish result, the start time from the
		// start result.
		contents.setSignatureCounter(finish.signatureCounter);
		contents.setStartTransactionUnixTime(start.logTime);
		contents.setEndTransactionUnixTime(finish.logTime);
		contents.setSignatureAlgorithm(masterdata.getSignatureAlgorithm());
		contents.setTimeFormat(masterdata.getTimeFormat());
		// The finish result's raw signature bytes are Base64-encoded for the QR contents, while
		// the public key already comes Base64-encoded from the masterdata.
		contents.setSignature(Base64.getEncoder().encodeToString(finish.signatureValue));
		contents.setPublicKey(masterdata.getPublicKeyBase64());
		System.out.println("transaction " + start.transactionNumber + ", " + describe(finish));
		System.out.println("QR code: " + client.getSalesReceiptQRCode(contents));
	}

	/**
	 * logTime is read as seconds since the epoch for the printed instant, and the signature bytes
	 * are shown Base64-encoded.
	 */
	private static String describe(TransactionResult result) {
		return "signature counter " + result.signatureCounter + ", log time " + Instant.ofEpochSecond(result.logTime)
				+ ", signature " + Base64.getEncoder().encodeToString(result.signatureValue);
	}

	private static void write(String file, byte[] tar) throws Exception {
		// Files.write creates FILE or replaces its contents with the exported bytes.
		Files.write(Paths.get(file), tar);
		System.out.println(tar.length + " bytes written to " + file);
	}
}
