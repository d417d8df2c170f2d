package org.dalmevex.dicompasscamera.source;

import org.dalmevex.dicompasscamera.camdriver.CameraDriver;
import org.dalmevex.dicompasscamera.camdriver.DefaultCameraDriver;
import org.dalmevex.dicompasscamera.camdriver.NikonCoolpixS810cCameraDriver;
import org.dalmevex.dicompasscamera.camdriver.SamsungNXCameraDriver;
import org.dalmevex.dicompasscamera.camdriver.SamsungS4ZoomCameraDriver;
import org.dalmevex.dicompasscamera.config.CameraConfig;

public class CameraImageSourceFactory {

    /**
     * Builds the source selected by the configured camera type. Types 0 to 3 are accepted; any
     * other value throws IllegalArgumentException, so a new type needs a case here.
     */
    public static CameraVideoSource createCameraImageSource(final CameraConfig cfg) {
        switch (cfg.getCameraType()) {
            case 0:
                return new DefaultAppCameraVideoSource();
            case 1:
                CameraDriver cameraDriver;
                // The driver code is only read for type 1. Unknown driver codes, including 0, fall
                // back to the default driver instead of failing.
                switch (cfg.getCameraDriver()) {
                    case 3:
                        cameraDriver = new NikonCoolpixS810cCameraDriver();
                        break;
                    case 2:
                        cameraDriver = new SamsungS4ZoomCameraDriver();
                        break;
                    case 1:
                        cameraDriver = new SamsungNXCameraDriver();
                        break;
                    default:
                        cameraDriver = new DefaultCameraDriver();
                }
                return new LocalCameraVideoSource(cfg.getCameraId(), cameraDriver, cfg);
            case 2:
                return new DicompassRecorderSource(cfg);
            case 3:
                return new FlashAirSource(cfg);
            default:
                throw new IllegalArgumentException("Invalid camera type: " + cfg.getCameraType());
        }
    }
}
