/*
 * Stand-in for an Austrian RKSV signature card (PrimeSign kind): an EC P-256 key made at start,
 * a self-signed X.509 certificate for it in EF C000 of DF QES 3F04, and a PIN (system property
 * softcard.pin, default 123456) with a retry counter of 3. Answers SELECT, READ BINARY, VERIFY,
 * PSO COMPUTE DIGITAL SIGNATURE (raw r||s over the 32-byte hash sent) and CHANGE REFERENCE DATA.
 */
package net.pelnono.pos.stubs.smartcard;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import javax.smartcardio.CommandAPDU;

/**
 * Emulates a signature card in memory. Selection, PIN check and signing follow the APDU flow a
 * caller uses on a real card. Unlike a real card, the constructor makes a new EC key pair and a
 * self-signed certificate for each instance, so the signing key and certificate change with every
 * new process.
 */
class SoftPrimeSignCard {

	private static final int MAX_TRIES = 3;
	private static final byte[] DF_QES = { 0x3F, 0x04 };
	private static final byte[] EF_CERTIFICATE = { (byte) 0xC0, 0x00 };

	private final KeyPair keyPair;
	private final byte[] certificate;
	private String pin = System.getProperty("softcard.pin", "123456");
	/**
	 * The PIN, any change made to it and this counter are kept only in memory, so a restart gives
	 * back the starting PIN and three tries, whereas a real card keeps them.
	 */
	private int triesLeft = MAX_TRIES;
	private boolean dfSelected;
	private boolean efSelected;
	private boolean pinVerified;

	SoftPrimeSignCard() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp256r1"));
			keyPair = generator.generateKeyPair();
			certificate = selfSignedCertificate("Soft PrimeSign RKSV card");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("card key could not be made", e);
		}
	}

	synchronized void reset() {
		dfSelected = efSelected = pinVerified = false;
	}

	/** Runs one command APDU and returns the response bytes including SW1 SW2. */
	synchronized byte[] process(CommandAPDU command) {
		if (command.getCLA() != 0x00) {
			return sw(0x6E00);
		}
		int p1p2 = (command.getP1() << 8) | command.getP2();
		byte[] data = command.getData();
		switch (command.getINS()) {
		case 0xA4: // SELECT FILE
			if (p1p2 == 0x080C && Arrays.equals(data, DF_QES)) {
				dfSelected = true;
				efSelected = false;
				return sw(0x9000);
			}
			if (p1p2 == 0x020C && dfSelected && Arrays.equals(data, EF_CERTIFICATE)) {
				efSelected = true;
				return sw(0x9000);
			}
			return sw(0x6A82);
		case 0xB0: // READ BINARY
			if (!efSelected) {
				return sw(0x6986);
			}
			int offset = p1p2 & 0x7FFF;
			if (offset > certificate.length) {
				return sw(0x6B00);
			}
			int wanted = command.getNe() == 0 ? 256 : command.getNe();
			int length = Math.min(wanted, certificate.length - offset);
			return answer(Arrays.copyOfRange(certificate, offset, offset + length), length < wanted ? 0x6282 : 0x9000);
		case 0x20: // VERIFY
			if (!dfSelected || p1p2 != 0x0081) {
				return sw(0x6A88);
			}
			if (data.length != 8) {
				return sw(0x6700);
			}
			int status = checkPin(data);
			pinVerified = status == 0x9000;
			return sw(status);
		case 0x2A: // PERFORM SECURITY OPERATION
			if (p1p2 != 0x9E9A) {
				return sw(0x6A86);
			}
			if (!dfSelected || !pinVerified) {
				return sw(0x6982);
			}
			if (data.length != 32) {
				return sw(0x6700);
			}
			// one signature per PIN entry
			pinVerified = false;
			return answer(sign(data), 0x9000);
		case 0x24: // CHANGE REFERENCE DATA
			if (!dfSelected || p1p2 != 0x0081) {
				return sw(0x6A88);
			}
			if (data.length != 16) {
				return sw(0x6700);
			}
			String newPin = decodePin(Arrays.copyOfRange(data, 8, 16));
			if (newPin == null || newPin.length() < 4) {
				return sw(0x6A80);
			}
			int oldStatus = checkPin(Arrays.copyOfRange(data, 0, 8));
			if (oldStatus == 0x9000) {
				pin = newPin;
			}
			return sw(oldStatus);
		default:
			return sw(0x6D00);
		}
	}

	private int checkPin(byte[] pinBlock) {
		if (triesLeft == 0) {
			return 0x6983;
		}
		if (pin.equals(decodePin(pinBlock))) {
			triesLeft = MAX_TRIES;
			return 0x9000;
		}
		triesLeft--;
		return 0x63C0 | triesLeft;
	}

	/** PIN block: 0x20 + length, then the digits as half bytes, padded with 0xF. */
	private static String decodePin(byte[] block) {
		int length = (block[0] & 0xFF) - 0x20;
		if (length < 1 || length > 14) {
			return null;
		}
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < length; i++) {
			int digit = (block[1 + i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F;
			if (digit > 9) {
				return null;
			}
			digits.append(digit);
		}
		return digits.toString();
	}

	private byte[] sign(byte[] hash) {
		try {
			Signature signature = Signature.getInstance("NONEwithECDSAinP1363Format");
			signature.initSign(keyPair.getPrivate());
			signature.update(hash);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] selfSignedCertificate(String commonName) throws GeneralSecurityException {
		byte[] ecdsaWithSha256 = der(0x30, der(0x06, new byte[] { 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02 }));
		byte[] name = der(0x30,
				der(0x31, der(0x30, der(0x06, new byte[] { 0x55, 0x04, 0x06 }), der(0x13, "AT".getBytes(StandardCharsets.US_ASCII)))),
				der(0x31, der(0x30, der(0x06, new byte[] { 0x55, 0x04, 0x03 }), der(0x0C, commonName.getBytes(StandardCharsets.UTF_8)))));
		DateTimeFormatter utcTime = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'");
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		byte[] validity = der(0x30, der(0x17, utcTime.format(now.minusDays(1)).getBytes(StandardCharsets.US_ASCII)),
				der(0x17, utcTime.format(now.plusYears(5)).getBytes(StandardCharsets.US_ASCII)));
		byte[] serial = new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray();
		byte[] tbs = der(0x30, der(0xA0, der(0x02, new byte[] { 2 })), der(0x02, serial), ecdsaWithSha256, name, validity, name,
				keyPair.getPublic().getEncoded());
		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initSign(keyPair.getPrivate());
		signer.update(tbs);
		byte[] signature = signer.sign();
		byte[] bitString = new byte[signature.length + 1];
		System.arraycopy(signature, 0, bitString, 1, signature.length);
		return der(0x30, tbs, ecdsaWithSha256, der(0x03, bitString));
	}

	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			content.writeBytes(part);
		}
		int length = content.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (length < 0x80) {
			out.write(length);
		} else if (length < 0x100) {
			out.write(0x81);
			out.write(length);
		} else {
			out.write(0x82);
			out.write(length >> 8);
			out.write(length);
		}
		out.writeBytes(content.toByteArray());
		return out.toByteArray();
	}

	private static byte[] answer(byte[] data, int status) {
		byte[] response = Arrays.copyOf(data, data.length + 2);
		response[data.length] = (byte) (status >> 8);
		response[data.length + 1] = (byte) status;
		return response;
	}

	private static byte[] sw(int status) {
		return answer(new byte[0], status);
	}
}
