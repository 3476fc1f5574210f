package net.pelnono.pos.rksv.common.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import net.pelnono.pos.rksv.common.constants.RKSVConstants;

public class EncryptionKeyGenerator {
	
	public static String generateRandomTurnoverEncryptionKey() {
		
		String key = "";
		
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(RKSVConstants.KEY_LENGTH_FOR_TURNOVER_ENCRYPTION_IN_BIT);

			SecretKey secretKey = keyGen.generateKey();
			
			key = java.util.Base64.getEncoder().encodeToString(secretKey.getEncoded());
		} catch (NoSuchAlgorithmException e) {
			/* Since all Java compatible platforms must provide the above mentioned encryption
			 * method as part of the Java security package, the program should not actually arrive 
			 * here.
			 */
		}
		
		return key;
		
	}
	
	/********************************************************************************
	 * Calculates the checksum (prufsumme) of a given base64 encoded encryption key.
	 * 
	 * @param encryptionKey base 64 encoded encryption key.
	 * @return The checksum as a base64 encoded String, without padding symbols (=).
	 */
	public static String computeEncryptionKeyChecksum(String encryptionKey) {
		/* The program has first to decode its base64 string. 
		 */
		final byte[] keyBytes = Base64.getDecoder().decode(encryptionKey);
		MessageDigest hashComputer = null;
		try {
			hashComputer = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// This case should never happen, thus we do not handle this.
			e.printStackTrace();
		}
		byte[] fullHash = hashComputer.digest(keyBytes);
		
		/* Now, we extract the checksum (prufsumme): the first three bytes of the hash.
		 */
		byte[] extractFromHash = new byte[RKSVConstants.NUMBER_OF_BYTES_FOR_ENCRYPTION_KEY_CHECKSUM];
		System.arraycopy(fullHash, 0, extractFromHash, 0, extractFromHash.length);
		
		/* The value of extractFromHash is the prufsumme (check value). It is to be
		 * encoded as a base64 string.
		 */
		String extractFromHashBase64 = Base64.getEncoder().encodeToString(extractFromHash);
		/* We need to remove the = signs (padding symbols).
		 */
		return extractFromHashBase64.replaceAll("=", "");
	}
	
}
