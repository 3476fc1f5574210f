/*
 * Exercises the /rksv endpoints over real HTTP in the shared Spring context, signing receipts on
 * the SoftCardProvider card reader and checking each answer with the card's own certificate.
 * Receipts are posted as forms built by one helper. Each receipt after the first carries the
 * previous answer's turnover counter and signed value, so the calls within a test must run in
 * order. The PIN test changes the card's PIN and restores it in a finally block, because the other
 * tests sign with the original PIN.
 */
package net.pelnono.pos.peripherals.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import net.pelnono.pos.peripherals.PosPeripheralsApplication;
import net.pelnono.pos.rksv.common.exceptions.RKSVServerException;
import net.pelnono.pos.stubs.smartcard.SoftCardProvider;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** Job P9: /rksv through the service's Spring context on the stand-in PrimeSign card. */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "logging.path=target/logs")
@AutoConfigureMockMvc
class RKSVControllerTest {
	static {
		// the same context as PeripheralsServiceTest, so it is shared
		ReflectionTestUtils.setField(PosPeripheralsApplication.class, "configFile", "../stubs/javapos/jpos.xml");
	}

	/**
	 * The card's PIN, taken from the softcard.pin system property when it is set.
	 */
	private static final String PIN = System.getProperty("softcard.pin", "123456");

	@Autowired
	TestRestTemplate http;

	/**
	 * Builds the processReceipt form with a fixed register id and tax sums; a null card leaves
	 * smartcardName out, and receipts sent that way verify against the same certificate as the
	 * named card below.
	 */
	private MultiValueMap<String, String> receipt(String type, String number, Object counter, String previous, String card, String pin) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("receiptType", type);
		form.add("cashRegisterId", "KASSE-9");
		form.add("receiptNumber", number);
		form.add("turnoverCounter", String.valueOf(counter));
		form.add("salesNormalTax", "10.5");
		form.add("salesReducedTax_1", "2.25");
		form.add("salesReducedTax_2", "0");
		form.add("salesNoTax", "0");
		form.add("salesSpecialTax", "0");
		form.add("previousSignedValue", previous);
		form.add("encryptionKey", Base64.getEncoder().encodeToString(new byte[32]));
		// Generation time as epoch seconds at the moment the form is built.
		form.add("receiptGenerationTime", String.valueOf(Instant.now().getEpochSecond()));
		if (card != null) {
			form.add("smartcardName", card);
		}
		form.add("PIN", pin);
		form.add("machineCodeType", "QR");
		return form;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> sign(MultiValueMap<String, String> form) {
		// A MultiValueMap body is sent form-encoded; any status other than 200 fails the test.
		ResponseEntity<Map> answer = http.postForEntity("/rksv/processReceipt", form, Map.class);
		assertEquals(200, answer.getStatusCodeValue());
		return answer.getBody();
	}

	/**
	 * Errors come back as status 500, with the original exception's class and message in response
	 * headers.
	 */
	private void assertError(ResponseEntity<?> answer, String message) {
		assertEquals(500, answer.getStatusCodeValue());
		assertEquals(RKSVServerException.class.getName(), answer.getHeaders().getFirst("OriginalExceptionType"));
		assertTrue(answer.getHeaders().getFirst("OriginalExceptionMessage").contains(message));
	}

	@Test
	void listsTheReaderWithItsCard() {
		String page = http.getForObject("/rksv/getImplementationVersion", String.class);
		// The page starts with the reader's name and the card certificate's subject, followed by
		// its serial number.
		assertTrue(page.startsWith("card: " + SoftCardProvider.READER_NAME + "<br>subjectName: CN=Soft PrimeSign RKSV card"), page);
		assertTrue(page.contains("serialNr: "), page);
	}

	@Test
	void receiptsAreSignedWithTheCardOfGetCertificate() throws Exception {
		// An empty form names no reader; the answer is the certificate as DER bytes.
		byte[] der = http.postForObject("/rksv/getCertificate", new LinkedMultiValueMap<>(), byte[].class);
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		// A start receipt has no previous signed value and begins with the counter at 0.
		Map<String, Object> start = sign(receipt("RKSV_StartReceipt", "1", 0, "", null, PIN));
		// Each later receipt chains on the answer before it: the new turnover counter and the
		// signed value for the protocol.
		Map<String, Object> first = sign(receipt("RKSV_StandardReceipt", "2", start.get("newTurnoverCounter"),
				(String) start.get("signedDataForProtocol"), SoftCardProvider.READER_NAME, PIN));
		Map<String, Object> second = sign(receipt("RKSV_StandardReceipt", "3", first.get("newTurnoverCounter"),
				(String) first.get("signedDataForProtocol"), null, PIN));
		// 2550 is twice 1275, the 10.5 + 2.25 of one standard receipt counted in hundredths, so
		// the start receipt adds nothing to the counter.
		assertEquals(2550, ((Number) second.get("newTurnoverCounter")).longValue());
		for (Map<String, Object> receipt : new Map[] { start, first, second }) {
			// The signed value is a compact JWS: header, payload and signature joined by dots.
			String[] jws = ((String) receipt.get("signedDataForProtocol")).split("\\.");
			// The JWS signature is the raw concatenation of r and s, which this algorithm name
			// accepts in place of DER.
			Signature es256 = Signature.getInstance("SHA256withECDSAinP1363Format");
			es256.initVerify(certificate);
			// The signing input is the first two parts with the dot between them, as ASCII.
			es256.update((jws[0] + "." + jws[1]).getBytes(StandardCharsets.US_ASCII));
			assertTrue(es256.verify(Base64.getUrlDecoder().decode(jws[2])));
			// The machine-readable code must carry the certificate's serial in lowercase hex
			// between underscores.
			assertTrue(((String) receipt.get("machineReadableCode")).contains("_" + certificate.getSerialNumber().toString(16) + "_"));
		}

		// A reader named damaged still gets a 200 answer; it reports the card as not accessible
		// but keeps the certificate's serial.
		Map<String, Object> damaged = sign(receipt("RKSV_StandardReceipt", "4", second.get("newTurnoverCounter"),
				(String) second.get("signedDataForProtocol"), "damaged", PIN));
		assertEquals(Boolean.FALSE, damaged.get("smartcardAccessible"));
		assertEquals(certificate.getSerialNumber().toString(16), damaged.get("serialNumber"));
	}

	@Test
	void changedPinSignsAndOldPinFails() {
		MultiValueMap<String, String> change = new LinkedMultiValueMap<>();
		change.add("oldPIN", PIN);
		change.add("newPIN", "2468");
		assertEquals(Boolean.TRUE, http.postForObject("/rksv/changePIN", change, Boolean.class));
		try {
			// The old PIN no longer signs, and the service answers with RKSVServerException.
			assertError(http.postForEntity("/rksv/processReceipt", receipt("RKSV_StartReceipt", "1", 0, "", null, PIN), String.class),
					"no signature from smartcard");
			sign(receipt("RKSV_StartReceipt", "1", 0, "", null, "2468"));
		} finally {
			// The finally block changes the PIN back even when an assertion failed, so the other
			// tests keep signing with PIN.
			change.set("oldPIN", "2468");
			change.set("newPIN", PIN);
			assertEquals(Boolean.TRUE, http.postForObject("/rksv/changePIN", change, Boolean.class));
		}
		// Running the same change again answers false, since its old PIN is no longer the card's.
		assertFalse(http.postForObject("/rksv/changePIN", change, Boolean.class));
	}

	@Test
	void invalidReceiptAndMissingCertificateAnswerWithTheError() {
		MultiValueMap<String, String> noRegister = receipt("RKSV_StartReceipt", "1", 0, "", null, PIN);
		// An empty register id makes the receipt invalid.
		noRegister.set("cashRegisterId", "");
		assertError(http.postForEntity("/rksv/processReceipt", noRegister, String.class), "invalid receipt data");
		MultiValueMap<String, String> otherReader = new LinkedMultiValueMap<>();
		// A form naming an unknown reader makes getCertificate fail.
		otherReader.add("smartcardName", "No such reader");
		assertError(http.postForEntity("/rksv/getCertificate", otherReader, String.class), "certificate could not be read");
	}
}
