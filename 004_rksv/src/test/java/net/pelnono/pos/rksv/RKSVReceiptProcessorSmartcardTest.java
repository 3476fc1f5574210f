package net.pelnono.pos.rksv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import net.pelnono.pos.rksv.common.constants.entities.RKSVMachineCodeType;
import net.pelnono.pos.rksv.common.constants.entities.RKSVReceiptType;
import net.pelnono.pos.rksv.common.data.RKSVProcessedData;
import net.pelnono.pos.rksv.common.data.RKSVRawData;
import net.pelnono.pos.rksv.common.data.RKSVSalesPerTaxrate;
import net.pelnono.pos.stubs.smartcard.SoftCardProvider;

/** RKSVReceiptProcessor on the software PrimeSign card in the stand-in reader. */
class RKSVReceiptProcessorSmartcardTest {

	static {
		SoftCardProvider.install();
	}

	private static final String KEY = Base64.getEncoder().encodeToString(new byte[32]);
	private static final String PIN = System.getProperty("softcard.pin", "123456");

	private final RKSVReceiptProcessor processor = new RKSVReceiptProcessor();

	private static RKSVRawData raw(String receiptNumber, long counter, String previous, double normal, double reduced1) {
		return new RKSVRawData(new RKSVSalesPerTaxrate(normal, reduced1, 0, 0, 0), "KASSE-1", "1", receiptNumber,
				Instant.now(), counter, KEY, previous);
	}

	@Test
	void startAndStandardReceiptsAreSignedByTheCardAndChained() throws Exception {
		X509Certificate certificate = processor.getCertificate(null);
		assertNotNull(certificate);
		RKSVProcessedData start = processor.processReceipt(RKSVReceiptType.RKSV_StartReceipt, raw("1", 0, null, 0, 0),
				null, PIN, RKSVMachineCodeType.QR);
		RKSVProcessedData first = processor.processReceipt(RKSVReceiptType.RKSV_StandardReceipt,
				raw("2", start.getNewTurnoverCounter(), start.getSignedDataForProtocol(), 10.5, 2.25), null, PIN,
				RKSVMachineCodeType.QR);
		RKSVProcessedData second = processor.processReceipt(RKSVReceiptType.RKSV_StandardReceipt,
				raw("3", first.getNewTurnoverCounter(), first.getSignedDataForProtocol(), 1, 0), null, PIN,
				RKSVMachineCodeType.OCR);

		for (RKSVProcessedData receipt : new RKSVProcessedData[] { start, first, second }) {
			assertTrue(receipt.isSmartcardAccessible());
			String[] jws = receipt.getSignedDataForProtocol().split("\\.");
			Signature es256 = Signature.getInstance("SHA256withECDSAinP1363Format");
			es256.initVerify(certificate);
			es256.update((jws[0] + "." + jws[1]).getBytes(StandardCharsets.US_ASCII));
			assertTrue(es256.verify(Base64.getUrlDecoder().decode(jws[2])));
		}
		String[] payload = new String(Base64.getUrlDecoder().decode(second.getSignedDataForProtocol().split("\\.")[1]),
				StandardCharsets.UTF_8).split("_");
		assertEquals("R1-AT3", payload[1]);
		assertTrue(payload[4].matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"), payload[4]);
		assertEquals(certificate.getSerialNumber().toString(16), payload[11]);
		byte[] chain = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
				.digest(first.getSignedDataForProtocol().getBytes(StandardCharsets.UTF_8)), 8);
		assertEquals(Base64.getEncoder().encodeToString(chain), payload[12]);

		byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("KASSE-13".getBytes(StandardCharsets.UTF_8)), 16);
		Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[32], "AES"), new IvParameterSpec(iv));
		byte[] counter = aes.doFinal(Arrays.copyOf(Base64.getDecoder().decode(payload[10]), 16));
		assertEquals(1375, ByteBuffer.wrap(new byte[] { 0, counter[0], counter[1], counter[2], counter[3], counter[4],
				counter[5], counter[6] }).getLong());
		assertEquals(1375, second.getNewTurnoverCounter());
		assertEquals(14, second.getMachineReadableCode().split("_").length);
	}

	@Test
	void stornoTrainingAndNullReceiptsFollowTheirRules() throws Exception {
		RKSVProcessedData start = processor.processReceipt(RKSVReceiptType.RKSV_StartReceipt, raw("1", 0, null, 0, 0),
				null, PIN, RKSVMachineCodeType.QR);
		String previous = start.getSignedDataForProtocol();
		RKSVProcessedData storno = processor.processReceipt(RKSVReceiptType.RKSV_CancellationReceipt,
				raw("2", 500, previous, -2, 0), null, PIN, RKSVMachineCodeType.QR);
		assertEquals(300, storno.getNewTurnoverCounter());
		assertEquals("U1RP", storno.getMachineReadableCode().split("_")[10]);
		RKSVProcessedData training = processor.processReceipt(RKSVReceiptType.RKSV_TrainingsReceipt,
				raw("3", 300, storno.getSignedDataForProtocol(), 5, 0), null, PIN, RKSVMachineCodeType.QR);
		assertEquals(300, training.getNewTurnoverCounter());
		assertEquals("VFJB", training.getMachineReadableCode().split("_")[10]);
		assertNotNull(processor.processReceipt(RKSVReceiptType.RKSV_NullReceipt,
				raw("4", 300, training.getSignedDataForProtocol(), 0, 0), null, PIN, RKSVMachineCodeType.QR));
		assertNull(processor.processReceipt(RKSVReceiptType.RKSV_NullReceipt,
				raw("5", 300, training.getSignedDataForProtocol(), 1, 0), null, PIN, RKSVMachineCodeType.QR));
	}

	@Test
	void wrongPinSignsNothingAndChangedPinSigns() throws Exception {
		RKSVRawData startData = raw("1", 0, null, 0, 0);
		assertNull(processor.processReceipt(RKSVReceiptType.RKSV_StartReceipt, startData, null, "999999",
				RKSVMachineCodeType.QR));
		assertFalse(processor.changePIN("999999", "4711", null));
		assertTrue(processor.changePIN(PIN, "4711", null));
		try {
			assertNull(processor.processReceipt(RKSVReceiptType.RKSV_StartReceipt, startData, null, PIN,
					RKSVMachineCodeType.QR));
			assertNotNull(processor.processReceipt(RKSVReceiptType.RKSV_StartReceipt, startData, null, "4711",
					RKSVMachineCodeType.QR));
		} finally {
			assertTrue(processor.changePIN("4711", PIN, null));
		}
	}

	@Test
	void damagedCardWithoutPreviousSerialGivesNoReceipt() throws Exception {
		String payload = "_R1-AT3_KASSE-1_1_2024-01-01T10:00:00_0,00_0,00_0,00_0,00_0,00_AAAAAAAAAAA=__AAAAAAAAAAA=";
		String previous = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".AA";
		assertNull(processor.processReceipt(RKSVReceiptType.RKSV_StandardReceipt, raw("2", 0, previous, 1, 0), "damaged",
				PIN, RKSVMachineCodeType.QR));
	}
}
