/*
 * Drives one ZVT job from the command line by acting as the state machine that
 * PaymentTerminalCommunicator reports to. Terminal events arrive through schedule, which queues
 * their ids and acknowledges some of them. run and await read that queue to step through the job.
 * run calls setStatemachine before openZVTChannel so that the open event reaches the queue, and it
 * closes the channel only after printing the results. The process exit code is 0 only when the
 * job's last event was an approval.
 */
package net.pelnono.pos.examples.zvt;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.osbp.system.configuration.api.ConfigurationServiceBinder;
import org.eclipse.osbp.system.configuration.api.IConfigurationService;
import org.eclipse.osbp.ui.api.message.MessageEvent;
import org.eclipse.osbp.ui.api.metadata.IDSLMetadataService;
import org.eclipse.osbp.ui.api.pos.IPOSService;
import org.eclipse.osbp.ui.api.statemachine.IStateMachine;

import net.pelnono.pos.PaymentTerminalCommunicator;
import net.pelnono.pos.zvt.ZVTTransactionData;

/**
 * Does the OSBP host's part for the ZVT card terminal: binds the configuration
 * service, plays the POS state machine (owns the socket channel, prints each
 * event and the transaction data, acknowledges the terminal's messages) and
 * runs one job against the terminal.
 * <p>
 * Arguments: host port job [job arguments]; jobs: register [password], pay
 * amount, refund amount, reverse receipt, endofday, readcard, receipt
 * CUSTOMER|SELLER|END_OF_DAY [receipt number], abort amount (aborts the payment
 * while the terminal waits for the card). Settings of category
 * PAYMENT_TERMINAL are read from system properties of the same name.
 * </p>
 */
public class ZvtHostExample implements IStateMachine {

	/**
	 * Events answered with zvtAcknowledge as soon as they arrive; the error and nonresponsive
	 * events end a job but get no acknowledgement.
	 */
	private static final List<String> ACKNOWLEDGED = List.of("onPaymentTerminalSuccess",
			"onPaymentTerminalStatusInfoMessage", "onPaymentTerminalApproved", "onPaymentTerminalFailure",
			"onPaymentTerminalAborted");
	/**
	 * Events after which run stops waiting. onPaymentTerminalSuccess is acknowledged but is not in
	 * this list, so after it run keeps polling.
	 */
	private static final List<String> ENDS = List.of("onPaymentTerminalApproved", "onPaymentTerminalFailure",
			"onPaymentTerminalError", "onPaymentTerminalAborted", "onPaymentTerminalNonresponsive");

	private final PaymentTerminalCommunicator terminal = new PaymentTerminalCommunicator();
	/**
	 * Carries event ids from schedule to run and await. An event that await takes without a match
	 * is consumed and never seen by the later loop in run.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private SocketChannel channel;

	public static void main(String[] args) throws InterruptedException {
		if (args.length < 3) {
			System.out.println("usage: host port job [argument]; jobs: register [password], pay amount, refund amount,"
					+ " reverse receipt, endofday, readcard, receipt CUSTOMER|SELLER|END_OF_DAY [receipt number],"
					+ " abort amount");
			return;
		}
		// The category argument is ignored, so each setting is looked up by its key alone among
		// the system properties, given as -Dkey=value.
		ConfigurationServiceBinder.bindConfigurationService(new IConfigurationService() {
			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public String getConfigurationString(String category, String key, String defaultValue) {
				return System.getProperty(key, defaultValue);
			}
		});
		// Everything after the job name is joined with spaces, so "receipt CUSTOMER 42" gives the
		// argument "CUSTOMER 42"; with no extra arguments it is empty.
		String end = new ZvtHostExample().run(args[0], Integer.parseInt(args[1]), args[2],
				String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
		// end is null when the 60-second wait ran out, and that also exits with 1.
		System.exit("onPaymentTerminalApproved".equals(end) ? 0 : 1);
	}

	private String run(String host, int port, String job, String argument) throws InterruptedException {
		terminal.setStatemachine(this);
		terminal.openZVTChannel(host, port);
		// Waits at most 5 seconds; on a timeout the job is sent anyway.
		await("onPaymentTerminalOpen", 5);
		switch (job) {
		case "register":
			// An empty argument falls back to the password 000000.
			terminal.zvtRegistration(argument.isEmpty() ? "000000" : argument, "10000110");
			break;
		case "pay":
			terminal.zvtAuthorization(Double.parseDouble(argument), "01000000", null);
			break;
		case "refund":
			terminal.zvtAuthorization(-Double.parseDouble(argument), "01000000", null);
			break;
		case "reverse":
			terminal.zvtReversal("000000", argument);
			break;
		case "endofday":
			terminal.zvtEndOfDay();
			break;
		case "readcard":
			terminal.zvtReadCard();
			break;
		case "receipt":
			// "CUSTOMER 42" repeats receipt 42 for the customer; without a number, 0 is passed. A
			// type that is not a ReceiptType name makes valueOf throw IllegalArgumentException.
			terminal.repeatReceipt("000000", IPOSService.ReceiptType.valueOf(argument.split(" ")[0]),
					argument.contains(" ") ? Integer.parseInt(argument.split(" ")[1]) : 0, false);
			break;
		case "abort":
			terminal.zvtAuthorization(Double.parseDouble(argument), "01000000", null);
			// abort is called after the status message arrives or after 60 seconds without one.
			await("onPaymentTerminalStatusInfoMessage", 60);
			terminal.abort();
			break;
		default:
			throw new IllegalArgumentException("unknown job " + job);
		}
		String end;
		// Each poll waits up to 60 seconds, so the loop ends on the first end event or after a
		// minute with no event at all.
		do {
			end = events.poll(60, TimeUnit.SECONDS);
		} while (end != null && !ENDS.contains(end));
		System.out.println("job " + job + " ended with " + end + ": " + terminal.getZvtResponse());
		print((ZVTTransactionData) terminal.getZvtTransactionData());
		terminal.closeZVTChannel();
		return end;
	}

	/**
	 * Returns on the matching event or when a poll times out, and the caller cannot tell which
	 * happened.
	 */
	private void await(String event, int seconds) throws InterruptedException {
		String next;
		do {
			next = events.poll(seconds, TimeUnit.SECONDS);
		} while (next != null && !next.equals(event));
	}

	private static void print(ZVTTransactionData data) {
		// The status code is printed as two hex digits, so 0 shows as 00.
		System.out.printf("status %02X, amount %.2f, receipt %s, trace %s (original %s), terminal %s%n",
				data.getStatusCode(), data.getAmount(), data.getReceipt(), data.getTraceNumber(),
				data.getOriginalTraceNumber(), data.getTerminalId());
		System.out.printf("card %s %s expiry %s, type %s, payment %s, %s%n", data.getCardName(), data.getPan_efid(),
				data.getExpiry(), data.getTransactionType(), data.getPaymentType(), data.getAuthorizationMethod());
		if (data.getTurnovers() != null) {
			System.out.printf("end of day, receipts %d-%d: %s%n", data.getStartReceiptNumber(),
					data.getEndReceiptNumber(), data.getTurnovers());
		}
		if (data.getReceiptLines() != null) {
			data.getReceiptLines().forEach(line -> System.out.println(line.getReceiptType() + " | " + line.getText()));
		}
	}

	@Override
	public void schedule(IStateMachine statemachine, long delay, MessageEvent event) {
		System.out.println("event " + event.getId() + " " + terminal.getZvtResponse());
		events.add(event.getId());
		if (ACKNOWLEDGED.contains(event.getId())) {
			terminal.zvtAcknowledge();
		}
	}

	@Override
	public void openChannel(SocketChannel channel) {
		this.channel = channel;
	}

	@Override
	public void closeChannel() {
		try {
			if (channel != null) {
				channel.close();
			}
		} catch (IOException e) {
			// closed anyway
		}
	}

	@Override
	public SocketChannel getChannel() {
		return channel;
	}

	@Override
	public String getTranslation(String text) {
		return text;
	}

	@Override
	public Locale getLocale() {
		return Locale.getDefault();
	}

	@Override
	public IDSLMetadataService getDslMetadataService() {
		// Looks nothing up: each key is returned as its own text, the same way getTranslation
		// returns its input.
		return (languageTag, key) -> key;
	}
}
