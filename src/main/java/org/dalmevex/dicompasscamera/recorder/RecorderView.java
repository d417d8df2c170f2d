package org.dalmevex.dicompasscamera.recorder;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.dalmevex.dicompasscamera.impl.Cameras;
import org.dalmevex.dicompasscamera.ui.CameraView;

/**
 * Preview of the HDMI input (camera id 5) in the recorder display; it hands that camera and its
 * parameters to the Recorder.
 */
public class RecorderView extends CameraView {

    public static final int CAMERA_ID = 5;

    public RecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCamera(CAMERA_ID);
    }

    public Camera getCamera() {
        // Opens through Cameras, so it shares the preview's instance. Later calls return the same
        // Camera until it is closed.
        return Cameras.getInstance().open(CAMERA_ID);
    }

    /**
     * Null when the HDMI input cannot be opened.
     */
    public Camera.Parameters getCamParams() {
        Camera camera = getCamera();
        return camera != null ? camera.getParameters() : null;
    }
}
