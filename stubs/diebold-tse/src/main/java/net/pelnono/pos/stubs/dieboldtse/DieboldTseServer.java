/*
 * Stand-in for the Diebold Nixdorf TSE service: a TCP server on localhost that takes JSON commands
 * framed by STX (0x02) and ETX (0x03) and answers each with a frame carrying the command's name, its
 * PingPong number and Status "ok" or "error" (with Code and Desc). Exports are answered with an
 * ExportID and then sent as ExportStart, ExportProgress (Data64) and ExportEnd events, or written to
 * the named file. Field names are those that TSEClientDieboldNixdorf's requests and responses use;
 * byte arrays travel as Base64. The device behind it is TseDevice.
 *
 * java net.pelnono.pos.stubs.dieboldtse.DieboldTseServer [port]
 */
package net.pelnono.pos.stubs.dieboldtse;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cryptovision.SEAPI_v3.TSE;
import com.cryptovision.SEAPI_v3.exceptions.SEException;

public class DieboldTseServer implements Closeable {

	private static final int EXPORT_CHUNK = 4096;

	private final ServerSocket serverSocket;
	private final TseDevice device;
	private final List<Socket> connections = new CopyOnWriteArrayList<>();
	private final AtomicInteger exportIds = new AtomicInteger();

	public DieboldTseServer(int port) throws Exception {
		device = new TseDevice();
		serverSocket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "diebold-tse-accept");
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public TseDevice getDevice() {
		return device;
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		try {
			device.close();
		} catch (SEException e) {
			throw new IOException(e);
		}
		for (Socket socket : connections) {
			socket.close();
		}
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				connections.add(socket);
				Thread connection = new Thread(() -> serve(socket), "diebold-tse-connection");
				connection.setDaemon(true);
				connection.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			ByteArrayOutputStream frame = null;
			int b;
			while ((b = in.read()) != -1) {
				if (b == 0x02) {
					frame = new ByteArrayOutputStream();
				} else if (b == 0x03 && frame != null) {
					handle(JsonParser.parseString(frame.toString(StandardCharsets.UTF_8)).getAsJsonObject(), out);
					frame = null;
				} else if (frame != null) {
					frame.write(b);
				}
			}
		} catch (IOException e) {
			// connection gone
		} finally {
			connections.remove(socket);
		}
	}

	private static void send(OutputStream out, JsonObject message) throws IOException {
		byte[] json = message.toString().getBytes(StandardCharsets.UTF_8);
		byte[] frame = new byte[json.length + 2];
		frame[0] = 0x02;
		System.arraycopy(json, 0, frame, 1, json.length);
		frame[frame.length - 1] = 0x03;
		synchronized (out) {
			out.write(frame);
			out.flush();
		}
	}

	private void handle(JsonObject request, OutputStream out) throws IOException {
		String command = text(request, "Command");
		JsonObject response = new JsonObject();
		response.addProperty("Command", command);
		response.add("PingPong", request.get("PingPong"));
		byte[] export = null;
		try {
			export = execute(command, request, response);
			response.addProperty("Status", "ok");
			response.addProperty("Code", 0);
		} catch (TseDevice.TseError e) {
			response.addProperty("Status", "error");
			response.addProperty("Code", e.code);
			response.addProperty("Desc", e.getMessage());
		} catch (SEException e) {
			// refused by the secure element
			response.addProperty("Status", "error");
			response.addProperty("Code", -5001);
			response.addProperty("Desc", e.getClass().getSimpleName() + ": " + e.getMessage());
		} catch (RuntimeException e) {
			response.addProperty("Status", "error");
			response.addProperty("Code", -1);
			response.addProperty("Desc", String.valueOf(e));
		}
		send(out, response);
		if (export != null) {
			sendExportEvents(out, response.get("ExportID").getAsInt(), export);
		}
	}

	/** Fills the response; gives the export data that is to follow as events. */
	private byte[] execute(String command, JsonObject request, JsonObject response)
			throws TseDevice.TseError, SEException, IOException {
		switch (command) {
		case "GetServiceInfo":
			// Version and build are fixed numbers in this stub, while the real service reports
			// those of its own installation.
			response.addProperty("MajorVersion", 1);
			response.addProperty("MinorVersion", 0);
			response.addProperty("Revision", 0);
			response.addProperty("Build", 1);
			return null;
		case "GetDeviceInfo":
			response.add("DeviceInfo", deviceInfo());
			return null;
		case "GetDeviceStatus":
			String password = password(request, "Password");
			if (password != null && !password.isEmpty()) {
				device.checkAdminPin(password);
				device.checkInitialized();
			}
			deviceStatus(text(request, "ClientID"), response);
			return null;
		case "GetDeviceData":
			String name = text(request, "Name");
			byte[] value;
			if ("SerialNumber".equals(name)) {
				value = device.getSerialNumber();
			} else if ("PublicKey".equals(name)) {
				value = device.getPublicKey();
			} else if ("Certificates".equals(name)) {
				value = device.getCertificatesPem().getBytes(StandardCharsets.US_ASCII);
			} else {
				throw new TseDevice.TseError(-5001, "Unknown device data " + name);
			}
			response.addProperty("Name", name);
			response.addProperty("Value", Base64.getEncoder().encodeToString(value));
			response.addProperty("Length", value.length);
			return null;
		case "SetDefaultClientID":
			device.setDefaultClientId(text(request, "ClientID"));
			return null;
		case "Initialize":
			device.initialize(text(request, "Description"), password(request, "Password"));
			return null;
		case "Deinitialize":
			device.deinitialize(password(request, "Password"));
			return null;
		case "ChangePassword":
			device.changePin(password(request, "UserID"), password(request, "OldPassword"),
					password(request, "NewPassword"));
			return null;
		case "ChangePuk":
			device.changePuk(password(request, "OldPuk"), password(request, "NewPuk"));
			return null;
		case "UnblockUser":
			device.unblockUser(password(request, "UserID"), password(request, "Puk"), password(request, "NewPassword"));
			return null;
		case "RegisterClientID":
			device.registerClient(text(request, "ClientID"), password(request, "Password"));
			return null;
		case "StartTransaction":
			TSE.StartTransactionResult started = device.startTransaction(text(request, "ClientID"), text(request, "Typ"),
					bytes(request, "Data64"), password(request, "Password"));
			response.addProperty("TransactionNumber", started.transactionNumber);
			response.addProperty("SerialNumber", Base64.getEncoder().encodeToString(started.serialNumber));
			signed(started.signatureCounter, started.signatureValue, started.logTime, response);
			return null;
		case "UpdateTransaction":
			TSE.UpdateTransactionResult updated = device.updateTransaction(text(request, "ClientID"),
					request.get("TransactionNumber").getAsLong(), text(request, "Typ"), bytes(request, "Data64"),
					password(request, "Password"));
			signed(updated.signatureCounter, updated.signatureValue, updated.logTime, response);
			return null;
		case "FinishTransaction":
			TSE.FinishTransactionResult finished = device.finishTransaction(text(request, "ClientID"),
					request.get("TransactionNumber").getAsLong(), text(request, "Typ"), bytes(request, "Data64"),
					password(request, "Password"));
			signed(finished.signatureCounter, finished.signatureValue, finished.logTime, response);
			return null;
		case "Export":
			byte[] tar = export(request);
			response.addProperty("ExportID", exportIds.incrementAndGet());
			String filename = text(request, "Filename");
			if (filename != null) {
				Files.write(Paths.get(filename), tar);
				return null;
			}
			return tar;
		case "ExportRemove":
			device.removeExported(request.get("NumberOfBytes").getAsInt(), password(request, "Password"));
			return null;
		default:
			throw new TseDevice.TseError(-5000, "Unknown command " + command);
		}
	}

	/** Type All exports everything; otherwise the client, transaction numbers and times given narrow it. */
	private byte[] export(JsonObject request) throws TseDevice.TseError, SEException {
		boolean remove = request.has("ExportRemove") && request.get("ExportRemove").getAsBoolean();
		boolean all = "All".equals(text(request, "Type"));
		Long[] numbers = new Long[2];
		Long[] times = new Long[2];
		if (!all && request.has("TransactionNumber")) {
			JsonArray range = request.getAsJsonArray("TransactionNumber");
			numbers[0] = range.get(0).getAsLong();
			numbers[1] = range.get(1).getAsLong() > 0 ? range.get(1).getAsLong() : null;
		}
		if (!all && request.has("DateTime")) {
			JsonArray range = request.getAsJsonArray("DateTime");
			times[0] = OffsetDateTime.parse(range.get(0).getAsString()).toEpochSecond();
			times[1] = OffsetDateTime.parse(range.get(1).getAsString()).toEpochSecond();
		}
		return device.export(all ? null : text(request, "ClientID"), numbers[0], numbers[1], times[0], times[1], remove,
				password(request, "Password"));
	}

	private static void sendExportEvents(OutputStream out, int exportId, byte[] data) throws IOException {
		send(out, exportEvent("ExportStart", exportId, 0));
		for (int offset = 0; offset < data.length; offset += EXPORT_CHUNK) {
			int end = Math.min(data.length, offset + EXPORT_CHUNK);
			JsonObject progress = exportEvent("ExportProgress", exportId, (int) (100L * end / data.length));
			progress.addProperty("Data64", Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, offset, end)));
			send(out, progress);
		}
		send(out, exportEvent("ExportEnd", exportId, 100));
	}

	private static JsonObject exportEvent(String event, int exportId, int progress) {
		JsonObject message = new JsonObject();
		message.addProperty("Event", event);
		message.addProperty("ExportID", exportId);
		message.addProperty("Progress", progress);
		return message;
	}

	private static void signed(long signatureCounter, byte[] signature, long logTime, JsonObject response) {
		response.addProperty("SignatureCounter", signatureCounter);
		response.addProperty("Signature", Base64.getEncoder().encodeToString(signature));
		response.addProperty("LogTime",
				DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochSecond(logTime).atOffset(ZoneOffset.UTC)));
	}

	private JsonObject deviceInfo() throws SEException {
		TSE se = device.getSecureElement();
		JsonObject parameters = new JsonObject();
		parameters.addProperty("MaxNumberOfOpenTransactions", se.getMaxNumberOfTransactions());
		parameters.addProperty("MaxNumberOfClients", se.getMaxNumberOfClients());
		parameters.addProperty("UpdateTimeInterval", 1800);
		JsonObject info = new JsonObject();
		info.addProperty("LoaderFirmwareVersion", "1.0.0");
		info.addProperty("FirmwareVersion", "1.0.0");
		info.addProperty("APIVersion", "1.0.0");
		info.addProperty("TimeFormat", device.getTimeFormat());
		info.addProperty("CryptoVersion", "1.0.0");
		info.add("Parameters", parameters);
		return info;
	}

	private void deviceStatus(String clientId, JsonObject response) throws SEException {
		TSE se = device.getSecureElement();
		boolean ready = device.isInitialized() && !device.isDisabled();
		response.addProperty("DeviceStatus", device.isDisabled() ? "Deinitialized" : ready ? "Ready" : "NotInitialized");
		// These statuses, DevelopmentTSE and the MFC error are fixed values in this stub whatever
		// the secure element's state, while a real TSE reports its own self-test and memory
		// results.
		response.addProperty("SelfTestStatus", "Ok");
		response.addProperty("MemoryStatus", "Ok");
		response.addProperty("SignatureStatus", "Ok");
		response.addProperty("CertificateStatus", "Ok");
		response.addProperty("ExportRemoveStatus", "Ok");
		response.addProperty("ExportDataStatus", "Ok");
		response.addProperty("DevelopmentTSE", true);
		response.addProperty("TSEDescription", device.getDescription());
		JsonObject firmware = new JsonObject();
		firmware.addProperty("FiscalMode", ready);
		firmware.addProperty("Status", ready ? 1 : 0);
		firmware.addProperty("Error", 0);
		response.add("MFC", firmware);
		double capacity = se.getTotalLogMemory() / (1024.0 * 1024.0);
		double free = se.getAvailableLogMemory() / (1024.0 * 1024.0);
		JsonObject memory = new JsonObject();
		memory.addProperty("Capacity", capacity);
		memory.addProperty("Free", free);
		memory.addProperty("FreePercentage", 100 * free / capacity);
		response.add("Memory", memory);
		if (clientId != null && !clientId.isEmpty()) {
			List<Long> open = device.getOpenTransactions(clientId);
			JsonObject started = new JsonObject();
			started.addProperty("ClientID", clientId);
			JsonArray numbers = new JsonArray();
			open.forEach(numbers::add);
			started.add("Transactions", numbers);
			started.addProperty("Length", open.size());
			response.add("StartedTransactions", started);
		}
		JsonArray clients = new JsonArray();
		device.getClients().forEach(clients::add);
		response.add("ClientIDs", clients);
		JsonObject parameters = new JsonObject();
		parameters.addProperty("CurrentNumberOfOpenTransactions", se.getCurrentNumberOfTransactions());
		// TimeUntilNextSelfTest is fixed at 86400 in this stub, so it never counts down as a real
		// device's would.
		parameters.addProperty("TimeUntilNextSelfTest", 86400);
		parameters.addProperty("RemainingSignatures", 20_000_000L - se.getSignatureCounter());
		parameters.addProperty("CertificateDate", DateTimeFormatter.ISO_OFFSET_DATE_TIME
				.format(device.getCertificateExpiry().atOffset(ZoneOffset.UTC).withNano(0)));
		parameters.addProperty("CurrentNumberOfClients", device.getClients().size());
		parameters.addProperty("SignatureAlgorithm", TseDevice.SIGNATURE_ALGORITHM);
		response.add("Parameters", parameters);
	}

	private static String text(JsonObject request, String field) {
		JsonElement element = request.get(field);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private static byte[] bytes(JsonObject request, String field) {
		String value = text(request, field);
		return value == null ? new byte[0] : Base64.getDecoder().decode(value);
	}

	/** PINs, PUKs and user IDs come as Base64 of their ASCII text. */
	private static String password(JsonObject request, String field) {
		String value = text(request, field);
		return value == null ? null : new String(Base64.getDecoder().decode(value), StandardCharsets.US_ASCII);
	}

	public static void main(String[] args) throws Exception {
		DieboldTseServer server = new DieboldTseServer(args.length > 0 ? Integer.parseInt(args[0]) : 10001);
		System.out.println("Diebold Nixdorf TSE stand-in listening on localhost:" + server.getPort());
	}
}
