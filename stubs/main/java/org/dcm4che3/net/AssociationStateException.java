/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): a DIMSE message was to be written on an association that is not open.
 */
package org.dcm4che3.net;

import java.io.IOException;

public class AssociationStateException extends IOException {

    private static final long serialVersionUID = 1L;

    public AssociationStateException(String message) {
        super(message);
    }
}
