/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): DIMSE status codes (PS3.7 Annex C) used here.
 */
package org.dcm4che3.net;

public class Status {

    public static final int Success = 0x0000;
    public static final int Pending = 0xFF00;
    public static final int Cancel = 0xFE00;
    public static final int CoercionOfDataElements = 0xB000;
    public static final int ElementsDiscarded = 0xB006;
    public static final int DataSetDoesNotMatchSOPClassWarning = 0xB007;
    public static final int NoSuchEventType = 0x0113;
    public static final int NoSuchSOPclass = 0x0118;
    public static final int UnrecognizedOperation = 0x0211;

    /** Pending (0xFF00) and pending with warning (0xFF01). */
    public static boolean isPending(int status) {
        return (status & 0xFF00) == Pending;
    }
}
