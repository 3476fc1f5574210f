/*
 * Runs the /tse endpoints through MockMvc in the shared Spring context as a till would call them,
 * once with a firmware id that leads the controller to its tseV2 back end and once with one that
 * leads to tseV3. freshService resets the controller's static back ends and the adapter's cached
 * instance, so the next request builds them anew for the chosen firmware and tse.api-version.
 * Error cases are checked through the OriginalExceptionType and related response headers. The log
 * signature is verified with the exported public key.
 */
package net.pelnono.pos.peripherals.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import net.pelnono.pos.peripherals.PosPeripheralsApplication;
import net.pelnono.pos.tse.TSEAdapterCryptovision;
import net.pelnono.pos.tse_v3.TSEAdapterCryptovision_V3;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Job P8: the /tse endpoints on the SE-API stand-in, as a till calls them, on both back ends. */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "logging.path=target/logs")
@AutoConfigureMockMvc
class TSEControllerTest {
	static {
		// same context as PeripheralsServiceTest, whichever starts it
		ReflectionTestUtils.setField(PosPeripheralsApplication.class, "configFile", "../stubs/javapos/jpos.xml");
	}

	static final String PIN = "12345678", PUK = "1234567890", CLIENT = "till-1";

	@Autowired
	MockMvc mvc;

	/**
	 * A fresh directory for each test, holding the config file and the exported tar files.
	 */
	@TempDir
	Path dir;

	/** A fresh TSE reporting a V1 firmware or not, and TSEController as after a start with the given tse.api-version. */
	void freshService(String apiVersion, boolean v1) throws Exception {
		// The firmware id the SE-API side reports; freshService's last check shows that it decides
		// whether tseV2 or tseV3 gets built.
		System.setProperty("seapi.firmwareId", v1 ? "TSE-FW-966416" : "TSE-FW-2");
		File config = dir.resolve("tse.properties").toFile();
		// An empty config file, created so changeTSEConfig has a real path to use.
		config.createNewFile();
		TSEAdapterCryptovision_V3.getInstance().changeTSEConfig(config.getPath());
		// Clears the cached TSE and both controller back ends, so the next request builds them
		// again under the version set below.
		ReflectionTestUtils.setField(TSEAdapterCryptovision.class, "tse", null);
		ReflectionTestUtils.setField(TSEController.class, "tseV2", null);
		ReflectionTestUtils.setField(TSEController.class, "tseV3", null);
		ReflectionTestUtils.setField(TSEController.class, "tseVersion", apiVersion);
		// The first request builds the back end, and a new TSE reports life-cycle state 1.
		assertEquals("1", text(get("/tse/getLifeCycleState")));
		// The firmware, not apiVersion, picks the back end: the 2,false case of tillSequence still
		// builds tseV3.
		assertNotNull(ReflectionTestUtils.getField(TSEController.class, v1 ? "tseV2" : "tseV3"));
	}

	@AfterEach
	void defaultFirmware() {
		// Clears the firmware id so tests that never call freshService see the default.
		System.clearProperty("seapi.firmwareId");
	}

	byte[] ok(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
	}

	String text(MockHttpServletRequestBuilder request) throws Exception {
		// ISO-8859-1 maps each byte to one character, so binary bodies such as tar files keep
		// every byte.
		return new String(ok(request), StandardCharsets.ISO_8859_1);
	}

	JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
		return new ObjectMapper().readTree(ok(request));
	}

	/**
	 * The process data is sent Base64-encoded, and the same data goes with every step.
	 */
	MockHttpServletRequestBuilder transaction(String step, long number) {
		return post("/tse/" + step).param("clientId", CLIENT).param("transactionNumber", Long.toString(number))
				.param("processDataInBase64", Base64.getEncoder().encodeToString("Beleg^1.00_0.00".getBytes()))
				.param("processType", "Kassenbeleg-V1");
	}

	/**
	 * All four pairs of API version and firmware run the same sequence.
	 */
	@ParameterizedTest
	@CsvSource({ "2,true", "2,false", "3,true", "3,false" })
	void tillSequence(String apiVersion, boolean v1) throws Exception {
		freshService(apiVersion, v1);
		// One call does the whole setup for the client, with PINs, PUKs and the client id;
		// afterwards the life cycle reads 3.
		ok(post("/tse/prepareForLogging").param("adminPIN", PIN).param("adminPUK", PUK).param("timePIN", PIN)
				.param("timePUK", PUK).param("clientId", CLIENT));
		assertEquals("3", text(get("/tse/getLifeCycleState")));
		assertEquals("[false,false,false,false]", text(get("/tse/getPinStatus")));
		assertTrue(text(get("/tse/getImplementationVersion")).startsWith("SE-API"));

		// startTransaction is sent with 0, and the number used for the later steps comes from its
		// answer.
		JsonNode start = json(transaction("startTransaction", 0));
		long number = start.get("transactionNumber").asLong();
		JsonNode update = json(transaction("updateTransaction", number));
		assertEquals("[" + number + "]", json(get("/tse/getOpenTransactions")).get("openTransactions").toString());
		JsonNode finish = json(transaction("finishTransaction", number));
		// Each step is signed, so the counters rise strictly from start to update to finish.
		assertTrue(start.get("signatureCounter").asLong() < update.get("signatureCounter").asLong()
				&& update.get("signatureCounter").asLong() < finish.get("signatureCounter").asLong());
		assertEquals(0, json(get("/tse/getOpenTransactions")).get("openTransactions").size());

		byte[] serial = ok(get("/tse/getSerialNumber"));
		// binaryValue decodes the Base64 text of the JSON field, so the raw bytes can be compared.
		assertArrayEquals(serial, finish.get("serialNumber").binaryValue());
		byte[] publicKey = ok(post("/tse/exportPublicKey").param("serialNumberKeyBase64", Base64.getEncoder().encodeToString(serial)));
		// The newest log message must carry the finish signature; verify checks it against the
		// exported key.
		verify(ok(get("/tse/readLogMessage")), finish.get("signatureValue").binaryValue(), publicKey);
		assertEquals("ecdsa-plain-SHA256", text(get("/tse/getSignatureAlgorithmString")));
		String certificateName = HexFormat.of().formatHex(serial) + "_X509.cer";
		// A tar entry begins with its file name, so the export starts with the certificate's file
		// name.
		assertTrue(text(post("/tse/exportCertificates")).startsWith(certificateName));

		// exportData answers with the Base64 text of a tar file, decoded here to look for entry
		// names.
		String tar = new String(Base64.getDecoder().decode(ok(post("/tse/exportData"))), StandardCharsets.ISO_8859_1);
		assertTrue(tar.startsWith(certificateName) && tar.contains("_Finish_Client-" + CLIENT + ".log"));
		// The service adds .tar to the given file name, as the next line reads export.tar.
		ok(post("/tse/exportDataToFile").param("clientId", CLIENT).param("transactionNumber", "0").param("fileName", dir + "/export"));
		assertTrue(Files.readString(dir.resolve("export.tar"), StandardCharsets.ISO_8859_1).contains("_Start_Client-"));
		assertTrue(text(post("/tse/exportDataToStream")).contains("_Update_Client-"));
		// serialNumberKey is the serial as signed decimal bytes joined by commas: Arrays.toString
		// gives [1, -2, 3], and removing brackets and spaces leaves 1,-2,3.
		String key = Arrays.toString(serial).replaceAll("[\\[\\] ]", "");
		// Only data after the start's counter is asked for, yet it must still include the finish
		// log.
		assertTrue(text(post("/tse/exportMoreData").param("serialNumberKey", key).param("previousSignatureCounter",
				start.get("signatureCounter").asText())).contains("_Finish_Client-"));
		ok(post("/tse/deleteStoredDataAfterRequiredExportsToFile").param("adminPin", PIN).param("exportFile", dir + "/all"));
		assertTrue(Files.size(dir.resolve("all.tar")) > 2048);
		// After deletion the transaction can no longer be found; only the exception type header is
		// checked.
		mvc.perform(post("/tse/exportData").param("transactionNumber", Long.toString(number)))
				.andExpect(header().string("OriginalExceptionType", Matchers.endsWith("ErrorTransactionNumberNotFound")));
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void administration(boolean v1) throws Exception {
		freshService("2", v1);
		// A four-digit admin PIN is refused for its length; the same call with the eight-digit PIN
		// then succeeds.
		mvc.perform(post("/tse/initializePinValues").param("adminPIN", "1234").param("adminPUK", PUK).param("timePIN", PIN)
				.param("timePUK", PUK)).andExpect(header().string("OriginalExceptionType", Matchers.endsWith("InvalidLengthException")));
		ok(post("/tse/initializePinValues").param("adminPIN", PIN).param("adminPUK", PUK).param("timePIN", PIN).param("timePUK", PUK));
		ok(post("/tse/authenticateUser").param("userId", "Admin").param("pin", PIN));
		// Initialising with Admin logged in moves the life cycle to 2.
		ok(post("/tse/initialize"));
		assertEquals("2", text(get("/tse/getLifeCycleState")));
		// Time update and client registration run under TimeAdmin, who is logged out afterwards.
		ok(post("/tse/authenticateUser").param("userId", "TimeAdmin").param("pin", PIN));
		ok(post("/tse/updateTime"));
		ok(post("/tse/registerPOS").param("clientId", CLIENT));
		ok(post("/tse/logOut").param("userId", "TimeAdmin"));
		long number = json(transaction("startTransaction", 0)).get("transactionNumber").asLong();
		assertTrue(Long.parseLong(text(get("/tse/getAvailableLogMemory"))) < Long.parseLong(text(get("/tse/getTotalLogMemory"))));
		assertEquals("1", text(get("/tse/getCurrentNumberOfClients")));
		assertEquals("1", text(get("/tse/getCurrentNumberOfTransactions")));
		assertEquals(Long.toString(number), text(get("/tse/getTransactionCounter")));
		// One transaction started means one signature so far.
		assertEquals("1", text(get("/tse/getSignatureCounter")));
		// The expiration date is compared as epoch seconds.
		assertTrue(Long.parseLong(text(get("/tse/getCertificateExpirationDate"))) > System.currentTimeMillis() / 1000);

		// A wrong PIN is not an error: the answer is the JSON string failed, while unblockUser
		// below answers a plain ok.
		assertEquals("\"failed\"", text(post("/tse/authenticateUser").param("userId", "Admin").param("pin", "00000000")));
		assertEquals("\"ok\"", text(post("/tse/authenticateUser").param("userId", "Admin").param("pin", PIN)));
		ok(post("/tse/logOut").param("userId", "Admin"));
		// Logging out a second time fails, as Admin is no longer logged in.
		mvc.perform(post("/tse/logOut").param("userId", "Admin"))
				.andExpect(header().string("OriginalExceptionType", Matchers.endsWith("ErrorUserNotAuthenticated")));
		// The PUK unblocks TimeAdmin and sets a new PIN, which then authenticates with ordinal 0.
		assertEquals("ok", text(post("/tse/unblockUser").param("userId", "TimeAdmin").param("puk", PUK).param("newPin", "87654321")));
		assertEquals("0", text(post("/tse/getAuthenticateUserOrdinal").param("userId", "TimeAdmin").param("pin", "87654321")));

		// A deactivated TSE, in state 4, refuses to finish the open transaction.
		ok(post("/tse/deactivateTSE").param("adminPIN", PIN));
		assertEquals("4", text(get("/tse/getLifeCycleState")));
		mvc.perform(transaction("finishTransaction", number)).andExpect(status().isInternalServerError())
				.andExpect(header().string("OriginalExceptionType", Matchers.endsWith("ErrorSeApiDeactivated")));
		// After reactivation, number + 1 is not an open transaction, and the answer also carries a
		// readable description header.
		ok(post("/tse/activateTSE").param("adminPIN", PIN));
		mvc.perform(transaction("finishTransaction", number + 1)).andExpect(status().isInternalServerError())
				.andExpect(header().string("OriginalExceptionType", Matchers.endsWith("ErrorNoTransaction")))
				.andExpect(header().string("ExceptionDescription", "There is no open transaction for the passed transaction ID."));
		// Disabling moves the life cycle to 5, and close still succeeds afterwards.
		ok(post("/tse/disableSecureElement"));
		assertEquals("5", text(get("/tse/getLifeCycleState")));
		ok(post("/tse/close"));
	}

	/** A step that fails after the Admin login (registration, delete) still logs Admin out; a closed TSE opens again. */
	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void failedStepsLogAdminOutAndCloseReopens(boolean v1) throws Exception {
		freshService("2", v1);
		// This 31-character client id makes setup fail during registration.
		mvc.perform(post("/tse/prepareForLogging").param("adminPIN", PIN).param("adminPUK", PUK).param("timePIN", PIN)
				.param("timePUK", PUK).param("clientId", "a-client-id-of-31-characters-xy"))
				.andExpect(header().string("OriginalExceptionType", Matchers.endsWith("ErrorTSECommandDataInvalid")));
		// Admin is already logged out, so this logout fails.
		mvc.perform(post("/tse/logOut").param("userId", "Admin"))
				.andExpect(header().string("OriginalExceptionType", Matchers.endsWith("ErrorUserNotAuthenticated")));

		ok(post("/tse/prepareForLogging").param("adminPIN", PIN).param("adminPUK", PUK).param("timePIN", PIN)
				.param("timePUK", PUK).param("clientId", CLIENT));
		// An open transaction that has not been exported makes deleteStoredData fail next.
		json(transaction("startTransaction", 0));
		mvc.perform(post("/tse/deleteStoredData").param("adminPin", PIN))
				.andExpect(header().string("OriginalExceptionType", Matchers.endsWith("ErrorUnexportedStoredData")));
		mvc.perform(post("/tse/logOut").param("userId", "Admin"))
				.andExpect(header().string("OriginalExceptionType", Matchers.endsWith("ErrorUserNotAuthenticated")));

		ok(post("/tse/close"));
		// After close, the next request works again, here answering the client limit of 100.
		assertEquals("100", text(get("/tse/getMaxNumberOfClients")));
	}

	@Test
	void failedAutoDetectionIsAnErrorAnswer() throws Exception {
		// No freshService here: both back ends are empty and auto detection is asked for when the
		// request comes.
		ReflectionTestUtils.setField(TSEController.class, "tseV2", null);
		ReflectionTestUtils.setField(TSEController.class, "tseV3", null);
		ReflectionTestUtils.setField(TSEController.class, "tseVersion", "auto");
		// Failed detection becomes a 500 answer with the exception message and a description in
		// headers.
		mvc.perform(get("/tse/getLifeCycleState")).andExpect(status().isInternalServerError())
				.andExpect(header().string("OriginalExceptionMessage", Matchers.startsWith("Unable to find")))
				.andExpect(header().string("ExceptionDescription", "The TSE seems not to be available."));
	}

	/** The signature covers the log message's fields up to the log time, without the SEQUENCE header. */
	static void verify(byte[] log, byte[] signature, byte[] publicPoint) throws Exception {
		// Skips the DER SEQUENCE tag and length: a short-form length byte below 0x80 gives 2
		// header bytes, while a long form such as 0x82 gives 2 + 2 = 4.
		int header = (log[1] & 0x80) == 0 ? 2 : 2 + (log[1] & 0x7F);
		// A fixed encoding prefix; appending the exported point bytes gives the X.509 public key
		// encoding that KeyFactory reads.
		byte[] spki = HexFormat.of().parseHex("3059301306072a8648ce3d020106082a8648ce3d030107034200");
		byte[] encoded = Arrays.copyOf(spki, spki.length + publicPoint.length);
		System.arraycopy(publicPoint, 0, encoded, spki.length, publicPoint.length);
		// The signature is raw r and s, not DER, so the P1363 form of SHA256withECDSA is used.
		Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
		verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded)));
		// The signed range runs from after the header up to 66 bytes before the end; those
		// trailing bytes are left out.
		verifier.update(log, header, log.length - 66 - header);
		assertTrue(verifier.verify(signature));
	}
}
