/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): the content of an A-ASSOCIATE-RQ (PS3.8 9.3.2). Association encodes it.
 */
package org.dcm4che3.net.pdu;

import java.util.ArrayList;
import java.util.List;

public class AAssociateRQ {

    private String callingAET;
    private String calledAET;
    /**
     * Starts at 0 here; in dcm4che3 it starts at Connection.DEF_MAX_PDU_LENGTH, 16378.
     */
    private int maxPDULength;
    private final List<PresentationContext> pcs = new ArrayList<PresentationContext>();

    public String getCallingAET() {
        return callingAET;
    }

    public void setCallingAET(String callingAET) {
        this.callingAET = callingAET;
    }

    public String getCalledAET() {
        return calledAET;
    }

    public void setCalledAET(String calledAET) {
        this.calledAET = calledAET;
    }

    /** Maximum P-DATA-TF variable field length this side receives, 0 = unlimited. */
    public int getMaxPDULength() {
        return maxPDULength;
    }

    public void setMaxPDULength(int maxPDULength) {
        this.maxPDULength = maxPDULength;
    }

    public void addPresentationContext(PresentationContext pc) {
        pcs.add(pc);
    }

    public List<PresentationContext> getPresentationContexts() {
        return pcs;
    }

    public int getNumberOfPresentationContexts() {
        return pcs.size();
    }

    public boolean containsPresentationContextFor(String as) {
        for (PresentationContext pc : pcs)
            if (pc.getAbstractSyntax().equals(as))
                return true;
        return false;
    }

    public boolean containsPresentationContextFor(String as, String ts) {
        for (PresentationContext pc : pcs)
            if (pc.getAbstractSyntax().equals(as) && pc.getTransferSyntaxes().contains(ts))
                return true;
        return false;
    }
}
