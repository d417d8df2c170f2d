/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): a DICOM AE of a Device, with its title, connections and transfer
 * capabilities; connect() opens an association to a remote AE.
 */
package org.dcm4che3.net;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.net.pdu.AAssociateRQ;

public class ApplicationEntity {

    private String aeTitle;
    private Device device;
    private boolean acceptor;
    private boolean initiator;
    private String[] supportedCharacterSets;
    private final List<Connection> conns = new ArrayList<Connection>();
    private final List<TransferCapability> tcs = new ArrayList<TransferCapability>();

    public ApplicationEntity(String aeTitle) {
        this.aeTitle = aeTitle;
    }

    public String getAETitle() {
        return aeTitle;
    }

    public void setAETitle(String aeTitle) {
        this.aeTitle = aeTitle;
    }

    public Device getDevice() {
        return device;
    }

    void setDevice(Device device) {
        this.device = device;
    }

    public boolean isAssociationAcceptor() {
        return acceptor;
    }

    public void setAssociationAcceptor(boolean acceptor) {
        this.acceptor = acceptor;
    }

    public void setAssociationInitiator(boolean initiator) {
        this.initiator = initiator;
    }

    public void setSupportedCharacterSets(String... charsets) {
        this.supportedCharacterSets = charsets;
    }

    public void addConnection(Connection conn) {
        conns.add(conn);
    }

    public void addTransferCapability(TransferCapability tc) {
        tcs.add(tc);
    }

    /** The transfer capability for that SOP class in that role, or null. */
    public TransferCapability getTransferCapabilityFor(String sopClass, TransferCapability.Role role) {
        for (TransferCapability tc : tcs)
            if (tc.getRole() == role && tc.getSopClass().equals(sopClass))
                return tc;
        return null;
    }

    /**
     * Opens an association from this AE's first connection to the remote AE's first connection.
     * The calling and called AE titles are filled in when the request has none.
     */
    public Association connect(ApplicationEntity remote, AAssociateRQ rq)
            throws IOException, InterruptedException, IncompatibleConnectionException,
            GeneralSecurityException {
        if (!initiator)
            throw new IllegalStateException("AE " + aeTitle + " is no association initiator");
        if (conns.isEmpty() || remote.conns.isEmpty())
            throw new IncompatibleConnectionException("No connection from " + aeTitle + " to " + remote.aeTitle);
        if (rq.getCallingAET() == null)
            rq.setCallingAET(aeTitle);
        if (rq.getCalledAET() == null)
            rq.setCalledAET(remote.aeTitle);
        // dcm4che3 picks the first pair of connections that are compatible in protocol and TLS;
        // this stub always takes the first connection of each AE.
        return Association.connect(this, conns.get(0), remote.conns.get(0), rq);
    }
}
