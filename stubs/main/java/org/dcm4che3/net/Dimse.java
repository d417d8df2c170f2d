/*
 * Small stand-in for the dcm4che3 enum of this name, written for this project (dcm4che3 is served
 * by no registry here): the DIMSE requests, by their Command Field (PS3.7 E.1); a response has
 * the request's value with bit 0x8000 set.
 */
package org.dcm4che3.net;

public enum Dimse {
    C_STORE_RQ(0x0001),
    C_FIND_RQ(0x0020),
    C_ECHO_RQ(0x0030),
    C_CANCEL_RQ(0x0FFF),
    N_EVENT_REPORT_RQ(0x0100);

    private final int commandField;

    Dimse(int commandField) {
        this.commandField = commandField;
    }

    public int commandField() {
        return commandField;
    }

    /** The request of that command field, null for responses and unknown ones. */
    public static Dimse valueOf(int commandField) {
        for (Dimse d : values())
            if (d.commandField == commandField)
                return d;
        // dcm4che3 throws IllegalArgumentException here; this stub returns null.
        return null;
    }
}
