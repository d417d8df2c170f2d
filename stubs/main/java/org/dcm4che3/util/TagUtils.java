package org.dcm4che3.util;

/**
 * Stand-in for the dcm4che3 class of this name, written for this project.
 */
public class TagUtils {
    private TagUtils() {
    }

    /** The low 16 bits as four upper-case hex digits, e.g. 0xB000 gives "B000". */
    public static String shortToHexString(int n) {
        return String.format("%04X", n & 0xFFFF);
    }
}
