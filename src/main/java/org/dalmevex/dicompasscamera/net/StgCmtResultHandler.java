/*
 * Serves incoming storage commitment event reports and passes each one to the listener registered
 * under its transaction UID. Registrations live in a map guarded by synchronizing on the map
 * itself. Every removal notifies waiters, so waitForOutstandingResults can return once the map is
 * empty.
 */
package org.dalmevex.dicompasscamera.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.AssociationStateException;
import org.dcm4che3.net.Commands;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.AbstractDicomService;
import org.dcm4che3.net.service.DicomServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StgCmtResultHandler extends AbstractDicomService {

	private static final Logger logger = LoggerFactory
			.getLogger(StgCmtResultHandler.class);

	private final Map<String, StgCmtListener> outstandingResults = new HashMap<String, StgCmtListener>();

	public StgCmtResultHandler() {
		// Registers for the same SOP class UID that StgCmtRequest uses.
		super("1.2.840.10008.1.20.1");
	}

	@Override
	public void onDimseRQ(Association as, PresentationContext pc, Dimse dimse,
			Attributes cmd, Attributes data) throws IOException {
        // Only N-EVENT-REPORT requests are served. Event type 1 reaches the listener as success
        // and type 2 as failure; any other type is rejected.
        if (dimse != Dimse.N_EVENT_REPORT_RQ)
            throw new DicomServiceException(Status.UnrecognizedOperation);

        int eventTypeID = cmd.getInt(Tag.EventTypeID, 0);
        if (eventTypeID != 1 && eventTypeID != 2)
            throw new DicomServiceException(Status.NoSuchEventType)
            		.setEventTypeID(eventTypeID);

        String tuid = data.getString(Tag.TransactionUID);
        try {
			Attributes rsp = Commands.mkNEventReportRSP(cmd, Status.Success);
			StgCmtListener listener;
			// The lookup is locked, but the callback runs outside the lock, so a slow listener
			// does not hold up other registrations.
			synchronized (outstandingResults) {
				listener = outstandingResults.get(tuid);
			}
			if (listener != null)
				listener.stgCmtRetrieved(cmd.getInt(Tag.EventTypeID, 0) == 1, data);
	        // A success response is written whether or not a listener was found.
	        as.writeDimseRSP(pc, rsp, null);
		} catch (AssociationStateException e) {
			logger.warn("StgCmtResultHandler N-EVENT-RECORD-RSP failed", e);
		} finally {
			// Removal runs even when writing the response fails, so each transaction UID is
			// dispatched at most once and waiters are woken.
			removeOutstandingResult(tuid);
		}
	}

	protected void addOutstandingResult(String tuid, StgCmtListener listener) {
		synchronized (outstandingResults) {
			outstandingResults.put(tuid, listener);
		}
	}

	protected void removeOutstandingResult(String tuid) {
		synchronized (outstandingResults) {
			outstandingResults.remove(tuid);
			outstandingResults.notify();
		}
	}

	/**
	 * Blocks until every registration has been removed; the loop rechecks the map after each
	 * wake-up.
	 */
	public void waitForOutstandingResults() throws InterruptedException {
		synchronized (outstandingResults) {
			while (!outstandingResults.isEmpty()) {
				outstandingResults.wait();
			}
		}
	}

	/**
	 * Same effect as addOutstandingResult; a second registration under one UID replaces the first.
	 */
	public void addStgCmtListener(String tuid, StgCmtListener listener) {
		synchronized (outstandingResults) {
			outstandingResults.put(tuid, listener);
		}
	}
}
