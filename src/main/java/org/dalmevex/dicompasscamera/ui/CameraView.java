package org.dalmevex.dicompasscamera.ui;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.dalmevex.dicompasscamera.impl.Cameras;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preview surface of one camera: once its surface exists it opens the camera through Cameras and
 * starts the preview, and it stops the preview when the surface goes away.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    private static final Logger log = LoggerFactory.getLogger(CameraView.class);

    private int cameraId;
    private volatile boolean previewing;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCamera(int cameraId) {
        this.cameraId = cameraId;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Camera camera = Cameras.getInstance().open(cameraId);
        if (camera == null) {
            // No preview when the camera cannot be opened; Cameras has already logged why.
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // Set only after startPreview succeeded, so a failed start leaves it false.
            previewing = true;
        } catch (Exception e) {
            log.error("Unable to start preview of camera " + cameraId, e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first, so isPreviewing is false even if stopPreview throws.
        previewing = false;
        // The source may have closed the camera already (onStop).
        if (Cameras.getInstance().isOpened(cameraId)) {
            try {
                Cameras.getInstance().open(cameraId).stopPreview();
            } catch (RuntimeException e) {
                log.warn("Unable to stop preview of camera " + cameraId, e);
            }
        }
    }
}
