package net.pelnono.pos;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.pelnono.pos.common.BCD;
import net.pelnono.pos.zvt.ZVTTransactionData;

import org.eclipse.osbp.system.configuration.api.ConfigurationServiceBinder;
import org.eclipse.osbp.ui.api.message.MessageEvent;
import org.eclipse.osbp.ui.api.pos.IPOSService;
import org.eclipse.osbp.ui.api.pos.IZVTTransactionData;
import org.eclipse.osbp.ui.api.statemachine.IStateMachine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the communication between the ZVT payment terminal and the POS
 * terminal.
 * <p>
 * If it is necessary to refresh the socket channel, then it is reopened and
 * registered in the state machine.
 * </p>
 */
public class PaymentTerminalCommunicator {
	private static final String TESTMODE_CHANGE_PAYMENT_TYPE = "ChangePaymentType";
	private static final String TESTMODE_CUT_AMOUNT = "CutAmount";
	private IStateMachine statemachine;
	private String host;
	private int port;
	private static int commandId = 1;
	private String synchronizingObject = new String("SynchronizingObject");

	protected static final Logger LOGGER = LoggerFactory.getLogger(PaymentTerminalCommunicator.class);
	
	private ListeningThread listeningThread;
	private Selector selector;
	SocketChannel socketChannel;
	private IZVTTransactionData transactionData = new ZVTTransactionData();
	private String responseText = "";
	private ByteBuffer buffer = ByteBuffer.allocate(8192);
	private Queue<Command> commands = new ConcurrentLinkedQueue<>();
	private int zvtDelay = 0;
	private PaymentTerminalReadiness paymentTerminalReady = PaymentTerminalReadiness.UNSETTLED;
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	private Timer timer = new Timer();
	private String password = "";

	/**
	 * Set the state machine, which calls this public methods of the
	 * PaymentTerminalCommunicator.
	 * 
	 * @param statemachine
	 */
	public void setStatemachine(IStateMachine statemachine) {
		this.statemachine = statemachine;
	}

	/**
	 * Get timeout for {@link StatusResolver}.<br>
	 * Depending on configuration setting "PAYMENT_TERMINAL_TIMEOUT_IN_SECONDS"
	 * in category "PAYMENT_TERMINAL".
	 * 
	 * @return the timeout period in milliseconds
	 */
	private static int getTimeoutForStatusRequest() {
		// Timeout in seconds
		int timeoutInSeconds = ConfigurationServiceBinder.getConfigurationInteger("PAYMENT_TERMINAL",
				"PAYMENT_TERMINAL_TIMEOUT_IN_SECONDS", 15);
		// Timeout mininum: 10 seconds
		if (timeoutInSeconds < 10) {
			timeoutInSeconds = 10;
		}
		// Timeout maximum: 120 seconds
		if (timeoutInSeconds > 120) {
			timeoutInSeconds = 120;
		}
		// Timeout period in milliseconds
		return timeoutInSeconds * 1000;
	}

	/**
	 * Get timeout for ZVT command READ-CARD 06C0.<br>
	 * Depending on configuration setting
	 * "PAYMENT_TERMINAL_READ_CARD_TIMEOUT_IN_SECONDS" in category
	 * "PAYMENT_TERMINAL".
	 * 
	 * @return the timeout period in seconds [10, 120]
	 */
	private static byte getTimeoutForReadCard() {
		// Timeout in seconds
		int timeoutInSeconds = ConfigurationServiceBinder.getConfigurationInteger("PAYMENT_TERMINAL",
				"PAYMENT_TERMINAL_READ_CARD_TIMEOUT_IN_SECONDS", 30);
		// Timeout mininum: 10 seconds
		if (timeoutInSeconds < 10) {
			timeoutInSeconds = 10;
		}
		// Timeout maximum: 120 seconds
		if (timeoutInSeconds > 120) {
			timeoutInSeconds = 120;
		}
		return (byte) timeoutInSeconds;
	}

	/**
	 * The key codes reported by the payment terminal.
	 */
	private static HashMap<Byte, String> keyCodes = generateKeyCodes();

	private static HashMap<Byte, String> generateKeyCodes() {
		HashMap<Byte, String> result = new HashMap<>();
		result.put((byte) 0x0D, "Acceptance-Key <OK>");
		result.put((byte) 0x18, "Correction-key <C>");
		result.put((byte) 0x1B, "Abort-key <STOP>");
		result.put((byte) 0x46, "Function-/Info-key <F>, <Info> or <?>");
		result.put((byte) 0x55, "Function-key <Up> <+>");
		result.put((byte) 0x44, "Function-key <Down> <->");
		result.put((byte) 0x6C, "Timeout");
		result.put((byte) 0x31, "Function-key <F1>");
		result.put((byte) 0x32, "Function-key <F2>");
		result.put((byte) 0x33, "Function-key <F3>");
		result.put((byte) 0x34, "Function-key <F4>");
		result.put((byte) 0xdc, "Card present");
		return result;
	}

	/**
	 * Check if testmode is defined
	 * 
	 * @return a test mode or the empty string if no test mode
	 */
	private static String checkTestMode() {
		try {
			String testMode = System.getProperty("ECTerminalTestmode");
			if (testMode == null || testMode.isEmpty()) {
				testMode = ConfigurationServiceBinder.getConfigurationString("PAYMENT_TERMINAL",
						"PAYMENT_TERMINAL_TESTMODE", null);
			}
			if (!"".equals(testMode) && !TESTMODE_CUT_AMOUNT.equals(testMode)
					&& !TESTMODE_CHANGE_PAYMENT_TYPE.equals(testMode)) {
				testMode = "";
			}
			return testMode;
		} catch (SecurityException e) {
			return "";
		}
	}

	/**
	 * This public method can be called by the state machine to open the ZVT
	 * channel.
	 * 
	 * @param host
	 *            the IP-address of the payment terminal
	 * @param port
	 *            the port of the payment terminal
	 * @return <code>true</code> when the channel is opened successfully,
	 *         otherwise <code>false</code>
	 */
	public boolean openZVTChannel(String host, int port) {
		LOGGER.debug("{}: openZVTChannel({},{})", this.host, host, port);
		this.host = host;
		this.port = port;
		return clearCommandQueueAndRestartChannel();
	}

	/**
	 * This internal method does the real job of opening the ZVT channel and
	 * starting the listener thread.
	 * <p>
	 * The calling method <code>clearCommandQueueAndRestartChannel()</code> waits
	 * for the command queue to be empty before initiating the restart with
	 * calling <code>internalOpenZVTChannel()</code>.
	 * </p>
	 * 
	 * @return <code>true</code> when the channel is opened successfully,
	 *         otherwise <code>false</code>
	 */
	private boolean internalOpenZVTChannel() {
		synchronized (synchronizingObject) {
			try {
				if (socketChannel != null) {
					statemachine.closeChannel();
					socketChannel.close();
				}
				// Create a selector
				if (selector != null) {
					selector.close();
				}
				selector = Selector.open();

				// Create a new non-blocking socket channel
				socketChannel = SocketChannel.open();
				socketChannel.configureBlocking(false);

				// Register the new SocketChannel with the statemachine
				statemachine.openChannel(socketChannel);

				// Register for connect events and send a connection request to
				// the server.
				selector.wakeup();
				socketChannel.register(selector, SelectionKey.OP_CONNECT);
				socketChannel.connect(new InetSocketAddress(host, port));
				LOGGER.debug("{}: channel opened ", host);

				// Start the listener
				start();
				return true;
			} catch (IOException e) {
				// Error: The channel could not be opened!!
				LOGGER.error("{}: openZVTChannel failed with exception \n", host, e);
				closeListeningThread();
				return false;
			}
		}
	}

	/*
	 * Initiate listening thread to close
	 */
	private void closeListeningThread() {
		if (listeningThread != null) {
			LOGGER.debug("{}: channel will close ", host);
			listeningThread.close();
			listeningThread = null;
		}
	}

	/*
	 * Is the listening thread running?
	 */
	private boolean isListeningThreadRunning() {
		if (listeningThread != null) {
			return listeningThread.isRunning();
		} else {
			return false;
		}
	}

	/**
	 * Listening to the channel events
	 * <p>
	 * The channel will be connected, channel events will be processed
	 * </p>
	 */
	protected void listen() throws IOException {
		// Get a key representing one of bits of I/O activity
		selector.select();

		// Get the keys that are ready for I/O
		Iterator<SelectionKey> iter = selector.selectedKeys().iterator();

		while (iter.hasNext()) {
			SelectionKey key = iter.next();
			iter.remove();

			if (!key.isValid()) {
				continue;
			}

			// Get the channel associated with the key
			SocketChannel channel = (SocketChannel) key.channel();

			if (key.isConnectable() && (channel == statemachine.getChannel())) {
				// Get channel ready to connect or to be connect
				try {
					if (channel.finishConnect()) {
						LOGGER.debug("{}: Channel connected ", host);
						selector.wakeup();
						channel.register(selector, SelectionKey.OP_WRITE);
						// Initiate scheduled sending of
						// ResponseType.OPEN("onPaymentTerminalOpen")
						statemachine.schedule(statemachine, zvtDelay,
								new MessageEvent(MessageEvent.EventType.TRIGGER, ResponseType.OPEN.getEventIdentificator()));
					}
				} catch (IOException e) {
					LOGGER.error("{}: IOException while completing connection", host, e);
					if (listeningThread.isAboutToClose() == false) {
						closeListeningThread();
					}
				}
			} else if (key.isReadable() && (channel == statemachine.getChannel())) {
				// Get channel ready to send data or to read data
				selector.wakeup();
				channel.register(selector, SelectionKey.OP_WRITE);
				buffer.clear();
				int bytes = channel.read(buffer);
				if (bytes != -1) {
					buffer.flip();
					response(); // read buffer and decode data
				}
			} else if (key.isWritable() && (channel == statemachine.getChannel())) {
				// Write the data automatically when it is ready
				selector.wakeup();
				channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				if (checkNextCommand()) {
					nextCommand(channel); // send the next command
				}
			}
		}
	}

	/*
	 * Start {@link ListeningThread} and wait for approximately one second,
	 * letting it use the synchronizing object the caller holds meanwhile
	 */
	private void start() {
		listeningThread = new ListeningThread();
		listeningThread.start();
		// Check up to 20 times every 50 milliseconds if listeningThread
		// is running
		int trial = 0;
		while (trial++ < 20) {
			try {
				synchronizingObject.wait(50);
			} catch (InterruptedException e) {
				// ignore
			}
			if (isListeningThreadRunning() == false) {
				LOGGER.debug("{}: waiting for listener thread to run ... ", host);
			}
		}
	}

	/**
	 * This is the public method to close the ZVT channel.
	 * <p>
	 * The command queue will be cleared as well.
	 * </p>
	 */
	public void closeZVTChannel() {
		LOGGER.debug("{}: closeZVTChannel()", host);
		clearCommandQueue();
		closeListeningThread();
	}

	/**
	 * Check if command queue contains a command ready to send to payment
	 * terminal.
	 * <p>
	 * AUTHORIZATION, END_OF_DAY or STATUS_ENQUIRY_ACKNOWLEDGE commands are
	 * allowed only if the payment terminal is ready to receive a command.<br>
	 * If a command is currently present in the command queue, but not allowed
	 * to be sent because the terminal is not ready, then we let it there until
	 * the terminal is ready or until the status resolver finds out, that the
	 * terminal will not be ready. Then a message is send indicating that the
	 * terminal is nonresponsive.
	 * </p>
	 * 
	 * @return <code>true</code> if a command can be sent, else
	 *         <code>false</code>
	 */
	private boolean checkNextCommand() {
		boolean result = false;
		Object next = commands.peek();
		if (next != null) {
			result = true; // Default: The next command can be sent
			Command cmd = (Command) next;

			if (cmd.type.equals(CommandType.AUTHORIZATION) || cmd.type.equals(CommandType.END_OF_DAY)
					|| cmd.type.equals(CommandType.STATUS_ENQUIRY_ACKNOWLEDGE)) {
				// Conditions for those command types
				// 1) Do not send if payment terminal status is not known yet
				if (paymentTerminalReady.equals(PaymentTerminalReadiness.UNSETTLED)) {
					// Keep it in the command queue and do not sent a command,
					// because the payment terminal readiness is still unknown.
					result = false;
					// Later either the state changes to
					// PaymentTerminalReadiness.TRUE or
					// to PaymentTerminalReadiness.NONRESPONSIVE
				} else if (paymentTerminalReady.equals(PaymentTerminalReadiness.NONRESPONSIVE)) {
					// Cancel this command and do not send a command, because
					// the payment terminal is nonresponsive
					LOGGER.debug("{}: Command \"{}\"-{} is cancelled.", host, cmd.type.name, cmd.commandId);
					result = false;
					commands.poll(); // Remove command
					// For those commands we send an event indicating that
					// the payment terminal is nonresponsive
					if (cmd.type.equals(CommandType.AUTHORIZATION) || cmd.type.equals(CommandType.END_OF_DAY)) {
						sendEventForResponse(ResponseType.NONRESPONSIVE);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Processing command from queue
	 * 
	 * @param channel
	 *            the SocketChannel with connection to payment terminal
	 * @return <code>true</code> if command was send, otherwise
	 *         <code>false</code>
	 */
	private boolean nextCommand(SocketChannel channel) {
		boolean result = false;
		Object next = commands.poll();
		if (next != null) {
			result = true;
			Command cmd = (Command) next;
			try {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("{}: Dequeue command \"{}\"-{}: {}", host, cmd.getType().getName(), cmd.commandId,
							bufferToHex(cmd.getCommandBytes()));
				}
				cmd.getCommandBytes().rewind();
				channel.write(cmd.getCommandBytes());
			} catch (IOException e) {
				LOGGER.error("{}: nextCommand exception", host, e);
				sendEventForResponse(ResponseType.NONRESPONSIVE);
			}
		}
		return result;
	}

	/**
	 * Send registration command 06 00
	 * 
	 * @param pPassword
	 *            the registration password
	 * @param configuration
	 *            the configuration byte in binary form
	 */
	public void zvtRegistration(String pPassword, String configuration) {
		LOGGER.debug("{}: zvtRegistration({}, {})", host, "***", configuration);
		this.password = pPassword;
		offerCommand(new Command(CommandType.REGISTRATION, registrationCommand(pPassword, configuration)));
	}

	/**
	 * Execute an authorization, or a refund if the amount is negative.
	 * 
	 * @param amount
	 *            the amount of the booking; a negative amount initiates a
	 *            refund
	 * @param allowedPaymentTypes
	 *            the allowed payment types within the transaction (byte in
	 *            binary form)
	 * @param previousReceiptNumber
	 *            the receipt number of a previous booking
	 */
	public void zvtAuthorization(Double amount, String allowedPaymentTypes, String previousReceiptNumber) {
		LOGGER.debug("{}: zvtAuthorization({}, {}, {})", host, amount, allowedPaymentTypes, previousReceiptNumber);

		clearCommandQueueAndRestartChannel();

		paymentTerminalReady = PaymentTerminalReadiness.UNSETTLED;
		startPaymentTerminalReadinessResolver(); // Starts timer...
		if (offerCommand(new Command(CommandType.STATUS_ENQUIRY, statusEnquiryCommand(password)))
				&& offerCommand(new Command(CommandType.STATUS_ENQUIRY_ACKNOWLEDGE, acknowledgeCommand()))) {
			offerCommand(
					new Command(CommandType.AUTHORIZATION, authorizationOrRefundCommand(amount, allowedPaymentTypes, previousReceiptNumber)));
		}
	}

	/**
	 * Start a timer which calls {@link StatusResolver#run()} after configured
	 * PAYMENT_TERMINAL_TIMEOUT_IN_SECONDS
	 */
	private void startPaymentTerminalReadinessResolver() {
		timer = new Timer();
		TimerTask task = new StatusResolver();
		timer.schedule(task, getTimeoutForStatusRequest());
	}

	/**
	 * Execute a reversal of the last transaction with the given receipt number.
	 * 
	 * @param receipt
	 *            the receipt number to be reversed
	 * @param pPassword
	 *            the registration password if needed
	 */
	public void zvtReversal(String pPassword, String receipt) {
		LOGGER.debug("{}: zvtReversal({}, {})", host, "***", receipt);
		clearCommandQueueAndRestartChannel();
		offerCommand(new Command(CommandType.REVERSAL, reversalCommand(pPassword, receipt)));
	}

	/**
	 * Confirm the positive result for a transaction (EOT).
	 */
	public void zvtAcknowledge() {
		LOGGER.debug("{}: zvtAcknowledge()", host);
		offerCommand(new Command(CommandType.ACKNOWLEDGEMENT, acknowledgeCommand()));
	}

	/**
	 * Execute an end of day.
	 */
	public void zvtEndOfDay() {
		LOGGER.debug("{}: zvtEndOfDay()", host);

		clearCommandQueueAndRestartChannel();
		transactionData.clear();

		paymentTerminalReady = PaymentTerminalReadiness.UNSETTLED;
		startPaymentTerminalReadinessResolver(); // Starts timer...
		if (offerCommand(new Command(CommandType.STATUS_ENQUIRY, statusEnquiryCommand(password)))
				&& offerCommand(new Command(CommandType.STATUS_ENQUIRY_ACKNOWLEDGE, acknowledgeCommand()))) {
			offerCommand(new Command(CommandType.END_OF_DAY, endOfDayCommand(password)));
		}
	}

	/**
	 * Read credit card data
	 */
	public void zvtReadCard() {
		LOGGER.debug("{}: zvtReadCard()", host);
		clearCommandQueueAndRestartChannel();
		offerCommand(new Command(CommandType.READ_CARD, readCardCommand()));
	}

	/**
	 * Send printer command to print receipt again.
	 * <p>
	 * Returning information only is not supported for a receipt identified by
	 * its number.
	 * </p>
	 * 
	 * @param pPassword
	 *            the password for registration
	 * @param receiptType
	 *            the type of required receipt
	 * @param receiptNumber
	 *            the trace number of the old print, 0 for the last receipt
	 * @param getInfoOnly
	 *            Request a printable receipt as return string.
	 */
	public void repeatReceipt(String pPassword, IPOSService.ReceiptType receiptType, int receiptNumber, boolean getInfoOnly) {
		LOGGER.debug("{}: repeatReceipt({},{},{},{})", host, "***", receiptType, receiptNumber, getInfoOnly);
		clearCommandQueueAndRestartChannel();
		if (receiptNumber > 0 && getInfoOnly == true) {
			LOGGER.error("{}: Function not supported! REPEAT-RECEIPT can only re-send status info for the last receipt, not for receipt {}!",
					host, receiptNumber);
		} else if (receiptNumber == 0) {
			offerCommand(new Command(CommandType.REPEAT_RECEIPT, repeatReceiptCommand(pPassword, receiptType, getInfoOnly)));
		} else {
			offerCommand(new Command(CommandType.REPEAT_RECEIPT, repeatReceiptCommand(pPassword, receiptNumber)));
		}
	}

	/**
	 * Send command to abort the current running ZVT action (06 B0 00).
	 */
	public void abort() {
		LOGGER.debug("{}: abort()", host);
		offerCommand(new Command(CommandType.ABORT, abortCommand()));
	}

	/**
	 * Add a command at the back of the command queue
	 * 
	 * @param command
	 *            the command
	 * @return <code>true</code> if command was accepted, otherwise
	 *         <code>false</code>
	 */
	private boolean offerCommand(Command command) {
		boolean result = false;
		if (isListeningThreadRunning() == false) {
			// Try to reactivate it, because without a running listener thread
			// this command will not be sent.
			LOGGER.debug("{}: Try to reactivate listener thread ...", host);
			internalOpenZVTChannel();
			try {
				// Wait for two seconds
				Thread.sleep(2000);
			} catch (Exception e) {
				// ignore
			}
		}
		if (isListeningThreadRunning() == true) {
			LOGGER.debug("{}: Enqueue command \"{}\"-{}", host, command.type.getName(), command.commandId);
			commands.offer(command);
			result = true;
		} else {
			// clear the command queue
			clearCommandQueue();
			// send a corresponding event
			sendEventForResponse(ResponseType.NONRESPONSIVE);
		}
		return result;
	}

	/**
	 * Analyze response
	 */
	private void response() {
		LOGGER.debug("{}: response", host);
		ResponseType resType = ResponseType.SUCCESS;
		this.responseText = "";
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("{}: raw response: {}", host, bufferToHex(buffer));
		}
		// rewind needed
		buffer.rewind();
		while (buffer.hasRemaining()) {
			byte clazz = buffer.get();
			byte instruction = buffer.get();

			int length = parseLength(buffer);

			LOGGER.debug("{}: response clazz {}, instruction {}, length {}", host, clazz, instruction, length);

			switch (clazz) {
			case ((byte) 0x80):
				switch (instruction) {
				case ((byte) 0x00):
					resType = ResponseType.MESSAGE;
					if (length == (byte) 1) {
						byte keyCode = buffer.get();
						responseText += keyCodes.get(keyCode);
					}
					break;
				default:
					break;
				}
				break;
			case ((byte) 0x84):
				resType = ResponseType.FAILURE;
				switch (instruction) {
				case ((byte) 0x1E):
					decodeResponseData(length & 0xFF);
					break;
				case ((byte) 0x37):
					responseText = statemachine.getTranslation("invalid PIN");
					break;
				case ((byte) 0x6C):
					responseText = statemachine.getTranslation("aborted or timeout");
					break;
				default:
					if (length == 0) {
						responseText = message(MessageType.ERROR, instruction);
					} else {
						responseText = String.format("undefined function: %s", bufferToHex(buffer));
					}
					resType = ResponseType.ERROR;
				}
				break;
			case ((byte) 0x04):
				switch (instruction) {
				case ((byte) 0x0F):
					resType = decodeResponseData(length);
					break;
				case ((byte) 0xFF):
					// Status information: 04 FF nn ss (cc)
					// nn: Number of following status bytes
					// ss: Status information
					// cc: Device specific error class
					byte statusData = buffer.get();
					if (length > 1) {
						@SuppressWarnings("unused")
						byte classCode = buffer.get();
					}
					responseText = message(MessageType.INTERMEDIATE, statusData);
					if (length > 1) {
						decodeResponseData((length - 2) & 0xFF);
					}
					switch (statusData) {
					case (byte) 0x0D:
						resType = ResponseType.ABORTED;
						break;
					default:
						resType = ResponseType.STATUS_INFO_MESSAGE;
					}
					break;
				default:
					responseText = String.format("undefined function: %s", bufferToHex(buffer));
					resType = ResponseType.FAILURE;
					break;
				}
				break;
			case ((byte) 0x06):
				switch (instruction) {
				case ((byte) 0x1E):
					if (length == 4) {
						@SuppressWarnings("unused")
						byte ccCodePage = buffer.get();
						byte errorCode = buffer.get();
						responseText = message(MessageType.ERROR, errorCode);
						resType = ResponseType.FAILURE;
					} else if (length == 1) {
						byte errorCode = buffer.get();
						responseText = message(MessageType.ERROR, errorCode);
						resType = ResponseType.FAILURE;
					} else {
						decodeResponseData(length & 0xFF);
						if (transactionData.getStatusCode() == (byte) 0xf9) {
							resType = ResponseType.SUCCESS;
						} else {
							resType = ResponseType.FAILURE;
						}

					}
					break;
				case ((byte) 0x0F):
					resType = decodeResponseData(length & 0xFF);
					if (resType == ResponseType.SUCCESS) {
						resType = ResponseType.APPROVED;
					}
					break;
				case ((byte) 0xD3):
					resType = ResponseType.STATUS_INFO_MESSAGE;
					processTextblock(length);
					break;
				default:
					if (LOGGER.isErrorEnabled()) {
						LOGGER.error("{}: unexpected instruction found in buffer {}", host, bufferToHex(buffer.duplicate()));
					}
					buffer.position(Math.min(buffer.position() + length, buffer.limit()));
					break;
				}
				break;
			default:
				if (LOGGER.isErrorEnabled()) {
					LOGGER.error("{}: unexpected response decoding error in buffer {}", host, bufferToHex(buffer));
				}
				resType = ResponseType.FAILURE;
				break;
			}
		}
		buffer.clear();
		LOGGER.debug("{}: response text {}", host, responseText);
		sendEventForResponse(resType);
	}

	/**
	 * Parse length (LLL <LL> <LL>)
	 * 
	 * @param buffer
	 *            the buffer to get the length from
	 * @return the length integer
	 */
	private int parseLength(ByteBuffer buffer) {
		byte firstLengthByte = buffer.get();
		if (firstLengthByte != (byte) 0xff) {
			// length = Length (LL) byte
			return Byte.toUnsignedInt(firstLengthByte);
		} else {
			// length = Length (LL) bytes, low byte first
			int secondLengthByte = Byte.toUnsignedInt(buffer.get());
			int thirdLengthByte = Byte.toUnsignedInt(buffer.get());
			return (secondLengthByte + thirdLengthByte * 0x100);
		}
	}

	private void sendEventForResponse(ResponseType responseType) {
		LOGGER.debug("{}: send {} to statemachine", host, responseType);
		statemachine.schedule(statemachine, zvtDelay,
				new MessageEvent(MessageEvent.EventType.TRIGGER, responseType.getEventIdentificator()));
	}

	/**
	 * @param length
	 *            the length of the data
	 */
	private ResponseType decodeResponseData(int length) {
		ResponseType resType = ResponseType.SUCCESS;
		StringBuilder text = new StringBuilder();
		byte tag1;
		int position = buffer.position();
		while (buffer.position() - position < length && buffer.hasRemaining()) {
			byte tag0 = buffer.get();
			switch (tag0) {
			case (byte) 0x00:
				LOGGER.debug("{}: Payment Terminal status: ready (0x00)", host);
				// This is the right moment to cancel the timer for status
				// resolution, which means that the payment terminal is in a
				// known state.
				timer.cancel();
				paymentTerminalReady = PaymentTerminalReadiness.TRUE;
				text.append("Payment terminal ready");
				resType = ResponseType.MESSAGE;
				break;
			case (byte) 0x19:
				// Status byte differs: 0 means "Ready", other means something
				// different
				tag1 = buffer.get();
				if ((tag1 & 0x01) == 0x01) {
					text.append("PT initialisation necessary");
				}
				if ((tag1 & 0x02) == 0x02) {
					text.append("Diagnosis necessary");
				}
				if ((tag1 & 0x04) == 0x04) {
					text.append("OPT action necessary");
				}
				if ((tag1 & 0x08) == 0x08) {
					text.append("PT functions in filling station mode");
				}
				if ((tag1 & 0x10) == 0x10) {
					text.append("PT functions in vending machine mode");
				}
				if (tag1 != 0x00) {
					resType = ResponseType.FAILURE;
				}
				break;
			case (byte) 0x27:
				tag1 = buffer.get();
				text.append(message(MessageType.INTERMEDIATE, tag1));
				transactionData.parse(buffer, length - 2);
				// Store the status in transactionData for later use.
				transactionData.setStatusCode(tag1);
				text.append(System.lineSeparator() + (transactionData.getAdditionalText() != null ? transactionData.getAdditionalText() : ""));
				break;
			case (byte) 0x29:
				byte[] terminalId = new byte[4];
				buffer.get(terminalId, 0, 4);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("{}: TerminalID={}", host, BCD.decodeToString(terminalId));
				}
				break;
			case (byte) 0x49:
				int currency = buffer.getShort();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("{}: {}", host, String.format("Currency=%04X", currency));
				}
				break;
			case (byte) 0x6F:
				byte cc = buffer.get();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("{}: {}", host, String.format("Currency=%02X", cc));
				}
				break;
			case (byte) 0x88:
				byte[] turnoverNumber = new byte[3];
				buffer.get(turnoverNumber, 0, 3);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("{}: Turnover number={}", host, BCD.decodeToString(turnoverNumber));
				}
				break;
			case (byte) 0x06:
				int dataLength = Byte.toUnsignedInt(buffer.get());
				if (dataLength > buffer.remaining()) {
					LOGGER.error("{}: TLV container length {} exceeds remaining data {}", host, dataLength, buffer.remaining());
					dataLength = buffer.remaining();
				}
				byte[] dataObject = new byte[dataLength];
				buffer.get(dataObject);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("{}: TLV container: {}", host, bytesToHex(dataObject, dataLength));
				}
				break;
			case (byte) 0xCC:
				text.append("Printer not ready. \n");
				if (LOGGER.isErrorEnabled()) {
					LOGGER.error("{}: Error code CC: Printer not ready", host);
				}
				break;
			default:
				if (LOGGER.isErrorEnabled()) {
					LOGGER.error("{}: undefined response in data: {}, position {}", host, bufferToHex(buffer.duplicate()), position);
				}
				break;
			}
		}
		responseText += text.toString();
		return resType;
	}

	/**
	 * Process text block, that is to say forward to TransactionData
	 * 
	 * @param length
	 *            the length of the block
	 */
	private void processTextblock(int length) {
		transactionData.parseTextblock(buffer);
	}

	/**
	 * @return the current response. This method should be called after the
	 *         {@link ResponseType.SUCCESS} event is sent.
	 */
	public String getZvtResponse() {
		return responseText;
	}

	/**
	 * @return the current zvt transaction data. This method should be called
	 *         after the {@link ResponseType.SUCCESS} event is sent.
	 */
	public IZVTTransactionData getZvtTransactionData() {
		return transactionData;
	}

	/***********************************************************************************************
	 * Methods to generate bytecommands for ZVT commands
	 * 
	 */

	/**
	 * ZVT-command 06 01 (authorization) or 06 31 (refund)
	 * <p>
	 * <ul>
	 * <li>06 = class</li>
	 * <li>01 or 31 = instruction</li>
	 * <li>09 or 0C = length</li>
	 * <li>refund only: BCD password</li>
	 * <li>04 followed by the BCD amount</li>
	 * <li>19 followed by the allowed payment types</li>
	 * </ul>
	 * </p>
	 * 
	 * @param amount
	 *            the amount of the booking
	 * @param allowedPaymentTypes
	 *            the allowed payment types (byte in binary form)
	 * @param refundNumber
	 *            the receipt number of a previous booking
	 * @return the command bytes
	 */
	private ByteBuffer authorizationOrRefundCommand(Double amount, String allowedPaymentTypes, String refundNumber) {
		ByteBuffer result = ByteBuffer.allocate(1024);
		if (checkTestMode().equals(TESTMODE_CUT_AMOUNT) && (int) amount.doubleValue() * 100 != (int) (amount * 100)) {
			if (amount > 0) {
				amount = Math.max(1, Math.floor(amount));
			} else if (amount < 0) {
				amount = Math.min(-1, Math.ceil(amount));
			}
			responseText = "Testmode on !! Decimal digits: Enforced amount reduction.";
			sendEventForResponse(ResponseType.MESSAGE);
		}
		boolean isRefund = amount < 0;	// true, if refund
		result.clear();
		result.put((byte) 0x06); // class
		byte authorizationOrRefundPrefix = isRefund ? (byte) 0x31 : (byte) 0x01;
		result.put(authorizationOrRefundPrefix); 		// instruction
		byte lengthOfData = isRefund ? (byte) 0x0C : (byte) 0x09;
		result.put(lengthOfData); 						// length
		if (isRefund) {
			result.put(BCD.encodeFromString(password, 3));	// BCD(PASSWORD)
		}
		result.put((byte) 0x04); 						// tlv modifier byte
		// Amount of booking
		result.put(doubleToBytes(Math.abs(amount), 12));
		result.put((byte) 0x19); 						// payment type
		if (checkTestMode().equals(TESTMODE_CHANGE_PAYMENT_TYPE) && (int) amount.doubleValue() * 100 != (int) (amount * 100)) {
			result.put((byte) 0x00); // testing: no communication required
			responseText = "Testmode on!! Decimal digits: Enforced offline payment.";
			sendEventForResponse(ResponseType.MESSAGE);
		} else {
			byte bt = (byte) 0x40;
			try {
				bt = (byte) Integer.parseInt(allowedPaymentTypes, 2);
			} catch (Exception e) {
				LOGGER.error("{}: Unable to parse '{}' to Byte. Going to use '{}' instead!", host, allowedPaymentTypes, bt);
			}
			result.put(bt); 			// allowed payment types
		}

		result.flip();
		return result;
	}

	/**
	 * command 06 00: Register cash register with given password and default
	 * field configuration
	 */
	private ByteBuffer registrationCommand(String password, String configuration) {
		ByteBuffer result = ByteBuffer.allocate(1024);
		result.clear();
		result.put((byte) 0x06); 					// class
		result.put((byte) 0x00); 					// instruction
		result.put((byte) 0x1E); 					// length
		result.put(BCD.encodeFromString(password, 3)); // BCD(PASSWORD)
		byte config = 0b00000000;
		try {
			config = (byte) Integer.parseInt(configuration, 2);
		} catch (Exception e) {
			LOGGER.error("{}: The ZVT configuration string '{}' is not valid and was substituted by the default 00000000!", host, configuration);
		}
		result.put(config); // ZVT configuration
		result.put((byte) 0x09); 					// length
		result.put((byte) 0x78); 					// config byte
		result.put((byte) 0x06); 					// config byte
		result.put((byte) 0x16); 					// config byte
		result.put((byte) 0x26); 					// config byte
		result.put((byte) 0x14); 					// config byte
		result.put((byte) 0x0A);
		result.put((byte) 0x02);
		result.put((byte) 0x04);
		result.put((byte) 0x0F);
		result.put((byte) 0x0A);
		result.put((byte) 0x02);
		result.put((byte) 0x06);
		result.put((byte) 0x0F);
		result.put((byte) 0x0A);
		result.put((byte) 0x02);
		result.put((byte) 0x06);
		result.put((byte) 0x01);
		result.put((byte) 0x0A);
		result.put((byte) 0x02);
		result.put((byte) 0x06);
		result.put((byte) 0xD3);
		result.put((byte) 0x0A);
		result.put((byte) 0x02);
		result.put((byte) 0x04);
		result.put((byte) 0xFF);
		result.flip();
		return result;
	}

	/**
	 * command 06 30 : Initiate a reversal. Optional tlv '87' includes the
	 * receipt number
	 */
	private ByteBuffer reversalCommand(String password, String receipt) {
		ByteBuffer result = ByteBuffer.allocate(1024);
		result.clear();
		result.put((byte) 0x06); 					// class
		result.put((byte) 0x30); 					// instruction
		result.put((byte) 0x06); 					// length
		result.put(BCD.encodeFromString(password, 3)); // BCD(PASSWORD)
		result.put((byte) 0x87); 					// tlv modifier byte
		result.put(BCD.encodeFromString(receipt, 2)); // BCD(receiptNumber)
		result.flip();
		return result;
	}

	/**
	 * command 80 00 -- acknowledge
	 */
	private ByteBuffer acknowledgeCommand() {
		ByteBuffer result = ByteBuffer.allocate(1024);
		result.clear();
		result.put((byte) 0x80); 					// class
		result.put((byte) 0x00); 					// instruction
		result.put((byte) 0x00); 					// length
		result.flip();
		return result;
	}

	/**
	 * ZVT-command 05 01
	 */
	private ByteBuffer statusEnquiryCommand(String password) {
		ByteBuffer result = ByteBuffer.allocate(1024);
		result.clear();
		result.put((byte) 0x05); 					// class
		result.put((byte) 0x01); 					// instruction
		result.put((byte) 0x05); 					// length
		result.put(BCD.encodeFromString(password, 3)); // BCD(PASSWORD)
		result.put((byte) 0x03); 					// tlv modifier byte
		// Value of the tlv modifier byte
		// 0 Requests the PT version
		// 1 Requests the card reader status
		// 2 Requests the card reader status, wait for a maximum of 30 seconds
		// for a card.
		// 3 Requests the printer status (default)
		result.put((byte) 0x03);
		result.flip();
		return result;
	}

	/**
	 * command 06 50 -- end of day
	 */
	private ByteBuffer endOfDayCommand(String password) {
		ByteBuffer result = ByteBuffer.allocate(1024);
		result.clear();
		result.put((byte) 0x06); 					// class
		result.put((byte) 0x50); 					// instruction
		result.put((byte) 0x03); 					// length
		result.put(BCD.encodeFromString(password, 3)); // BCD(PASSWORD)
		result.flip();
		return result;
	}

	/**
	 * command 06 C0 -- read card
	 */
	private ByteBuffer readCardCommand() {
		ByteBuffer result = ByteBuffer.allocate(1024);
		result.clear();
		result.put((byte) 0x06); 					// class
		result.put((byte) 0xC0); 					// instruction
		result.put((byte) 0x01); 					// length
		result.put(getTimeoutForReadCard()); 		// Timeout for card reading in seconds
		result.flip();
		return result;
	}

	/**
	 * command 06 20 -- repeat last receipt
	 * 
	 * @param password
	 *            the registration password
	 * @param receiptType
	 *            the type of required receipt
	 * @param getInfoOnly
	 *            Request a printable receipt as return string.
	 */
	private ByteBuffer repeatReceiptCommand(String password, IPOSService.ReceiptType receiptType, boolean getInfoOnly) {
		ByteBuffer result = ByteBuffer.allocate(1024);
		result.clear();
		result.put((byte) 0x06); 					// class
		result.put((byte) 0x20); 					// instruction
		result.put((byte) 0x0B); 					// length
		result.put(BCD.encodeFromString(password, 3)); // BCD(PASSWORD)
		result.put((byte) 0x03); 					// tlv modifier: Modifier for printer
													// commands (list):
													// 00h = last receipt will be printed
													// 03h = status only
		result.put(getInfoOnly ? (byte) 0x03 : (byte) 0x00);
		result.put((byte) 0x06); 					// tlv modifier for type of receipt
		result.put((byte) 0x04);
		result.put((byte) 0x1F); 					// tlv receipt number
		result.put((byte) 0x01);
		result.put((byte) 0x01); 					// receipt number
		switch (receiptType) {
		case CUSTOMER:
			result.put((byte) 0x02); 				// customer receipt
			break;
		case SELLER:
			result.put((byte) 0x01); 				// seller receipt
			break;
		case END_OF_DAY:
			result.put((byte) 0x03); 				// end-of-day receipt
			break;
		default:
			break;
		}
		result.flip();
		return result;
	}

	/**
	 * command 06 12 -- repeat specified receipt
	 */
	private ByteBuffer repeatReceiptCommand(String password, long receiptNumber) {
		ByteBuffer result = ByteBuffer.allocate(1024);
		result.clear();
		result.put((byte) 0x06); 					// class
		result.put((byte) 0x12); 					// instruction
		result.put((byte) 0x05); 					// length
		result.put(BCD.encodeFromString(password, 3)); // BCD(PASSWORD)
		result.put(BCD.encodeFromLong(receiptNumber, 2)); // BCD(receiptNumber)
		result.flip();
		return result;
	}

	/**
	 * command 06 B0 -- abort command
	 */
	private ByteBuffer abortCommand() {
		ByteBuffer result = ByteBuffer.allocate(1024);
		result.clear();
		result.put((byte) 0x06); 					// class
		result.put((byte) 0xB0); 					// instruction
		result.put((byte) 0x00); 					// length
		result.flip();
		return result;
	}

	/*
	 * Debug helper
	 */
	private String bufferToHex(ByteBuffer buffer) {
		char[] hexChars = new char[(buffer.limit() - buffer.position()) * 2];
		int j = 0;
		while (buffer.hasRemaining()) {
			int v = buffer.get() & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
			j++;
		}
		return new String(hexChars);
	}

	/*
	 * Debug helper
	 */
	private String bytesToHex(byte[] buffer, int length) {
		char[] hexChars = new char[length * 2];
		for (int j = 0; j < length; j++) {
			int v = buffer[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/*
	 * Convert an amount into BCD bytes with the given number of digits (in
	 * cents)
	 */
	private byte[] doubleToBytes(double value, int digits) {
		String formatter = String.format("%%0%dd", digits);
		String valString = String.format(formatter, Math.round(value * 100));
		int len = valString.length();
		byte data[] = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(valString.charAt(i), 16) << 4) + Character.digit(valString.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Wait for the command queue to be empty and then close the channel and
	 * reopen it with calling <code>internalOpenZVTChannel()</code>.
	 * 
	 * @return <code>true</code> when the channel is opened successfully,
	 *         otherwise <code>false</code>
	 */
	private boolean clearCommandQueueAndRestartChannel() {
		clearCommandQueue();
		closeZVTChannel();
		return internalOpenZVTChannel();
	}

	/*
	 * Wait for the command queue to become empty
	 */
	private void clearCommandQueue() {
		// As long as the command queue is not empty we wait 500 milliseconds
		// trying at the most 30 times. If the queue is not emptied after 15
		// seconds, then we remove all elements from the queue and log a warning.
		int i = 0;
		while ((i++ < 30) && !commands.isEmpty()) {
			LOGGER.debug("{}: wait for commandQueue to be empty", host);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				LOGGER.debug("{}: exception in clearCommandQueue", host, e);
			}
		}
		if (!commands.isEmpty()) {
			// Now remove the remaining elements from the queue if any
			LOGGER.warn("{}: {} commands were removed from command queue!", host, commands.size());
			commands.clear();		// Length is then zero
		}
	}

	/*
	 * Translate the message of the given type and id, the key being the type
	 * name followed by the id in hex
	 */
	private String message(MessageType type, byte id) {
		String format = type.name + "%02X";
		return statemachine.getDslMetadataService().translate(statemachine.getLocale().toLanguageTag(),
				String.format(format, id));
	}

	/*
	 * A command to the payment terminal with an id used for logging.
	 */
	class Command {
		private ByteBuffer commandBytes;
		private CommandType type;
		private int commandId = 1; // may be also used for logging

		Command(CommandType type, ByteBuffer commandBytes) {
			this.type = type;
			this.commandBytes = commandBytes;
			this.commandId = PaymentTerminalCommunicator.commandId++;
		}

		CommandType getType() {
			return type;
		}

		ByteBuffer getCommandBytes() {
			return commandBytes;
		}
	}

	/**
	 * Types of ZVT commands this {@link PaymentTerminalCommunicator} can deal
	 * with.
	 */
	private enum CommandType {
		REGISTRATION("registration"), //
		AUTHORIZATION("authorization"), //
		ACKNOWLEDGEMENT("acknowledge"), //
		REVERSAL("reversal"), //
		STATUS_ENQUIRY("request status"), //
		STATUS_ENQUIRY_ACKNOWLEDGE("acknowledge status enquiry"), //
		END_OF_DAY("end-of-day"), //
		REPEAT_RECEIPT("reprint last receipt"), //
		READ_CARD("read card"), //
		ABORT("abort");

		private String name;

		CommandType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

	}

	/**
	 * Thread listening to the channel events
	 */
	private class ListeningThread extends Thread {
		private volatile boolean close = false;
		private volatile boolean running = false;

		/*
		 * Set close flag and wait for the thread to stop
		 */
		public void close() {
			close = true;
			int i = 0;
			while (isRunning() && i++ < 200 && Thread.currentThread() != this) {
				LOGGER.debug("{}: Waiting for listener thread to stop running ...", host);
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					// ignore
				}
			}
		}

		/*
		 * Is thread running?
		 */
		public boolean isRunning() {
			return running;
		}

		/*
		 * Is Thread about to close
		 */
		public boolean isAboutToClose() {
			return close;
		}

		/*
		 * Listen to the channel until closed
		 */
		@Override
		public void run() {
			LOGGER.debug("{}: Started listening thread ", host);
			running = true;
			try {
				while (!close) {
					synchronized (synchronizingObject) {
						// process the channel events
						listen();
					}
					Thread.sleep(50);
				}
			} catch (ConnectException ce) {
				LOGGER.error("{}: ListeningThread error: ", host, ce);
			} catch (Exception e) {
				LOGGER.error("{}: ListeningThread error: ", host, e);
			} finally {
				statemachine.closeChannel();
			}
			running = false;
			LOGGER.debug("{}: Stopped Listening thread", host);
		}
	}

	/**
	 * The message type, used as prefix of the translation key of a message.
	 */
	private enum MessageType {
		ERROR("error"), //
		INTERMEDIATE("intermediate");

		String name;

		MessageType(String name) {
			this.name = name;
		}
	}

	/**
	 * The state of paymentTerminalReady determines, if certain commands can be
	 * sent from the command queue.
	 */
	private enum PaymentTerminalReadiness {
		UNSETTLED, // The readiness of the payment terminal is not yet known
		NONRESPONSIVE, // The time for asking the payment terminal expired
		TRUE; // The payment terminal informed us that it is ready
	}

	/**
	 * Types of responses from payment terminal
	 */
	private enum ResponseType {
		OPEN("onPaymentTerminalOpen"), //
		SUCCESS("onPaymentTerminalSuccess"), //
		MESSAGE("onPaymentTerminalMessage"), //
		STATUS_INFO_MESSAGE("onPaymentTerminalStatusInfoMessage"), //
		FAILURE("onPaymentTerminalFailure"), //
		ERROR("onPaymentTerminalError"), //
		APPROVED("onPaymentTerminalApproved"), //
		READY("onPaymentTerminalReady"), // not used
		ABORTED("onPaymentTerminalAborted"), //
		NONRESPONSIVE("onPaymentTerminalNonresponsive");

		String eventIdentificator;

		ResponseType(String eventIdentificator) {
			this.eventIdentificator = eventIdentificator;
		}

		public String getEventIdentificator() {
			return eventIdentificator;
		}
	}

	/**
	 * The <code>StatusResolver</code> is run after a given time starting from
	 * the time, when the payment terminal is supposed to be ready to receive
	 * and process commands. If the readiness of the payment terminal is still
	 * unsettled at this time, then <code>paymentTerminalReady</code> is set to
	 * NONRESPONSIVE.
	 */
	class StatusResolver extends TimerTask {
		public void run() {
			if (paymentTerminalReady.equals(PaymentTerminalReadiness.UNSETTLED)) {
				LOGGER.debug("{}: Payment terminal seems not to be ready.", host);
				paymentTerminalReady = PaymentTerminalReadiness.NONRESPONSIVE;
			}
		}
	}
}
