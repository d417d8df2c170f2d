/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): the remote AE offers no connection to connect to.
 */
package org.dcm4che3.net;

public class IncompatibleConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public IncompatibleConnectionException(String message) {
        super(message);
    }
}
