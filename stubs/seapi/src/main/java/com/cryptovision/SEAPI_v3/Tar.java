/*
 * Part of the stand-in for the cryptovision SE-API (no registry serves it): writes the ustar
 * archives in which the secure element exports its log messages and certificates.
 */
package com.cryptovision.SEAPI_v3;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class Tar {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	void add(String name, byte[] data, long mtime) {
		byte[] header = new byte[512];
		put(header, 0, name);
		put(header, 100, "0000644");
		put(header, 108, "0000000");
		put(header, 116, "0000000");
		put(header, 124, String.format("%011o", data.length));
		put(header, 136, String.format("%011o", mtime));
		put(header, 148, "        ");
		header[156] = '0';
		put(header, 257, "ustar");
		put(header, 263, "00");
		int sum = 0;
		for (byte b : header) {
			sum += b & 0xFF;
		}
		put(header, 148, String.format("%06o", sum));
		header[154] = 0;
		out.writeBytes(header);
		out.writeBytes(data);
		out.writeBytes(new byte[(512 - data.length % 512) % 512]);
	}

	byte[] toByteArray() {
		out.writeBytes(new byte[1024]);
		return out.toByteArray();
	}

	private static void put(byte[] header, int offset, String value) {
		byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, header, offset, bytes.length);
	}
}
