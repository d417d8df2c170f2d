/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): the response commands to one request, read one after the other by the
 * caller.
 */
package org.dcm4che3.net;

import java.io.IOException;
import java.util.LinkedList;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

public class DimseRSP extends DimseRSPHandler {

    private final LinkedList<Attributes> rsps = new LinkedList<Attributes>();
    private boolean closed;
    private Attributes cmd;

    public DimseRSP(int msgId) {
        super(msgId);
    }

    @Override
    public synchronized void onDimseRSP(Association as, Attributes cmd, Attributes data) {
        // Only the command is kept; dcm4che3 also keeps data for getDataset().
        rsps.add(cmd);
        notifyAll();
    }

    @Override
    public synchronized void onClose(Association as) {
        closed = true;
        notifyAll();
    }

    /**
     * Waits for the next response; false after the final one was read or when the association
     * closed without one.
     */
    public synchronized boolean next() throws IOException, InterruptedException {
        if (cmd != null && !Status.isPending(cmd.getInt(Tag.Status, -1)))
            return false;
        while (rsps.isEmpty() && !closed)
            wait();
        if (rsps.isEmpty())
            return false;
        cmd = rsps.removeFirst();
        return true;
    }

    public synchronized Attributes getCommand() {
        return cmd;
    }
}
