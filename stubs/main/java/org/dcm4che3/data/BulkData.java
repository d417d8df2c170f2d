package org.dcm4che3.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * Stand-in for the dcm4che3 class of this name, written for this project: a value kept in a file
 * (a file: URI) at an offset, whose bytes are streamed from the file when the value is written.
 */
public class BulkData implements Value {
    private final String uri;
    private final long offset;
    private final int length;

    /**
     * bigEndian is not kept in this stub, unlike dcm4che3's BulkData, which keeps it.
     */
    public BulkData(String uri, long offset, int length, boolean bigEndian) {
        this.uri = uri;
        this.offset = offset;
        this.length = length;
    }

    public int length() {
        return length;
    }

    /** Copies the length bytes at offset of the file to out. */
    public void writeTo(OutputStream out) throws IOException {
        InputStream in = new FileInputStream(new File(URI.create(uri)));
        try {
            long skip = offset;
            while (skip > 0) {
                long n = in.skip(skip);
                if (n <= 0) {
                    throw new IOException("Cannot skip to " + offset + " in " + uri);
                }
                skip -= n;
            }
            byte[] buf = new byte[8192];
            int left = length;
            while (left > 0) {
                int n = in.read(buf, 0, Math.min(buf.length, left));
                if (n < 0) {
                    throw new IOException(uri + " ends before " + length + " bytes");
                }
                out.write(buf, 0, n);
                left -= n;
            }
        } finally {
            in.close();
        }
    }

    @Override
    public String toString() {
        return uri + "#" + offset + "+" + length;
    }
}
