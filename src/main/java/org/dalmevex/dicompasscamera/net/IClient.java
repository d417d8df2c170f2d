package org.dalmevex.dicompasscamera.net;

/**
 * DICOM client interface
 *
 */
public interface IClient {
	/**
	 * Connects to remoteAE
	 * @throws AEConnectException
	 */
	void connect(AEAddress remoteAE) throws AEConnectException;
}
