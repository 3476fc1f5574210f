package net.pelnono.pos.common;

/**
 * Packed BCD as used by the ZVT protocol: two decimal digits per byte, the
 * high nibble first.
 */
public final class BCD {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private BCD() {
	}

	/**
	 * Decodes packed BCD into its digits, two characters per byte with leading
	 * zeros kept. Nibbles above 9 (e.g. the fillers of a PAN) are given as hex
	 * characters.
	 */
	public static String decodeToString(byte[] bytes) {
		StringBuilder result = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			result.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
		}
		return result.toString();
	}

	/**
	 * Encodes a string of decimal digits into the given number of bytes, padded
	 * with zeros on the left; the empty string gives zero bytes.
	 */
	public static byte[] encodeFromString(String digits, int nBytes) {
		byte[] result = new byte[nBytes];
		String value = digits == null ? "" : digits.trim();
		int nibble = nBytes * 2 - 1;
		for (int i = value.length() - 1; i >= 0 && nibble >= 0; i--, nibble--) {
			int digit = Character.digit(value.charAt(i), 10);
			if (digit < 0) {
				throw new IllegalArgumentException("not a decimal number: " + digits);
			}
			result[nibble / 2] |= (nibble % 2 == 0) ? digit << 4 : digit;
		}
		return result;
	}

	/**
	 * Encodes a non-negative number into the given number of bytes, padded with
	 * zeros on the left.
	 */
	public static byte[] encodeFromLong(long value, int nBytes) {
		return encodeFromString(Long.toString(value), nBytes);
	}
}
