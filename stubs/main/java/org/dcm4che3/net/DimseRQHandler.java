/*
 * Small stand-in for the dcm4che3 interface of this name, written for this project (dcm4che3 is
 * served by no registry here): handles a DIMSE request that arrived on an accepted association.
 */
package org.dcm4che3.net;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.pdu.PresentationContext;

public interface DimseRQHandler {

    void onDimseRQ(Association as, PresentationContext pc, Dimse dimse, Attributes cmd, Attributes data)
            throws IOException;
}
