/*
 * Both public methods run the same keystream XOR over UTF-8 bytes, so a string encrypted with a
 * key comes back through decry_RC4 with that same key.
 */
package com.talretix.aftermarket.utils;

import java.nio.charset.StandardCharsets;

/** RC4 流密码，加密和解密是同一个运算 */
public class RC4 {

	public static byte[] encry_RC4_byte(String data, String key) {
		return rc4(data.getBytes(StandardCharsets.UTF_8), key);
	}

	public static String decry_RC4(byte[] data, String key) {
		return new String(rc4(data, key), StandardCharsets.UTF_8);
	}

	private static byte[] rc4(byte[] data, String key) {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			// Bytes are masked to 0..255 so the swaps stay inside the state table; an empty key
			// throws ArithmeticException from the modulo.
			j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}
}
