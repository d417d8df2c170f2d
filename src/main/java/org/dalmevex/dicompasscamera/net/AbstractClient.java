package org.dalmevex.dicompasscamera.net;

import java.io.IOException;

import org.dcm4che3.net.Association;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dalmevex.lib.db.AbstractCancellable;

/**
 * Base of the DICOM clients (SCU): opens an association through DicompassAE with the
 * presentation contexts the subclass proposes, and on close() releases it once every outstanding
 * response has come.
 */
public abstract class AbstractClient extends AbstractCancellable implements IClient {

	/**
	 * The open association, null until connect() succeeded.
	 */
	protected Association assoc;
	private String remoteAET;

	@Override
	public void connect(AEAddress remoteAE) throws AEConnectException {
		// Set before connecting, so getRemoteApplicationEntityTitle names the AE even when the
		// connect fails.
		remoteAET = remoteAE.getAet();
		AAssociateRQ req = new AAssociateRQ();
		initAssociateReq(req);
		try {
			assoc = DicompassAE.getInstance().connect(DicompassAE.createRemoteAE(remoteAE), req);
		} catch (Exception e) {
			throw new AEConnectException("Unable to connect to " + remoteAE, e);
		}
	}

	/**
	 * Adds the presentation contexts to propose.
	 */
	protected abstract void initAssociateReq(AAssociateRQ req);

	/**
	 * Waits for the outstanding responses, then releases the association.
	 */
	public void close() throws IOException, InterruptedException {
		// Without a successful connect there is nothing to wait for or release.
		if (assoc != null) {
			try {
				// release runs even if the wait is interrupted or fails, so the association is not
				// left open.
				assoc.waitForOutstandingRSP();
			} finally {
				assoc.release();
			}
		}
	}

	public String getRemoteApplicationEntityTitle() {
		return remoteAET;
	}
}
