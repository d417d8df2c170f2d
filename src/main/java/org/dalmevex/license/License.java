package org.dalmevex.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class describes signed licence.
 * 
 */
public class License {

	/**
	 * Loaded data
	 */

	private final Map<String, String> data = new LinkedHashMap<String, String>();

	/**
	 * Constructor. Loads licence from specified stream.
	 * 
	 * @param is
	 *            Stream
	 * @param publicKey
	 *            Public key as byte array
	 * @throws IOException
	 *             Thrown in case of any I/O errors
	 * @throws GeneralSecurityException
	 *             Security error (bad public key).
	 */
	public License(InputStream is, byte[] publicKey) throws IOException,
			GeneralSecurityException {

		/*
		 * Prepare signature for verify
		 */
		boolean verified = false;
		Signature signature = java.security.Signature
				.getInstance(LicenseUtils.SIGNATURE_ALG);
		signature.initVerify(LicenseUtils.getPublicKey(publicKey));

		/*
		 * Start reading
		 */
		BufferedReader in = new BufferedReader(new InputStreamReader(is,
				LicenseUtils.ENCODING));
		String line = "";
		try {

			// Each line is signed trimmed and without its line break, so the signer must feed the
			// same non-blank trimmed lines in the same order.
			while ((line = in.readLine()) != null) {

				line = line.trim();
				if (line.length() <= 0) {
					continue;
				}

				// Reading stops at the signature line; lines after it are neither signed nor
				// loaded.
				if (line.startsWith(LicenseUtils.SIGNATURE_PREFIX)) {
					break;
				}

				/*
				 * Update signature object
				 */
				signature.update(line.getBytes(LicenseUtils.ENCODING));

				/*
				 * Insert data
				 */
				int i = line.indexOf('=');
				// A line with no '=' or starting with '=' is signed but not stored; a repeated key
				// keeps its last value.
				if (i > 0) {
					data.put(line.substring(0, i), line.substring(i + 1));
				}

			}

		} finally {
			in.close();
		}

		/*
		 * Verify signature
		 */
		if (line != null) {
			// A bad hex digit throws NumberFormatException; an odd trailing character is dropped.
			verified = signature.verify(LicenseUtils.fromString(line
					.substring(LicenseUtils.SIGNATURE_PREFIX.length())));
		}

		// When no signature line is found, line ends null and the licence is rejected.
		if (!verified) {

			// Clear data
			data.clear();

			// Throw exception
			throw new LicenceException();

		}
	}

	public String getString(String key) {
		return data.get(key);
	}

	public Integer getInteger(String key) {
		String val = data.get(key);
		// A missing or empty value gives null; a non-numeric one throws NumberFormatException.
		return val != null && !val.isEmpty() ? Integer.parseInt(val)
				: null;
	}

}
