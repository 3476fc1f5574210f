/*
 * Runs one epay request from the command line, set up the way the OSBP host would set it up.
 * Leading arguments are collected into one Properties object, the first argument that is not a
 * setting names the job, and the arguments after it belong to the job. An anonymous configuration
 * service answers only the EPAY category from those settings. Each job maps to one EpayClient call
 * with a new UUID as transaction id and the configured terminal id. print writes out the response,
 * or the client's error message when the response is null.
 */
package net.pelnono.pos.examples.epay;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.osbp.system.configuration.api.IConfigurationService;
import org.eclipse.osbp.ui.api.statemachine.IStateMachine;

import net.pelnono.pos.epay.EpayClient;
import net.pelnono.pos.epay.EpayResponse;

/**
 * does the OSBP host's part for the epay client: creates the component, binds a
 * configuration service with the EPAY settings and runs one job.
 * 
 * arguments: [--config=epay.properties] [KEY=VALUE ...] job [job arguments]
 */
public class EpayHostExample {

	private static final String USAGE = "jobs: diagnostic | activate PAN AMOUNT | check PAN | status PAN | balance PAN"
			+ " | redeem PAN AMOUNT | cancel TXREF PAN | deactivate PAN | ext-activate EAN PAN | ext-check EAN PAN"
			+ " | ext-deactivate EAN PAN | ext-cancel TXREF EAN PAN | pin EAN AMOUNT | pin-cancel TXREF EAN AMOUNT";

	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		int i = 0;
		// Arguments count as settings while they start with --config= or contain '='; they are
		// applied in order, so in --config=epay.properties EPAY_IP=x the second overrides the
		// file's EPAY_IP.
		for (; i < args.length && (args[i].startsWith("--config=") || args[i].contains("=")); i++) {
			if (args[i].startsWith("--config=")) {
				try (Reader reader = new FileReader(args[i].substring("--config=".length()))) {
					settings.load(reader);
				}
			} else {
				// Limit 2 keeps any later '=' in the value: A=b=c sets A to b=c.
				String[] pair = args[i].split("=", 2);
				settings.setProperty(pair[0], pair[1]);
			}
		}
		// No job after the settings, including no arguments at all, prints the usage.
		if (i == args.length) {
			System.out.println(USAGE);
			return;
		}
		String job = args[i];
		// A job given too few arguments ends in an ArrayIndexOutOfBoundsException when a[0] to
		// a[2] is read.
		String[] a = Arrays.copyOfRange(args, i + 1, args.length);

		EpayClient client = new EpayClient();
		client.bindConfigurationService(new IConfigurationService() {
			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public String getConfigurationString(String category, String key, String defaultValue) {
				// Any other category gets the caller's default, so only EPAY settings come from
				// the command line or the file.
				return "EPAY".equals(category) ? settings.getProperty(key, defaultValue) : defaultValue;
			}
		});
		// Tested only after the service is bound.
		if (!EpayClient.isEpayConfigured()) {
			System.out.println("epay is not configured (EPAY_IP, EPAY_GIFTCARD_IP)");
			return;
		}
		String tx = UUID.randomUUID().toString();
		// Read from the settings directly, not through the service, and T1 when unset.
		String terminal = settings.getProperty("TERMINALID", "T1");
		EpayResponse response;
		switch (job) {
		case "diagnostic": response = client.sendDiagnosticRequest(); break;
		// Amounts are parsed as doubles, so activate PAN 12.50 passes 12.5.
		case "activate": response = client.sendInternalGiftcardActivationRequest(tx, terminal, a[0], Double.parseDouble(a[1])); break;
		case "check": response = client.sendInternalGiftcardCheckRequest(tx, terminal, a[0]); break;
		case "status": response = client.sendInternalGiftcardStatusRequest(tx, terminal, a[0]); break;
		case "balance": response = client.sendInternalGiftcardBalanceRequest(tx, terminal, a[0]); break;
		case "redeem": response = client.sendInternalGiftcardRedeemRequest(tx, terminal, a[0], Double.parseDouble(a[1])); break;
		case "cancel": response = client.sendInternalGiftcardCancellationRequest(tx, terminal, a[0], a[1], 0); break;
		case "deactivate": response = client.sendInternalGiftcardDeactivationRequest(tx, terminal, a[0]); break;
		case "ext-activate": response = client.sendExternalGiftcardActivationRequest(tx, terminal, a[0], a[1]); break;
		case "ext-check": response = client.sendExternalGiftcardCheckRequest(tx, terminal, a[0], a[1]); break;
		case "ext-deactivate": response = client.sendExternalGiftcardDeactivationRequest(tx, terminal, a[0], a[1]); break;
		case "ext-cancel": response = client.sendExternalGiftcardCancellationRequest(tx, terminal, a[0], a[1], a[2]); break;
		case "pin": response = client.sendPINRequest(tx, terminal, a[0], Double.parseDouble(a[1])); break;
		case "pin-cancel": response = client.sendPINCancellationRequest(tx, terminal, a[0], a[1], Double.parseDouble(a[2])); break;
		// An unknown job name also prints the usage.
		default:
			System.out.println(USAGE);
			return;
		}
		print(client, response);
	}

	private static void print(EpayClient client, EpayResponse response) {
		// the host's state machine translates message keys; here a key stands for itself
		IStateMachine sm = (IStateMachine) Proxy.newProxyInstance(EpayHostExample.class.getClassLoader(),
				new Class<?>[] { IStateMachine.class }, (proxy, method, args) -> args[0]);
		if (response == null) {
			// A null response is reported as result code -1 with no description.
			System.out.println(client.getErrorMessage(sm, -1, null));
			return;
		}
		System.out.println("result:      " + response.getResultCode() + " " + response.getResultDescription());
		if (response.getResultCode() != 0) {
			System.out.println("message:     "
					+ client.getErrorMessage(sm, response.getResultCode(), response.getResultDescription()));
		}
		System.out.println("TXID:        " + response.getClientTransactionId());
		System.out.println("HOSTTXID:    " + response.getServerTransactionId());
		System.out.println("AID:         " + response.getAuthorizationId());
		System.out.println("server time: " + response.getServerTime());
		if (response.getPin() != null) {
			System.out.println("PIN:         " + response.getPin());
		}
		// The old balance is divided by 100 and printed with two decimals, so 1250 prints as
		// 12.50.
		System.out.printf("balance before the request: %.2f%n", response.getOldBalance() / 100.0);
		response.getPrintLines().forEach(line -> System.out.println("| " + line));
	}
}
