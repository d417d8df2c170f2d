package org.dalmevex.lib.utils;

/**
 * Standard Base64 (RFC 2045 alphabet, "=" padding, no line breaks), through Android's codec.
 */
public class Base64 {

	private Base64() {
	}

	public static String byteArrayToBase64(byte[] a) {
		// NO_WRAP: a single line with no trailing newline.
		return android.util.Base64.encodeToString(a, android.util.Base64.NO_WRAP);
	}

	public static byte[] base64ToByteArray(String s) {
		// Throws IllegalArgumentException for text that is not valid Base64.
		return android.util.Base64.decode(s, android.util.Base64.NO_WRAP);
	}
}
