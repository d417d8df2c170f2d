/*
 * Marks a database that failed to open because of a checksum error.
 */
package org.dalmevex.dicompasscamera.db;

public class CorruptedDBException extends RuntimeException {
    private static final long serialVersionUID = -8092156497655670479L;

    public CorruptedDBException(Throwable cause) {
        super(cause);
    }
}
