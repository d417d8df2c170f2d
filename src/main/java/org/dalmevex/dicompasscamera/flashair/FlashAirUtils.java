/*
 * Shared HTTP timeouts and a streaming download of one card file. download sends a GET with the
 * same Basic-auth rule as FACommand and copies the body into the given file in chunks of up to
 * 4096 bytes. After each chunk it reports the running byte count to an optional listener. The
 * connection and both streams are released in finally blocks. Any failure is rethrown as a
 * RuntimeException naming the URL.
 */
package org.dalmevex.dicompasscamera.flashair;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FlashAirUtils {
    /**
     * Both timeouts are in milliseconds: 15 s to connect and 30 s between reads.
     */
    public static final int CONNECT_TIMEOUT = 15000;
    public static final int READ_TIMEOUT = 30000;

    /**
     * Receives the cumulative byte count of the current download, not the size of each chunk, on
     * the downloading thread.
     */
    public interface DownloadListener {
        public void downloadStatus(long bytes);
    }

    /**
     * The file is overwritten from the start, since the stream is opened without append.
     */
    public static void download(FAContext context, String url, File file, DownloadListener downloadListener) {
        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);

            try {
                if (context.getUsername() != null && !context.getUsername().isEmpty()
                        && context.getPassword() != null && !context.getPassword().isEmpty()) {
                    String authorizationString = "Basic " + Base64.encodeToString((context.getUsername()
                            + ":" + context.getPassword()).getBytes(), Base64.NO_WRAP);
                    conn.setRequestProperty("Authorization", authorizationString);
                }

                InputStream is = conn.getInputStream();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    byte[] buf = new byte[4096];
                    int i;
                    long total = 0;
                    // read blocks until data arrives or the stream ends, and at the end it returns
                    // -1, which stops the loop.
                    while ((i = is.read(buf)) > 0) {
                        fos.write(buf, 0, i);
                        // A 10000-byte body read in full chunks reports 4096, then 8192, then
                        // 10000.
                        total += i;
                        if (downloadListener != null) {
                            downloadListener.downloadStatus(total);
                        }
                    }
                } finally {
                    // Flushed and synced to disk before closing, so the file is complete on
                    // storage when the method returns, even if the copy was cut short. Both
                    // streams are closed even if a step fails.
                    try {
                        if (fos != null) {
                            fos.flush();
                            fos.getFD().sync();
                        }
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                        // The input stream is closed even if closing the file stream throws.
                        is.close();
                    }
                }
            } finally {
                // Runs after both streams are closed, whether the copy succeeded or failed.
                conn.disconnect();
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to load response from URL: " + url, e);
        }
    }
}
