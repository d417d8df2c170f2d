/*
 * Base class for sources driven by a host activity. The activity forwards its lifecycle, key and
 * activity-result callbacks to these hooks, which do nothing here apart from sound setup and
 * release. Subclasses override acquireVideo to start a capture and report each result through
 * OnVideoCaptured. onCreate loads four sounds into a pool that play uses, and onDestroy releases
 * that pool, so sounds can only be played between those two calls. Output files go to the app
 * storage directory, named from the prefix and a timestamp.
 */
package org.dalmevex.dicompasscamera.source;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.KeyEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CameraVideoSource {

    private static final Logger log = LoggerFactory.getLogger(CameraVideoSource.class);

    public enum CapturedVideoType {

        IMAGE, VIDEO
    }

    /**
     * A plain mutable record of one capture. type defaults to IMAGE, and created is the moment the
     * object was built, not when its file was written.
     */
    public static class CapturedVideo {

        public CapturedVideoType type = CapturedVideoType.IMAGE;
        public File file;
        /**
         * Stays 0 unless the built-in camera source marks the grayscale effect that the camera
         * could not apply itself.
         */
        public int effect = 0;
        public Date created = new Date();
    }

    public static interface OnVideoCaptured {

        void onVideoCaptured(CapturedVideo video);
    }

    private SoundPool soundPool;

    protected int focusSound;
    protected int shutterSound;
    protected int recStartSound;
    protected int recStopSound;

    /**
     * The prefix is empty by default, so until setFilePrefix is called every file name starts with
     * an underscore.
     */
    private String prefix = "";

    public void setFilePrefix(final String prefix) {
        this.prefix = prefix;
    }

    public void acquireVideo(Activity activity, OnVideoCaptured onVideoCaptured) {

    }

    public void onStart(final Activity activity) {
        
    }

    public void onStop(final Activity activity) {

    }

    public void onCreate(final Activity activity) {
        // When isMute is true, no pool is made and the sound ids stay 0. play checks isMute again,
        // so as long as both checks give the same answer, the null pool is never touched.
        if (!isMute()) {
            // With at most one stream, starting a new sound can cut off one that is still playing.
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

            focusSound = soundPool.load(activity, R.raw.focus, 1);
            shutterSound = soundPool.load(activity, R.raw.shutter, 1);
            recStartSound = soundPool.load(activity, R.raw.power_on, 1);
            recStopSound = soundPool.load(activity, R.raw.power_off, 1);
        }
    }

    public void onPause(final Activity activity) {

    }

    /**
     * Releases the sound pool that onCreate made; the source is not used after this.
     */
    public void onDestroy(final Activity activity) {
        if (soundPool != null) {
            soundPool.release();
        }
    }

    public void onResume(Activity activity) {

    }

    public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {

    }

    public void onConfigurationChanged(final Activity activity, final Configuration newConfig) {

    }

    public boolean onKeyDown(final Activity activity, int keyCode, final KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(final Activity activity, int keyCode, final KeyEvent event) {
        return false;
    }

    public File createImageFile() {
        return createFile(".jpg");
    }

    public File createVideoFile() {
        return createFile(".mp4");
    }

    private File createFile(final String ext) {
        try {
            // createTempFile puts a unique part between the name and the extension, so two
            // captures in the same second still get different files. Any failure, such as a
            // missing directory, is rethrown unchecked.
            return File.createTempFile(
                    createFileName(),
                    ext,
                    DicompassCamera.STORAGE_DIR
            );
        } catch (final Throwable e) {
            throw new RuntimeException("Unable to create image file", e);
        }
    }

    protected String createFileName() {
        // With prefix "P1" the name is "P1_" followed by the eight-digit date, an underscore and
        // the six-digit time, in the default time zone.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return prefix + "_" + timeStamp;
    }

    protected void play(int soundId) {
        if (!isMute()) {
            // Plays at full volume on both channels, at priority 1, with no loop and at normal
            // rate.
            soundPool.play(soundId, 1, 1, 1, 0, 1);
        }
    }

    protected boolean isMute() {
        return false;
    }

    /**
     * True means the caller may start another operation. Subclasses return false while a capture
     * or recording is running.
     */
    public boolean allowAnotherOp() {
        return true;
    }

    public void stopOperationsInProgress() {

    }

}
