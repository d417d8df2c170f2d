/*
 * Small stand-in for the dcm4che3 interface of this name, written for this project (dcm4che3 is
 * served by no registry here): a DIMSE request handler for the SOP classes it names.
 */
package org.dcm4che3.net.service;

import org.dcm4che3.net.DimseRQHandler;

public interface DicomService extends DimseRQHandler {

    String[] getSOPClasses();
}
