/*
 * Marks a database that failed to open because another process locks it.
 */
package org.dalmevex.dicompasscamera.db;

public class DBLockedException extends RuntimeException {
    private static final long serialVersionUID = -1517309022025701081L;

    public DBLockedException(Throwable cause) {
        super(cause);
    }
}
