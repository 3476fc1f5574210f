package net.pelnono.pos.rksv;

/**
 * Turns APDUs and card responses into hex strings for log lines.
 */
public final class ByteToHexConverter {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private ByteToHexConverter() {
	}

	public static String bytesToHex(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		char[] hexChars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i] & 0xFF;
			hexChars[i * 2] = HEX_DIGITS[v >>> 4];
			hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}
		return new String(hexChars);
	}
}
