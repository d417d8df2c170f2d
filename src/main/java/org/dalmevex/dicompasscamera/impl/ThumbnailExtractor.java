/*
 * Builds a thumbnail bitmap in the background for the first captured item passed in. For a video,
 * one frame is read under a lock shared by all instances and then scaled to the configured height,
 * keeping its aspect ratio. For an image, loading is left to BitmapUtil with the same target
 * height. @SneakyThrows lets checked exceptions leave doInBackground undeclared, and any other
 * item type yields null.
 */
package org.dalmevex.dicompasscamera.impl;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import lombok.SneakyThrows;

import org.dalmevex.dicompasscamera.source.CameraVideoSource;
import org.dalmevex.dicompasscamera.util.BitmapUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbnailExtractor extends AsyncTask<CameraVideoSource.CapturedVideo, Void, Bitmap> {

    private static final Logger log = LoggerFactory.getLogger(ThumbnailExtractor.class);

    private int thumbnailHeight;

    /**
     * Static, so the lock is shared by every ThumbnailExtractor and only one
     * MediaMetadataRetriever decodes at a time.
     */
    private static Object[] videoExtractorLock = new Object[] {};

    public ThumbnailExtractor(int thumbnailHeight) {
        this.thumbnailHeight = thumbnailHeight;
    }

    @Override
    @SneakyThrows
    protected Bitmap doInBackground(CameraVideoSource.CapturedVideo... videos) {
        Bitmap bitmap = null;
        CameraVideoSource.CapturedVideo item = videos[0];
        switch (item.type) {
            case VIDEO:
                synchronized (videoExtractorLock) {
                    /* Only sequential getFrameAtTime is allowed */
                    MediaMetadataRetriever videoRetriver = new MediaMetadataRetriever();
                    try {
                        videoRetriver.setDataSource(item.file.getAbsolutePath());
                        // A negative time lets the retriever return any frame it treats as
                        // representative instead of one at a set position.
                        bitmap = videoRetriver.getFrameAtTime(-1L);
                    } finally {
                        videoRetriver.release();
                    }
                }
                // Width is scaled by the same factor as the height, e.g. a 1920x1080 frame with
                // thumbnailHeight 120 gives 1920 × 120/1080 = 213.33, truncated to 213.
                int thumbnailWidth = (int)(bitmap.getWidth() * ((double)thumbnailHeight / bitmap.getHeight()));
                log.info("Creating video thumbnail: " + thumbnailWidth + "x" + thumbnailHeight);
                // Because the target keeps the frame's aspect ratio, extractThumbnail scales the
                // frame and crops only the rounding remainder.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbnailWidth, thumbnailHeight);
                break;
            case IMAGE:
                bitmap = BitmapUtil.loadBitmap(item.file, thumbnailHeight);
                break;
        }
        return bitmap;
    }
}
