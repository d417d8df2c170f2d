package org.dalmevex.dicompasscamera.net;

/**
 * No association could be opened with a remote AE; the cause tells why.
 */
public class AEConnectException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by AbstractClient.connect, with the address it tried in the message.
	 */
	public AEConnectException(String message, Throwable cause) {
		super(message, cause);
	}
}
