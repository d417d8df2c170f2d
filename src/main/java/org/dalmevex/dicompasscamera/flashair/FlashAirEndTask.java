/*
 * After capture, lists the card again and downloads each JPEG missing from the start snapshot into
 * a new image file from the video source. It then stores those files in the context and can delete
 * them from the card. FlashAirBeginTask must have stored the start list first. Progress is
 * published both as a percentage and as each finished File. Any failure other than a single delete
 * returns false.
 */
package org.dalmevex.dicompasscamera.flashair;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dalmevex.dicompasscamera.source.CameraVideoSource;
import org.dalmevex.dicompasscamera.task.DefaultTask;
import org.dalmevex.lib.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlashAirEndTask extends DefaultTask<FAContext, Object, Boolean> {
    private static final Logger log = LoggerFactory.getLogger(FlashAirEndTask.class);

    private CameraVideoSource videoSource;
    private boolean deleteFiles;

    public FlashAirEndTask(Context context, CameraVideoSource videoSource, boolean deleteFiles) {
        super(context);
        this.videoSource = videoSource;
        this.deleteFiles = deleteFiles;
    }

    /**
     * Returns 0 for an empty list.
     */
    private long getTotalSize(List<FileInfo> files) {
        long total = 0l;
        for (FileInfo fi : files) {
            total += fi.getFileSize();
        }
        return total;
    }

    @Override
    protected Boolean doInBackground(FAContext... flashAirContexts) {
        try {
            if (flashAirContexts.length != 1) {
                throw new IllegalArgumentException("Invalid usage, only one FlashAirContext allowed");
            }

            FAContext context = flashAirContexts[0];

            List<FileInfo> onStartFileNames = context.getOnStartFileNames();
            // Null means the start listing was never stored.
            if (onStartFileNames == null) {
                throw new IllegalStateException("FlashAirStartTask was not runned firstly");
            }

            List<FileInfo> onEndFileNames;
            try {
                onEndFileNames = new FAListFiles(context.getDirectory()).execute(context).getFileNames();
            } catch (Exception e) {
                log.error("Unable to list file from FlashAir", e);
                return false;
            }

            List<FileInfo> newFileItems = new ArrayList<>();

            for (FileInfo fileItem : onEndFileNames) {
                // The check ignores case, so ".JPG" and ".Jpeg" pass. Other files are skipped even
                // when they are new.
                if (!fileItem.getFileName().toLowerCase().endsWith(".jpg") && !fileItem.getFileName().toLowerCase().endsWith(".jpeg")) {
                    log.warn("Unsupported FlashAir file format: " + fileItem.getFileName() + ", only JPEG are supported");
                    continue;
                }

                // contains uses FileInfo equality on path and size, so a file whose size changed
                // since the snapshot counts as new.
                if (!onStartFileNames.contains(fileItem)) {
                    newFileItems.add(fileItem);
                }
            }

            List<File> newFiles = new ArrayList<File>();
            List<FileInfo> newFileNames = new ArrayList<FileInfo>();

            if (!newFileItems.isEmpty()) {
                final long totalSize = getTotalSize(newFileItems);
                // A one-element array lets the anonymous listener update the running total from
                // inside.
                final long[] doneBytes = {0l};
                for (FileInfo fileItem : newFileItems) {
                    // Each downloaded item gets its own new destination file.
                    File file = videoSource.createImageFile();
                    log.info("Starting to download " + fileItem.getFileName() + " (" + StringUtils.bytes(fileItem.getFileSize()) + ")");
                    // This holds the bytes of earlier files, and the listener adds the current
                    // file's count. For files of 300 and 700 bytes (total 1000), a report of 350
                    // during the second file gives 650, which is 65%.
                    final long currentDoneBytes = doneBytes[0];
                    FlashAirUtils.download(context, "http://" + context.getHost() + fileItem.getFileName(), file, new FlashAirUtils.DownloadListener() {
                        @Override
                        public void downloadStatus(long bytes) {
                            doneBytes[0] = currentDoneBytes + bytes;
                            // Multiplying before dividing keeps the integer percentage from
                            // truncating to 0.
                            publishProgress((int) (doneBytes[0] * 100l / totalSize));
                        }
                    });
                    newFiles.add(file);
                    newFileNames.add(fileItem);
                    // Publishes the finished File itself, which is why the progress type is
                    // Object.
                    publishProgress(file);
                }
            }

            // Stored even when empty. If a download throws, the outer catch returns false first,
            // so nothing is stored.
            context.setNewFiles(newFiles);

            log.debug("FlashAir delete files: " + deleteFiles);
            if (deleteFiles) {
                // Only files downloaded in this run are deleted. Each failure is logged and the
                // loop goes on to the next file.
                for (FileInfo fileInfo : newFileNames) {
                    try {
                        if (!new FADeleteFile(fileInfo.getFileName()).execute(context).isSuccess()) {
                            log.error("Unable to delete file " + fileInfo.getFileName());
                        }

                    } catch (Throwable t) {
                        log.error("Unable to delete file " + fileInfo.getFileName(), t);
                    }
                }
            }

            return true;

        } catch (Throwable t) {
            log.error("Error while communicating with FlashAir", t);
            return false;
        }
    }

}
