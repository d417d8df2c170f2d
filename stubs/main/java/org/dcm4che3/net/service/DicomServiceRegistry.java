/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): hands each incoming DIMSE request to the service of its SOP class.
 */
package org.dcm4che3.net.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.DimseRQHandler;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.PresentationContext;

public class DicomServiceRegistry implements DimseRQHandler {

    private final Map<String, DicomService> services = new HashMap<String, DicomService>();

    public void addDicomService(DicomService service) {
        for (String cuid : service.getSOPClasses())
            services.put(cuid, service);
    }

    @Override
    public void onDimseRQ(Association as, PresentationContext pc, Dimse dimse, Attributes cmd, Attributes data)
            throws IOException {
        DicomService service = services.get(pc.getAbstractSyntax());
        if (service == null)
            throw new DicomServiceException(Status.NoSuchSOPclass);
        service.onDimseRQ(as, pc, dimse, cmd, data);
    }
}
