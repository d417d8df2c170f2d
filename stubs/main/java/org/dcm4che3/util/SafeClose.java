package org.dcm4che3.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for the dcm4che3 class of this name, written for this project.
 */
public class SafeClose {
    private SafeClose() {
    }

    /** Closes c if it is not null, ignoring a failure to close. */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignore) {
            }
        }
    }
}
