/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): receives the responses to one DIMSE request, identified by its message ID.
 * Association does the bookkeeping (outstanding requests); subclasses look at the responses.
 */
package org.dcm4che3.net;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.pdu.PresentationContext;

public class DimseRSPHandler {

    private final int msgId;
    private PresentationContext pc;

    public DimseRSPHandler(int msgId) {
        this.msgId = msgId;
    }

    public int getMessageID() {
        return msgId;
    }

    void setPC(PresentationContext pc) {
        this.pc = pc;
    }

    /** Called on the association's reading thread for each response (pending and final). */
    public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
    }

    /** Called when the association closes before the final response came. */
    public void onClose(Association as) {
    }

    /** Sends a C-CANCEL-RQ for this request. */
    public void cancel(Association as) throws IOException {
        as.writeDimse(pc, Commands.mkCCancelRQ(msgId), null);
    }
}
