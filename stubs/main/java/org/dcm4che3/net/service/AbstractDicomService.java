/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): base of a DicomService for fixed SOP classes.
 */
package org.dcm4che3.net.service;

public abstract class AbstractDicomService implements DicomService {

    private final String[] sopClasses;

    protected AbstractDicomService(String... sopClasses) {
        this.sopClasses = sopClasses;
    }

    @Override
    public String[] getSOPClasses() {
        return sopClasses;
    }
}
