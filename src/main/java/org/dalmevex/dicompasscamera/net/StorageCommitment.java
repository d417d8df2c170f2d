/*
 * Selects whether storage commitment is requested after data is sent. dataSent does nothing for
 * DONT_REQUEST or when the address or item is null. Otherwise it generates a fresh transaction
 * UID, connects, sends the request and waits for its response on the calling thread, and logs a
 * failed commitment result when one arrives.
 */
package org.dalmevex.dicompasscamera.net;

import android.content.Context;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.NoPresentationContextException;
import org.dalmevex.dicompasscamera.data.WorkingSetItem;
import org.dalmevex.dicompasscamera.dicom.UIDGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum StorageCommitment {

	DONT_REQUEST(false, false),
	REQUEST_SHOW_ERROR(true, false),
	REQUEST_SHOW_ALL(true, true);

	private static final Logger logger = LoggerFactory
			.getLogger(StorageCommitment.class);

	private boolean enabled;
	private boolean showAll;

	private StorageCommitment(boolean enabled, boolean showAll) {
		this.enabled = enabled;
		this.showAll = showAll;
	}

	public void dataSent(final Context context, AEAddress ae, final WorkingSetItem item) {
		if (ae != null && item != null && enabled) {
			String tuid = UIDGenerator.getInstance().generate();
			try {
				StgCmtRequest req = new StgCmtRequest(tuid, item) {
					@Override
					public void stgCmtRetrieved(final boolean success, final Attributes data) {
						if (!success) {
							logger.warn("Storage Commitment not successfull for " + item + "\n" + data);
						}
						if (!StorageCommitment.this.showAll && !success) {

						}
					}
				};
				req.connect(ae);
				try {
					req.send();
				} finally {
					// Close runs in finally, so it happens even when send throws.
					req.close();
				}
			} catch (NoPresentationContextException e) {
				// Treated as the device lacking storage commitment support and logged only as a
				// warning.
				logger.warn("Device " + ae.toString() + " does not support Storage Commitment");
			} catch (Exception e) {
				logger.error("Storage commitment exception", e);
			}
		}
	}
}
