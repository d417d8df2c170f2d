/*
 * Unchecked exception the network classes throw to wrap bind, security and query failures, with or
 * without a cause.
 */
package org.dalmevex.dicompasscamera.net;

/**
 * Exception is fired if internal problem occurs.
 */
public class DicompassNetException extends RuntimeException {

	private static final long serialVersionUID = 4405615336717857718L;

	public DicompassNetException(String message, Throwable t) {
		super(message, t);
	}

	public DicompassNetException(String message) {
		super(message);
	}

}
