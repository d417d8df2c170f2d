/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): a DIMSE request failed; Association answers it with this status.
 */
package org.dcm4che3.net.service;

import java.io.IOException;

public class DicomServiceException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int status;
    private int eventTypeID;

    public DicomServiceException(int status) {
        super(String.format("DIMSE status %04X", status));
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public DicomServiceException setEventTypeID(int eventTypeID) {
        this.eventTypeID = eventTypeID;
        return this;
    }
}
