package org.dalmevex.license;

/**
 * Exception thrown if licence not valid
 * 
 */
public class LicenceException extends RuntimeException {

	/**
	 * Unchecked and carries no message; thrown when the licence signature does not verify.
	 */
	private static final long serialVersionUID = -2774558293004430362L;

}
