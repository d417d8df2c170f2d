/*
 * Builds the video source that matches the configured camera type, so callers only deal with the
 * CameraVideoSource base type. For a local camera it also picks a driver from the configured
 * driver constant and passes it, with the camera id and the config, into the local source.
 */
package org.dalmevex.dicompasscamera.source;

import org.dalmevex.dicompasscamera.camdriver.CameraDriver;
import org.dalmevex.dicompasscamera.camdriver.DefaultCameraDriver;
import org.dalmevex.dicompasscamera.camdriver.NikonCoolpixS810cCameraDriver;
import org.dalmevex.dicompasscamera.camdriver.SamsungNXCameraDriver;
import org.dalmevex.dicompasscamera.camdriver.SamsungS4ZoomCameraDriver;
import org.dalmevex.dicompasscamera.config.CameraConfig;

public class CameraImageSourceFactory {

    /**
     * Each camera type maps to exactly one source class, and the method never returns null. A type
     * outside the four listed constants ends in an IllegalArgumentException instead.
     */
    public static CameraVideoSource createCameraImageSource(final CameraConfig cfg) {
        switch (cfg.getCameraType()) {
            case CameraConfig.TYPE_DEFAULT_APP:
                return new DefaultAppCameraVideoSource();
            case CameraConfig.TYPE_LOCAL_CAMERA:
                CameraDriver cameraDriver;
                switch (cfg.getCameraDriver()) {
                    case CameraConfig.DRIVER_NIKON_COOLPIX_S810c:
                        cameraDriver = new NikonCoolpixS810cCameraDriver();
                        break;
                    case CameraConfig.DRIVER_SAMSUNG_GALAXY_S4_ZOOM:
                        cameraDriver = new SamsungS4ZoomCameraDriver();
                        break;
                    case CameraConfig.DRIVER_SAMSUNG_NX:
                        cameraDriver = new SamsungNXCameraDriver();
                        break;
                    // An unrecognised driver value does not fail the way an unknown camera type
                    // does. It quietly falls back to the default driver.
                    default:
                        cameraDriver = new DefaultCameraDriver();
                }
                return new LocalCameraVideoSource(cfg.getCameraId(), cameraDriver, cfg);
            case CameraConfig.TYPE_DICOMPASS_RECORDER:
                return new DicompassRecorderSource(cfg);
            case CameraConfig.TYPE_FLASHAIR:
                return new FlashAirSource(cfg);
            default:
                throw new IllegalArgumentException("Invalid camera type: " + cfg.getCameraType());
        }
    }
}
