/*
 * Checks that EncryptionKeyGenerator produces random 32-byte keys in Base64, and that a key's
 * checksum is the first three bytes of SHA-256 over the key bytes, in Base64.
 */
package net.pelnono.pos.rksv.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class EncryptionKeyGeneratorTest {

	@Test
	void generatesRandomAes256KeysInBase64() {
		String key = EncryptionKeyGenerator.generateRandomTurnoverEncryptionKey();
		assertEquals(32, Base64.getDecoder().decode(key).length);
		// A generator that returned a fixed key would fail here.
		assertNotEquals(key, EncryptionKeyGenerator.generateRandomTurnoverEncryptionKey());
	}

	@Test
	void checksumIsFirstThreeBytesOfSha256WithoutPadding() {
		// SHA-256 of 32 zero bytes starts with 66 68 7a
		String zeroKey = Base64.getEncoder().encodeToString(new byte[32]);
		// Three bytes make exactly four Base64 characters, so the checksum carries no padding.
		assertEquals("Zmh6", EncryptionKeyGenerator.computeEncryptionKeyChecksum(zeroKey));
	}
}
