package org.dalmevex.dicompasscamera.util;

import org.dalmevex.dicompasscamera.net.AEAddress;

/**
 * Parsing of configuration values.
 */
public class ParserUtils {

	/**
	 * The address stored as AEAddress.toString(), or null when the text is not one (e.g. empty).
	 */
	public static AEAddress parseAEAddress(String value) {
		try {
			// Any IllegalArgumentException from parse means the text is not an address.
			return AEAddress.parse(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
