package org.dcm4che3.io;

/**
 * Stand-in for the dcm4che3 class of this name, written for this project. There is one encoding,
 * {@link #DEFAULT}: sequences and items of undefined length, closed by delimitation items.
 */
public class DicomEncodingOptions {
    public static final DicomEncodingOptions DEFAULT = new DicomEncodingOptions();

    private DicomEncodingOptions() {
    }
}
