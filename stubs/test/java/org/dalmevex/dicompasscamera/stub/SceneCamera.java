package org.dalmevex.dicompasscamera.stub;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * STAND-IN for the camera device: Robolectric's fake camera (ShadowCamera) with a scene in front
 * of it. Every camera id is a back camera mounted like a phone's, with flash modes auto, on, off
 * and torch, zoom steps 0 to 4 and an autofocus that succeeds; a picture delivers the bytes of
 * the JPEG file named by the system property camera.scene (default: scene.jpg on the test
 * classpath). A test can mark it in use by another app (inUse), so opening it fails.
 * src/test/resources/robolectric.properties registers it for the tests and the start.
 */
@Implements(Camera.class)
public class SceneCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    /**
     * Set by a test while another app holds the camera: opening it then fails, as on a device.
     */
    public static volatile boolean inUse;

    @Implementation
    protected static Camera open(int cameraId) {
        if (inUse) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters params = super.getParameters();
        if (params.getMaxZoom() == 0) {
            shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON,
                    Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            params.set("zoom-supported", "true");
            params.set("max-zoom", 4);
            params.set("zoom-ratios", "100,150,200,300,400");
            params.setZoom(0);
        }
        return params;
    }

    /**
     * Focusing succeeds; the answer comes on the main looper, like a device's camera events.
     */
    @Implementation
    @Override
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAutoFocus(true, camera);
            }
        });
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    /**
     * Like a device, the shot stops the preview; only the JPEG callback gets data.
     */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        stopPreview();
        if (jpeg != null) {
            // The JPEG callback runs before takePicture returns in this stub, unlike Android,
            // which delivers it later through the camera's event handler.
            jpeg.onPictureTaken(scene(), camera);
        }
    }

    private static byte[] scene() {
        try {
            String path = System.getProperty("camera.scene");
            return Files.readAllBytes(path != null ? Paths.get(path) : Paths.get(SceneCamera.class.getResource("/scene.jpg").toURI()));
        } catch (Exception e) {
            throw new RuntimeException("Unable to read the camera scene", e);
        }
    }
}
