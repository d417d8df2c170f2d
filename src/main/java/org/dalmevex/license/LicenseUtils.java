/*
 * Provides the shared constants and helpers for signed licences. RSA keys arrive GZIP-compressed
 * and are decoded into private (PKCS#8) or public (X.509) keys, with both loaders decompressing
 * through loadKey first. Signatures are carried as lowercase hex, written by toString and read
 * back by fromString. hasIPAndMac checks the host's network interfaces for a given IPv4 address
 * and MAC.
 */
package org.dalmevex.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

/**
 * Common utils
 * 
 */
public final class LicenseUtils {

	/**
	 * Encoding
	 */
	public static final String ENCODING = "UTF-8";

	/**
	 * Key algorithm
	 */
	public static final String KEY_ALG = "RSA";

	/**
	 * Name of signature algorithm
	 */
	public static final String SIGNATURE_ALG = "MD5WithRSA";

	/**
	 * Signature prefix. After this prefix hex-presentation of signature should
	 * be written.
	 */
	public static final String SIGNATURE_PREFIX = "signature=";

	/**
	 * Load key as byte array.
	 * 
	 * @param data
	 *            GZIP-compressed data
	 * @return Uncompressed data
	 * @throws IOException
	 *             Error reading data
	 */
	private static byte[] loadKey(byte[] data) throws IOException {

		// Decompress
		InputStream is = new GZIPInputStream(new ByteArrayInputStream(data));
		// Bytes are copied one at a time until read returns a negative value at the end of the
		// decompressed stream.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		while (true) {
			int b = is.read();
			if (b < 0) {
				break;
			}
			bytes.write(b);
		}

		return bytes.toByteArray();
	}

	public static PrivateKey getPrivateKey(byte[] data)
			throws GeneralSecurityException, IOException {

		KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALG);
		// PKCS#8 is the standard encoding for private keys, while getPublicKey uses X.509 for
		// public ones.
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(loadKey(data));
		return keyFactory.generatePrivate(keySpec);

	}

	public static PublicKey getPublicKey(byte[] data)
			throws GeneralSecurityException, IOException {

		KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALG);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(loadKey(data));
		return keyFactory.generatePublic(keySpec);

	}

	/**
	 * Each byte becomes two lowercase hex digits of its unsigned value, so {0x0A, (byte)0xFF}
	 * gives "0aff".
	 */
	public static String toString(byte[] bytes) {
		StringBuilder str = new StringBuilder();
		for (byte b : bytes) {
			str.append(String.format("%02x", b));
		}
		return str.toString();
	}

	public static byte[] fromString(String str) {
		// Halving the length means an odd trailing character is ignored, and a non-hex pair throws
		// NumberFormatException. For example, "0aff" parses to 10 and 255, and the byte cast turns
		// 255 into -1.
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2),
					16);
		}
		return bytes;
	}

	/**
	 * A null argument is not checked, so passing null for both returns true.
	 */
	public static final boolean hasIPAndMac(String ip, String mac)
			throws IOException {

		/*
		 * Match flags
		 */
		boolean ipMatch = false;
		boolean macMatch = false;

		/*
		 * Get network interfaces
		 */
		Enumeration<NetworkInterface> en = NetworkInterface
				.getNetworkInterfaces();

		/*
		 * Check all interfaces
		 */
		while (en.hasMoreElements()) {

			/*
			 * Next network interface
			 */
			NetworkInterface intf = en.nextElement();

			/*
			 * Check MAC
			 */
			byte[] macBytes = intf.getHardwareAddress();
			// Interfaces without a hardware address return null and skip the MAC check.
			if (macBytes != null) {

				StringBuilder imac = new StringBuilder();
				for (byte b : macBytes) {
					if (imac.length() > 0) {
						imac.append(":");
					}
					imac.append(String.format("%02x", b));
				}

				// The expected MAC is lowercased, so "0A:1B" matches the built "0a:1b", but
				// separators must be colons.
				if (mac != null && mac.toLowerCase().equals(imac.toString())) {
					macMatch = true;
				}

			}

			/*
			 * Check IP
			 */
			Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
			while (enumIpAddr.hasMoreElements()) {

				InetAddress addr = enumIpAddr.nextElement();
				if (addr instanceof Inet4Address && ip != null
						&& ip.equals(((Inet4Address) addr).getHostAddress())) {
					ipMatch = true;
				}

			}

		}

		// If ip is null and the MAC matches, the result is true; if ip is given but not found on
		// any interface, it is false.
		return (ip == null || ipMatch) && (mac == null || macMatch);
	}

}
