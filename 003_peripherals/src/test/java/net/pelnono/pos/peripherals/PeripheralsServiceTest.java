/*
 * Drives the peripherals service end to end in one Spring Boot context on a random port, with the
 * devices taken from the stub jpos.xml. Most tests go through MockMvc and read results either from
 * the response body or straight from the stub device objects that StubService.find returns. Error
 * answers are fetched over real HTTP with TestRestTemplate, and cartridge events are handed
 * straight to the controller bean. The stub devices belong to the shared context, so nothing here
 * resets their state between tests.
 */
package net.pelnono.pos.peripherals;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.List;

import javax.imageio.ImageIO;

import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.events.StatusUpdateEvent;
import net.pelnono.pos.peripherals.rest.PosDevicesController;
import net.pelnono.pos.stubs.javapos.StubLineDisplay;
import net.pelnono.pos.stubs.javapos.StubPOSPrinter;
import net.pelnono.pos.stubs.javapos.StubService;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/** Jobs P1 to P7 and P10's pad information through the service's Spring context on the JavaPOS stand-ins. */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "logging.path=target/logs")
@AutoConfigureMockMvc
class PeripheralsServiceTest {
	static {
		// what main does with --file=: the setup runner hands this file to the device controllers
		ReflectionTestUtils.setField(PosPeripheralsApplication.class, "configFile", "../stubs/javapos/jpos.xml");
	}

	/**
	 * Calls the controllers in-process; every helper built on it expects status 200.
	 */
	@Autowired
	MockMvc mvc;

	/**
	 * Sends requests over the socket at the random port; only failing and the error checks use it.
	 */
	@Autowired
	TestRestTemplate http;

	/**
	 * The controller bean itself, so statusUpdateOccurred can be called with hand-made events that
	 * no device raised.
	 */
	@Autowired
	PosDevicesController devices;

	/**
	 * The port Spring Boot picked for this context; the tray test calls the service on it
	 * directly.
	 */
	@LocalServerPort
	int port;

	/** Over HTTP, so that errors come back as the service's error answer. */
	private ResponseEntity<String> failing(HttpMethod method, String url) {
		// Sends no request body and asserts status 500, then returns the whole answer so the
		// caller can check the error text in its body.
		ResponseEntity<String> answer = http.exchange(url, method, null, String.class);
		assertEquals(500, answer.getStatusCodeValue());
		return answer;
	}

	private ResultActions call(org.springframework.test.web.servlet.RequestBuilder request) throws Exception {
		// Each request made through this helper must answer 200; the returned actions let callers
		// add view or content checks.
		return mvc.perform(request).andExpect(status().isOk());
	}

	private String text(org.springframework.test.web.servlet.RequestBuilder request) throws Exception {
		// Body as text, for endpoints that answer a plain value such as true or false.
		return call(request).andReturn().getResponse().getContentAsString();
	}

	@Test
	void serviceAdmin() throws Exception {
		// The root page renders the hello view, and its text includes when the service started.
		call(get("/")).andExpect(view().name("hello")).andExpect(content().string(containsString("running since")));
		call(get("/hello")).andExpect(view().name("hello"));
		call(get("/states"));
		// The log path follows from logging.path=target/logs in the test properties, and the log
		// must already hold the POS initialisation line.
		call(get("/getLog")).andExpect(content().string(containsString("target/logs/peripherals.log")))
				.andExpect(content().string(containsString("POS is initialized")));
	}

	@Test
	void deviceAdmin() throws Exception {
		// A known device name is claimed and answers true; an unknown one answers false instead of
		// an error.
		assertEquals("true", text(put("/devices/claim").param("deviceName", "POSPrinter")));
		assertEquals("false", text(put("/devices/claim").param("deviceName", "NoSuchDevice")));
		// The JSONPath filter matches an element of the top-level array equal to the given text,
		// so exists() fails if no such line is listed.
		call(get("/devices/posParameters")).andExpect(jsonPath("$[?(@ == 'DEVICE: CashChanger')]").exists());
		call(get("/devices/CashChanger/posParameters")).andExpect(jsonPath("$[?(@ == 'Signature pad: STU-430')]").exists());
		// The drawer statistics read next must include the open counter.
		call(put("/devices/openDrawer").param("deviceName", "CashDrawer").param("openDrawer", "0"));
		assertTrue(text(get("/devices/retrieveStatistics").param("deviceName", "CashDrawer")).contains("DrawerGoodOpenCount"));
		// release takes no device name and answers true; the error list is then empty.
		assertEquals("true", text(put("/devices/release")));
		assertEquals("[]", text(get("/devices/errors")));
	}

	@Test
	void printing() throws Exception {
		call(put("/devices/printNormal").param("deviceName", "POSPrinter").param("printNormal", "Total 12,50\n"));
		// The barcode value is three fields split by |; the stub's paper record shows the second
		// and then the first as [BARCODE 104 4006381333931].
		assertEquals("true", text(put("/devices/printBarcode").param("deviceName", "POSPrinter").param("printBarcode", "4006381333931|104|1500")));
		// A blank 400 x 100 PNG built in memory; the stub later records it as 200x50, half of each
		// side.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB), "png", png);
		// The multipart upload stores the image under registerId 7, the same number printBitmap
		// names next.
		assertEquals("true", text(multipart("/devices/printerBitmap").file(new MockMultipartFile("image", "logo.png", "image/png", png.toByteArray()))
				.file(new MockMultipartFile("registerId", "", "text/plain", "7".getBytes()))));
		assertEquals("true", text(put("/devices/printBitmap").param("deviceName", "POSPrinter").param("printBitmap", "7")));
		assertEquals("true", text(put("/devices/printCut").param("deviceName", "POSPrinter").param("printCut", "Thank you\n")));

		// The stub printer that the service drives; its paper list holds what has been printed so
		// far, as strings.
		List<String> paper = ((StubPOSPrinter) StubService.find("POSPrinter")).getPaper();
		// Takes the entry before the last one, which must hold every line printed in this test up
		// to the cut text.
		String receipt = paper.get(paper.size() - 2);
		assertTrue(receipt.contains("Total 12,50\n[BARCODE 104 4006381333931]\n[BITMAP memory 200x50]\n"), receipt);
		assertTrue(receipt.endsWith("Thank you\n\n\n\n\n\n"), receipt);

		// a printer that the test claims for itself is released and claimed anew by the next call
		assertEquals("true", text(get("/devices/CashChanger/printerTest").param("deviceName", "POSPrinter")));
		assertEquals("true", text(put("/devices/CashChanger/printNormal").param("deviceName", "POSPrinter").param("printNormal", "Hello\n")));
	}

	@Test
	void cashDrawerOpenUntilItCloses() throws Exception {
		call(put("/devices/openDrawer").param("deviceName", "CashDrawer").param("openDrawer", "0"));
		// /states lists the drawer's status events by their constant names; the open event is
		// there straight after the call.
		assertTrue(text(get("/states")).contains("CashDrawerConst.CASH_SUE_DRAWEROPEN"));
		// Polls /devices/states up to 50 times, 100 ms apart, giving the stub drawer about five
		// seconds to close without any call from the test; the loop never fails by itself, the
		// check below does.
		for (int i = 0; i < 50 && !text(get("/devices/states")).contains("DRAWERCLOSED"); i++)
			Thread.sleep(100);
		// The closed event is read from /states, the same list that showed the open event.
		assertTrue(text(get("/states")).contains("CashDrawerConst.CASH_SUE_DRAWERCLOSED"));
	}

	/** A cartridge state replaces the one before it, whichever spelling JavaPOS gives the OK state. */
	@Test
	void cartridgeStatesReplaceEachOther() throws Exception {
		// Only a source object for the events; this printer is never opened.
		POSPrinter printer = new POSPrinter();
		// Journal events come first, then slip events; within each station the last event sent is
		// the one expected in the state list.
		devices.statusUpdateOccurred(new StatusUpdateEvent(printer, POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_OK));
		devices.statusUpdateOccurred(new StatusUpdateEvent(printer, POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_EMPTY));
		devices.statusUpdateOccurred(new StatusUpdateEvent(printer, POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_OK));
		devices.statusUpdateOccurred(new StatusUpdateEvent(printer, POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_EMPTY));
		devices.statusUpdateOccurred(new StatusUpdateEvent(printer, POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_NEAREMPTY));
		String states = text(get("/devices/states"));
		assertTrue(states.contains("JRN_CARTRIDGE_EMPTY") && !states.contains("JRN_CARTDRIGE_OK"), states);
		// Three slip events leave only NEAREMPTY, so a later state replaces any earlier one, not
		// just OK.
		assertTrue(states.contains("SLP_CARTRIDGE_NEAREMPTY") && !states.contains("SLP_CARTRIDGE_EMPTY")
				&& !states.contains("SLP_CARTDRIGE_OK"), states);
	}

	@Test
	void lineDisplay() throws Exception {
		call(put("/devices/displayLine").param("deviceName", "LineDisplay").param("displayLine", "Apples 1,99"));
		StubLineDisplay display = (StubLineDisplay) StubService.find("LineDisplay");
		// The stub screen is 20 characters wide, so the 11-character text is padded with 9 spaces.
		assertEquals("Apples 1,99         ", display.getScreen().get(0));
		call(put("/devices/clearDisplay").param("deviceName", "LineDisplay").param("clearDisplay", ""));
		// A window given as |-separated numbers that fits answers true; the same call with 15 in
		// place of the second 0 answers false below.
		assertEquals("true", text(put("/devices/createWindow").param("deviceName", "LineDisplay").param("createWindow", "0|0|2|20|2|40")));
		// The text goes to the second line, two columns in: 2 spaces, the 8 characters of Sum 3,98
		// and 10 spaces make the 20-character line, and clearDisplay has left the first line
		// blank.
		call(put("/devices/displayTextAt").param("deviceName", "LineDisplay").param("displayTextAt", "1|2|Sum 3,98"));
		assertEquals(List.of("                    ", "  Sum 3,98          "), display.getScreen());
		assertEquals("false", text(put("/devices/createWindow").param("deviceName", "LineDisplay").param("createWindow", "0|15|2|20|2|40")));
	}

	@Test
	void scale() throws Exception {
		// The stub scale reports three numbers; before taring, the first two are both 1250.
		assertEquals("1250 1250 0", text(get("/devices/readAllWeights").param("deviceName", "Scale")));
		call(put("/devices/tareWeight").param("deviceName", "Scale").param("tareWeight", "250"));
		// Net and tare come back in kilograms: (1250 − 250) / 1000 gives 1.0 and 250 / 1000 gives
		// 0.25.
		assertEquals("1.0", text(get("/devices/readNetWeight").param("deviceName", "Scale")));
		assertEquals("0.25", text(get("/devices/readTareWeight").param("deviceName", "Scale")));
		assertEquals("kg", text(get("/devices/weightUnit").param("deviceName", "Scale")));
		call(post("/devices/zeroScale").param("deviceName", "Scale"));
		// Zeroing clears all three values, tare included.
		assertEquals("0 0 0", text(get("/devices/readAllWeights").param("deviceName", "Scale")));
	}

	@Test
	void cashChanger() throws Exception {
		String cc = "/devices/CashChanger";
		// the base's drawer endpoints: the first call claims and opens the drawer, one that cannot be claimed answers false
		assertEquals("true", text(put(cc + "/openDrawer").param("deviceName", "CashDrawer").param("openDrawer", "0")));
		assertEquals("false", text(get(cc + "/openDrawer").param("deviceName", "NoSuchDrawer")));
		assertEquals("true", text(put(cc + "/claim").param("deviceName", "CashChanger")));
		assertEquals("true", text(get(cc + "/getCapDeposit").param("deviceName", "CashChanger")));
		call(put(cc + "/beginDeposit").param("deviceName", "CashChanger"));
		// The stub changer reports 1200 as inserted once the deposit has begun.
		assertEquals("1200", text(get(cc + "/getDepositAmount").param("deviceName", "CashChanger")));
		// fixDeposit has to come before endDeposit; the second endDeposit below, with no fix in
		// between, fails.
		call(put(cc + "/fixDeposit").param("deviceName", "CashChanger"));
		call(put(cc + "/endDeposit").param("deviceName", "CashChanger").param("success", "2"));
		call(put(cc + "/dispenseChange").param("deviceName", "CashChanger").param("amount", "1370"));
		// Cash counts are written as value:count pairs; this pays out one piece of value 1.
		call(put(cc + "/dispenseCash").param("deviceName", "CashChanger").param("cashCounts", "1:1"));
		// The expected inventory after the deposit and both payouts, compared as the exact string
		// the service returns, trailing space and semicolon included.
		String counts = "1:9,2:10,5:10,10:10,20:9,50:9,100:9,200:10;500:10,1000:10,2000:10,5000:10,10000:10,20000:10 ;";
		assertEquals(counts, text(get(cc + "/readCashCounts").param("deviceName", "CashChanger")));

		// An amount the inventory cannot cover fails with a 500 answer, and the unchanged counts
		// on the next line show that nothing was paid out.
		assertTrue(failing(HttpMethod.PUT, cc + "/dispenseChange?deviceName=CashChanger&amount=1000000").getBody().contains("cannot pay out"));
		assertEquals(counts, text(get(cc + "/readCashCounts").param("deviceName", "CashChanger")));
		assertTrue(failing(HttpMethod.PUT, cc + "/endDeposit?deviceName=CashChanger&success=2").getBody().contains("the deposit is not fixed"));
		// An unknown device name comes back as a JSON error body holding the message and the
		// service's API version.
		String wrong = failing(HttpMethod.GET, cc + "/getDepositAmount?deviceName=Wrong").getBody();
		assertTrue(wrong.contains("\"message\":\"Device Wrong not opened\"") && wrong.contains("\"apiVersion\":\"1.1.1.1\""), wrong);
	}

	@Test
	void trayPollsTheStates() throws Exception {
		// The tray icon image must load with a positive width.
		assertTrue(OSTrayIcon.createImage("ospos.gif", "tray icon").getWidth(null) > 0);
		// Opening a server socket on port 0 gets a free port; after it closes nothing listens
		// there, so the second doHttpGet cannot reach a service.
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			// Sets the tray's static HTTP client to one that this test closes when the block ends.
			ReflectionTestUtils.setField(OSTrayIcon.class, "httpClient", client);
			call(put("/devices/openDrawer").param("deviceName", "CashDrawer").param("openDrawer", "0"));
			// Calls the private static doHttpGet against this service's port; the drawer opened
			// just before makes the open event show up in the answer.
			String states = ReflectionTestUtils.invokeMethod(OSTrayIcon.class, "doHttpGet", "localhost", port, "states", null);
			assertTrue(states.contains("CashDrawerConst.CASH_SUE_DRAWEROPEN"), states);
			// Against the closed port doHttpGet answers text beginning with ERROR instead of
			// throwing.
			String down = ReflectionTestUtils.invokeMethod(OSTrayIcon.class, "doHttpGet", "localhost", closedPort, "states", null);
			assertTrue(down.startsWith("ERROR"), down);
		}
	}
}
