package org.dcm4che3.io;

/**
 * Stand-in for the dcm4che3 class of this name, written for this project: names which elements
 * are bulk data. Only {@link #PIXELDATA} is used (by code that nothing calls), and
 * DicomInputStream reads all values into memory.
 */
public class BulkDataDescriptor {
    public static final BulkDataDescriptor PIXELDATA = new BulkDataDescriptor();

    private BulkDataDescriptor() {
    }
}
