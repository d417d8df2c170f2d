package org.dalmevex.dicompasscamera.impl;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the opened cameras, one shared android.hardware.Camera per camera id, so the preview view,
 * the capture source and the recorder all work on the same instance. Id 5 is the HDMI recorder
 * input.
 */
public class Cameras {

    private static final Logger log = LoggerFactory.getLogger(Cameras.class);

    private static final Cameras instance = new Cameras();

    /**
     * Only touched inside the synchronized methods, so guarded by this instance's lock.
     */
    private final Map<Integer, Camera> cameras = new HashMap<Integer, Camera>();

    public static Cameras getInstance() {
        return instance;
    }

    /**
     * Returns the camera already opened for the id, or opens it; null when it cannot be opened.
     */
    public synchronized Camera open(int cameraId) {
        Camera camera = cameras.get(cameraId);
        if (camera == null) {
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                log.error("Unable to open camera " + cameraId, e);
                return null;
            }
            // Only a successful open is stored, so an id that failed is tried again on the next
            // call.
            cameras.put(cameraId, camera);
        }
        return camera;
    }

    public synchronized boolean isOpened(int cameraId) {
        return cameras.containsKey(cameraId);
    }

    /**
     * Releases the camera; the next open opens it again.
     */
    public synchronized void close(int cameraId) {
        Camera camera = cameras.remove(cameraId);
        if (camera != null) {
            camera.release();
        }
    }

    /**
     * Turns the preview to match the display rotation and the camera's mounting (front cameras
     * are mirrored).
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // ROTATION_0 keeps 0.
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the sum is negated. E.g. orientation 270 at display
            // 90 gives (360 - 0) % 360 = 0.
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // The +360 keeps the value non-negative before %. E.g. orientation 90 at display 270
            // gives (90 - 270 + 360) % 360 = 180.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
}
