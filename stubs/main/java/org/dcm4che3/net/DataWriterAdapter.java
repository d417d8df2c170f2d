/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): writes an Attributes data set in the negotiated transfer syntax.
 */
package org.dcm4che3.net;

import java.io.IOException;
import java.io.OutputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.io.DicomOutputStream;

public class DataWriterAdapter implements DataWriter {

    private final Attributes data;

    public DataWriterAdapter(Attributes data) {
        this.data = data;
    }

    @Override
    public void writeTo(OutputStream out, String tsuid) throws IOException {
        new DicomOutputStream(out, tsuid).writeDataset(null, data);
    }
}
