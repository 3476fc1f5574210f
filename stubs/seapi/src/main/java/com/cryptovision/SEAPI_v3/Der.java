/*
 * Part of the stand-in for the cryptovision SE-API (no registry serves it): the few DER encodings
 * that the stand-in's log messages, serial numbers and certificate need.
 */
package com.cryptovision.SEAPI_v3;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

final class Der {

	private Der() {
	}

	static byte[] tlv(int tag, byte[]... parts) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			content.writeBytes(part);
		}
		int length = content.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (length < 0x80) {
			out.write(length);
		} else {
			byte[] len = BigInteger.valueOf(length).toByteArray();
			int skip = len[0] == 0 ? 1 : 0;
			out.write(0x80 | (len.length - skip));
			out.write(len, skip, len.length - skip);
		}
		out.writeBytes(content.toByteArray());
		return out.toByteArray();
	}

	static byte[] seq(byte[]... parts) {
		return tlv(0x30, parts);
	}

	static byte[] integer(long value) {
		return tlv(0x02, BigInteger.valueOf(value).toByteArray());
	}

	static byte[] octets(byte[] value) {
		return tlv(0x04, value);
	}

	static byte[] utf8(String value) {
		return tlv(0x0C, value.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] oid(String dotted) {
		String[] arcs = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
		for (int i = 2; i < arcs.length; i++) {
			long arc = Long.parseLong(arcs[i]);
			byte[] groups = new byte[10];
			int n = 0;
			do {
				groups[n++] = (byte) (arc & 0x7F);
				arc >>>= 7;
			} while (arc != 0);
			for (int j = n - 1; j >= 0; j--) {
				out.write(groups[j] | (j > 0 ? 0x80 : 0));
			}
		}
		return tlv(0x06, out.toByteArray());
	}
}
