/*
 * Small stand-in for the dcm4che3 interface of this name, written for this project (dcm4che3 is
 * served by no registry here): writes the data set of a DIMSE message to the P-DATA stream.
 */
package org.dcm4che3.net;

import java.io.IOException;
import java.io.OutputStream;

public interface DataWriter {

    void writeTo(OutputStream out, String tsuid) throws IOException;
}
