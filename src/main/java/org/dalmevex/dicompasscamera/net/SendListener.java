package org.dalmevex.dicompasscamera.net;

/**
 * Send listener to display status of the send operation
 *
 */
public interface SendListener {

	/**
	 * The callback for the status
	 * 
	 * @param progress
	 *            the progress of the send operation
	 * @param success
	 *            the number of successful sent items
	 * @param error
	 *            the number of failed items
	 */
	public void sendStatus(int progress, int success, int error);

}
