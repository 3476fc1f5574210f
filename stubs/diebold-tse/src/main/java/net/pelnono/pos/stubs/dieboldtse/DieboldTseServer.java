/*
 * Stand-in for the Diebold Nixdorf TSE service: a TCP server on localhost that takes JSON commands
 * framed by STX (0x02) and ETX (0x03) and answers each with a frame carrying the command's name, its
 * PingPong number and Status "ok" or "error" (with Code and Desc). Exports are answered with an
 * ExportID and then sent as ExportStart, ExportProgress (Data64) and ExportEnd events, or written to
 * the named file. Field names are those that TSEClientDieboldNixdorf's requests and responses use;
 * byte arrays travel as Base64. The device itself is TseDevice.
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
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
	private byte[] execute(String command, JsonObject request, JsonObject response) throws TseDevice.TseError, IOException {
		switch (command) {
		case "GetServiceInfo":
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
			TseDevice.Signed[] started = new TseDevice.Signed[1];
			long number = device.startTransaction(text(request, "ClientID"), text(request, "Typ"),
					bytes(request, "Data64"), password(request, "Password"), started);
			response.addProperty("TransactionNumber", number);
			response.addProperty("SerialNumber", Base64.getEncoder().encodeToString(device.getSerialNumber()));
			signed(started[0], response);
			return null;
		case "UpdateTransaction":
		case "FinishTransaction":
			signed(device.logTransaction("FinishTransaction".equals(command), text(request, "ClientID"),
					request.get("TransactionNumber").getAsLong(), text(request, "Typ"), bytes(request, "Data64"),
					password(request, "Password")), response);
			return null;
		case "Export":
			boolean remove = request.has("ExportRemove") && request.get("ExportRemove").getAsBoolean();
			byte[] tar = device.export(exportFilter(request), remove, password(request, "Password"));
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

	private static Predicate<TseDevice.LogMessage> exportFilter(JsonObject request) {
		Predicate<TseDevice.LogMessage> filter = m -> true;
		if ("All".equals(text(request, "Type"))) {
			return filter;
		}
		String client = text(request, "ClientID");
		if (client != null) {
			filter = filter.and(m -> client.equals(m.clientId));
		}
		if (request.has("TransactionNumber")) {
			JsonArray range = request.getAsJsonArray("TransactionNumber");
			long from = range.get(0).getAsLong();
			long to = range.get(1).getAsLong();
			filter = filter.and(m -> m.transactionNumber >= from && (to <= 0 || m.transactionNumber <= to));
		}
		if (request.has("DateTime")) {
			JsonArray range = request.getAsJsonArray("DateTime");
			Instant from = OffsetDateTime.parse(range.get(0).getAsString()).toInstant();
			Instant to = OffsetDateTime.parse(range.get(1).getAsString()).toInstant();
			filter = filter.and(m -> !m.time.isBefore(from) && !m.time.isAfter(to));
		}
		return filter;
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

	private static void signed(TseDevice.Signed signed, JsonObject response) {
		response.addProperty("SignatureCounter", signed.signatureCounter);
		response.addProperty("Signature", Base64.getEncoder().encodeToString(signed.signature));
		response.addProperty("LogTime", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(signed.logTime.atOffset(ZoneOffset.UTC)));
	}

	private JsonObject deviceInfo() {
		JsonObject parameters = new JsonObject();
		parameters.addProperty("MaxNumberOfOpenTransactions", TseDevice.MAX_OPEN_TRANSACTIONS);
		parameters.addProperty("MaxNumberOfClients", TseDevice.MAX_CLIENTS);
		parameters.addProperty("UpdateTimeInterval", 1800);
		JsonObject info = new JsonObject();
		info.addProperty("LoaderFirmwareVersion", "1.0.0");
		info.addProperty("FirmwareVersion", "1.0.0");
		info.addProperty("APIVersion", "1.0.0");
		info.addProperty("TimeFormat", TseDevice.TIME_FORMAT);
		info.addProperty("CryptoVersion", "1.0.0");
		info.add("Parameters", parameters);
		return info;
	}

	private void deviceStatus(String clientId, JsonObject response) {
		boolean ready = device.isInitialized() && !device.isDisabled();
		response.addProperty("DeviceStatus", device.isDisabled() ? "Deinitialized" : ready ? "Ready" : "NotInitialized");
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
		double capacity = 8 * 1024;
		double free = capacity - device.getLogSize() / (1024.0 * 1024.0);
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
		parameters.addProperty("CurrentNumberOfOpenTransactions", device.getNumberOfOpenTransactions());
		parameters.addProperty("TimeUntilNextSelfTest", 86400);
		parameters.addProperty("RemainingSignatures", 20_000_000L - device.getSignatureCounter());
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
