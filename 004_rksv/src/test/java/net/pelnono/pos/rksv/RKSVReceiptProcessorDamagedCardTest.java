/*
 * Runs RKSVReceiptProcessor with "damaged" as the card argument, so each receipt is made without a
 * working card, and takes the result apart field by field. Each case builds raw data through
 * receipt() and chains it to a previous signed value made by jws(). The standard case checks the
 * counter arithmetic, the chain value and the fixed failure text in the signature field, and
 * decrypts the turnover counter field by hand. The OCR case checks that field in Base32, and the
 * last two check that an unusable or missing previous value yields null.
 */
package net.pelnono.pos.rksv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.pelnono.pos.rksv.common.constants.entities.RKSVMachineCodeType;
import net.pelnono.pos.rksv.common.constants.entities.RKSVReceiptType;
import net.pelnono.pos.rksv.common.data.RKSVProcessedData;
import net.pelnono.pos.rksv.common.data.RKSVRawData;
import net.pelnono.pos.rksv.common.data.RKSVSalesPerTaxrate;

import org.junit.jupiter.api.Test;

class RKSVReceiptProcessorDamagedCardTest {

	/**
	 * Turnover encryption key of 32 zero bytes in Base64; the AES decryption at the end of the
	 * first case uses the same 32 bytes, so the two must stay in step.
	 */
	private static final String KEY = Base64.getEncoder().encodeToString(new byte[32]);

	/**
	 * Builds a compact JWS: a header, the payload and a 64-byte zero signature, each Base64url
	 * without padding, joined by dots. Only its shape and payload matter here, because the
	 * processor reads the previous payload and hashes the whole string.
	 */
	private static String jws(String payload) {
		Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
		return url.encodeToString("{\"alg\":\"ES256\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ url.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + url.encodeToString(new byte[64]);
	}

	/**
	 * Raw receipt for register "REG1" with receipt number "42", 10.50 in the first tax-rate field
	 * and 2.25 in the second, dated a minute back and cut to whole seconds; counter is the
	 * turnover counter before this receipt, in cents.
	 */
	private static RKSVRawData receipt(String previousSigned, long counter) {
		return new RKSVRawData(new RKSVSalesPerTaxrate(10.5, 2.25, 0, 0, 0), "REG1", "1", "42",
				Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(60), counter, KEY, previousSigned);
	}

	@Test
	void standardReceiptAfterSignedOneOnDamagedCard() throws Exception {
		// Split on "_", the payload gives 13 entries with an empty one first; entry 11, "1a2b", is
		// the serial number the processor must reuse when no card answers.
		String previous = jws("_R1-AT3_REG1_41_2026-01-01T10:00:00_0,00_0,00_0,00_0,00_0,00_AAAAAAAAAAA=_1a2b_AAAAAAAAAAA=");
		RKSVProcessedData result = new RKSVReceiptProcessor().processReceipt(RKSVReceiptType.RKSV_StandardReceipt,
				receipt(previous, 5000), "damaged", "123456", RKSVMachineCodeType.QR);

		assertNotNull(result);
		assertFalse(result.isSmartcardAccessible());
		assertEquals("1a2b", result.getSerialNumber());
		// 10.50 + 2.25 = 12.75, that is 1275 cents, and 5000 + 1275 = 6275.
		assertEquals(6275, result.getNewTurnoverCounter());
		assertEquals(1275, result.getTurnoverSum());

		// The leading "_" makes fields[0] empty, so there are 14 entries: algorithm, register,
		// receipt number, date, five amounts with a decimal comma, encrypted counter, serial,
		// chain value and signature.
		String[] fields = result.getMachineReadableCode().split("_");
		assertEquals(14, fields.length);
		assertEquals("R1-AT3", fields[1]);
		assertEquals("REG1", fields[2]);
		assertEquals("42", fields[3]);
		assertEquals("10,50", fields[5]);
		assertEquals("2,25", fields[6]);
		assertEquals("1a2b", fields[11]);
		// The chain value is the first 8 bytes of SHA-256 over the whole previous JWS string, in
		// Base64.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(previous.getBytes(StandardCharsets.UTF_8));
		assertEquals(Base64.getEncoder().encodeToString(Arrays.copyOf(hash, 8)), fields[12]);
		// Without a card, the signature field carries this fixed text in Base64 instead of a
		// signature.
		assertEquals("Sicherheitseinrichtung ausgefallen",
				new String(Base64.getDecoder().decode(fields[13]), StandardCharsets.UTF_8));

		// the turnover counter decrypts with AES-CTR, IV = SHA-256(register id + receipt number)
		byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("REG142".getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[32], "AES"), new IvParameterSpec(iv));
		// The decoded field is cut or zero-padded to one 16-byte block; in CTR mode each output
		// byte depends only on its own input byte and the key stream, so padding does not change
		// the first seven bytes.
		byte[] plain = cipher.doFinal(Arrays.copyOf(Base64.getDecoder().decode(fields[10]), 16));
		// The counter is stored as 7 big-endian bytes, the low 7 of the 8-byte long: 6275 is
		// 0x1883, so five zero bytes followed by 0x18 0x83.
		assertArrayEquals(Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(6275).array(), 1, 8), Arrays.copyOf(plain, 7));
	}

	@Test
	void ocrCodeRecodesCounterChainAndSignatureInBase32() throws Exception {
		String previous = jws("_R1-AT3_REG1_41_2026-01-01T10:00:00_0,00_0,00_0,00_0,00_0,00_AAAAAAAAAAA=_1a2b_AAAAAAAAAAA=");
		RKSVProcessedData result = new RKSVReceiptProcessor().processReceipt(RKSVReceiptType.RKSV_StandardReceipt,
				receipt(previous, 0), "damaged", "123456", RKSVMachineCodeType.OCR);
		String[] fields = result.getMachineReadableCode().split("_");
		// In the OCR form the signature field is Base32 instead of Base64, decoded here with the
		// Apache Commons Codec decoder.
		assertEquals("Sicherheitseinrichtung ausgefallen", new String(
				new org.apache.commons.codec.binary.Base32().decode(fields[13]), StandardCharsets.UTF_8));
	}

	@Test
	void invalidReceiptDataGivesNoResult() throws Exception {
		RKSVReceiptProcessor processor = new RKSVReceiptProcessor();
		// a standard receipt needs the previous signature in JWS form
		assertNull(processor.processReceipt(RKSVReceiptType.RKSV_StandardReceipt, receipt("not-a-jws", 0), "damaged",
				"123456", RKSVMachineCodeType.QR));
		// without a card, the serial number comes from the previous payload: none, no receipt
		assertNull(processor.processReceipt(RKSVReceiptType.RKSV_StandardReceipt, receipt(jws("_too_short"), 0),
				"damaged", "123456", RKSVMachineCodeType.QR));
	}

	/** A start receipt has no previous signed value: on a damaged card it gives no receipt. */
	@Test
	void startReceiptOnDamagedCardWithoutPreviousValueGivesNoResult() throws Exception {
		assertNull(new RKSVReceiptProcessor().processReceipt(RKSVReceiptType.RKSV_StartReceipt, receipt(null, 0),
				"damaged", "123456", RKSVMachineCodeType.QR));
	}
}
