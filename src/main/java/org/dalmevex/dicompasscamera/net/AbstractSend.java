package org.dalmevex.dicompasscamera.net;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the C-STORE clients: counts the items the remote AE accepted and refused (the
 * response handlers do), and keeps the last error comment.
 */
public abstract class AbstractSend extends AbstractClient {

	private static final Logger log = LoggerFactory.getLogger(AbstractSend.class);

	/**
	 * Written by subclasses and their response handlers; this class never resets them.
	 */
	protected int success;
	protected int errors;
	protected String lastError;

	/**
	 * Sends every item on the open association; the responses may come after it returns.
	 */
	public abstract void send();

	public int getSuccess() {
		return success;
	}

	public int getErrors() {
		return errors;
	}

	public String getLastError() {
		return lastError;
	}

	/**
	 * DIMSE priority of the requests: 0 = MEDIUM.
	 */
	protected int getPriority() {
		// Subclasses can override it with HIGH (1) or LOW (2).
		return 0;
	}

	protected void fireSendStatus(int progress, int success, int errors) {
		log.debug("Send to " + getRemoteApplicationEntityTitle() + ": " + progress + "%, " + success + " sent, "
				+ errors + " failed");
	}
}
