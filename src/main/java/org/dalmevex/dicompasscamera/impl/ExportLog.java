/*
 * Copies the application log file into every storage root that StorageUtils reports, and counts
 * the attempts and successes for the caller to read afterwards.
 */
package org.dalmevex.dicompasscamera.impl;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.util.StorageUtils;
import org.dalmevex.lib.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportLog {
    private static final Logger log = LoggerFactory.getLogger(ExportLog.class);

    /**
     * Both counters are reset at the start of each export call, so they describe only the latest
     * run.
     */
    private int total;
    private int success;

    public int getTotal() {
        return total;
    }

    public int getSuccess() {
        return success;
    }

    public void export(Context context) {
        total = 0;
        success = 0;

        String[] storageList = StorageUtils.getStorageList(context);
        for (String path : storageList) {
            total++;
            try {
                File dir = new File(path);
                // Spaces are stripped from the literal before the suffix is appended, so the file
                // name contains none.
                File logFile = new File(dir, "Dicompass Camera".replaceAll(" ", "") + "_exported.log");
                FileInputStream in = new FileInputStream(DicompassCamera.LOG_FILE);
                try {
                    IOUtils.copyToFileOutputStream(in, new FileOutputStream(logFile));
                } finally {
                    in.close();
                }
                success++;
            } catch (Throwable e) {
                log.debug("Unable to write log to " + path);
            }
        }
    }
}
