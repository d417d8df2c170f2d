/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): no accepted presentation context fits the SOP class / transfer syntax.
 */
package org.dcm4che3.net;

import java.io.IOException;

public class NoPresentationContextException extends IOException {

    private static final long serialVersionUID = 1L;

    public NoPresentationContextException(String message) {
        super(message);
    }
}
