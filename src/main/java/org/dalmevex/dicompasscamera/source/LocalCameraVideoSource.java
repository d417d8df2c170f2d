/*
 * Runs the device's built-in camera for the patient images screen and turns its events into saved
 * pictures. acquireVideo puts a CameraFragment into the activity's layout and registers this
 * object for its events; the driver is registered in the constructor. onCreate, onStart and onStop
 * probe the camera features, open and configure the camera, and close it. cameraEventOcured routes
 * focus, zoom, flash and shoot events to private helpers. Those helpers share the busy flag and
 * the autofocus state (focusing, focusedTime, cancelFocusTimer), which keep captures from
 * overlapping and decide whether a shot must refocus first.
 */
package org.dalmevex.dicompasscamera.source;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.activity.CameraFragment;
import org.dalmevex.dicompasscamera.activity.PatientImagesActivity;
import org.dalmevex.dicompasscamera.camdriver.CameraDriver;
import org.dalmevex.dicompasscamera.camdriver.CameraEvent;
import org.dalmevex.dicompasscamera.camdriver.CameraEventListener;
import org.dalmevex.dicompasscamera.config.CameraConfig;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;
import org.dalmevex.dicompasscamera.impl.CamPictureSize;
import org.dalmevex.dicompasscamera.impl.Cameras;
import org.dalmevex.dicompasscamera.impl.ImageResolution;
import org.dalmevex.dicompasscamera.util.UIUtils;
import org.dalmevex.lib.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camera source. This originates frames captured locally by the built-in camera.
 */
public class LocalCameraVideoSource extends CameraVideoSource implements CameraEventListener {

    /**
     * Milliseconds used twice: as the delay before a completed autofocus is cancelled, and as the
     * age after which the last focus counts as stale, so shoot refocuses before taking the
     * picture.
     */
    private static final int CANCEL_FOCUS_TIME = 3000;
    /**
     * Largest allowed absolute difference between a picture size's short/long side ratio and the
     * screen's. For example, a 1080x1920 screen gives 0.5625, so 1280x720 (0.5625) passes, while
     * 1600x1200 (0.75, off by 0.1875) does not.
     */
    private static final double RATIO_TOLERANCE = 0.05;

    private static final Logger log = LoggerFactory.getLogger(LocalCameraVideoSource.class);

    /**
     * Set in onCreate from the package manager's feature list; they gate the FOCUS and FLASH
     * events and the autofocus done before a shot.
     */
    private boolean focusSupported;
    private boolean flashSupported;

    /**
     * Pending task that cancels autofocus; it is replaced after each focus completion and sets
     * itself to null when it runs.
     */
    private Timer cancelFocusTimer;

    /**
     * Wall-clock time of the last successful autofocus. It starts at 0, so the first shot on an
     * autofocus camera always refocuses.
     */
    private long focusedTime;
    /**
     * True from focus() until its callback runs; shoot checks it so it does not start a second
     * autofocus over one still running.
     */
    private boolean focusing;
    private CameraFragment fragment;
    private FragmentTransaction fragmentTransaction;
    /**
     * Callback passed to acquireVideo; it receives the CapturedVideo only after its file has been
     * written.
     */
    private OnVideoCaptured onVideoCaptured;
    /**
     * Set only when grayscale is configured but the camera lacks a mono effect; each captured
     * image then gets this value in its effect field instead.
     */
    private Integer applyEffect = null;

    /**
     * True while a capture is in progress. shoot uses it to let only one capture run, and focus()
     * does nothing while it is set.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);
    private int cameraId;
    private CameraDriver cameraDriver;

    private CameraConfig cameraConfig;

    /**
     * Registering with the driver makes driver events (such as hardware keys) arrive at
     * cameraEventOcured, just as the fragment's events do once acquireVideo runs.
     */
    public LocalCameraVideoSource(int cameraId, CameraDriver cameraDriver, CameraConfig cameraConfig) {
        this.cameraId = cameraId;
        this.cameraDriver = cameraDriver;
        this.cameraConfig = cameraConfig;

        cameraDriver.addCameraEventListener(this);
    }

    /**
     * The activity must be a PatientImagesActivity, because the casts below need it. The add-photo
     * button is hidden, and the fragment is added over layout_root_images with this object
     * listening to its events.
     */
    @Override
    public void acquireVideo(final Activity activity, OnVideoCaptured onVideoCaptured) {

        this.onVideoCaptured = onVideoCaptured;

        fragment = CameraFragment.newInstance(cameraId, cameraDriver.isOpticZoomSoftwareAware());
        fragment.addCameraEventListener(this);

        ((PatientImagesActivity) activity).setAddPhotoButtonVisibility(false);
        fragmentTransaction = ((PatientImagesActivity) activity).getSupportFragmentManager().beginTransaction();
        fragmentTransaction
                .add(R.id.layout_root_images, fragment)
                .commit();
    }

    /**
     * Splits the action bar height into equal top and bottom margins on the image panel. For
     * example, a 96 px bar gives 48 px above and 48 px below. With no action bar, or a height not
     * yet measured (0), the height falls back to 60, which gives 30 px each.
     */
    private void updateViewPanelSize(Activity activity) {
        View viewPanel = activity.findViewById(R.id.layout_root_images);

        int height = 60;
        ActionBar ab = activity.getActionBar();
        if (ab != null) {
            height = ab.getHeight();
        }
        if (height <= 0) {
            height = 60;
        }

        UIUtils.setMargins(viewPanel, 0, height / 2, 0, height / 2);

        viewPanel.requestLayout();
    }

    /**
     * After a rotation the camera's display orientation is set again before the margins are
     * recomputed; if the camera cannot be opened, only the margins change.
     */
    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        super.onConfigurationChanged(activity, newConfig);
        Camera camera = Cameras.getInstance().open(cameraId);
        if (camera != null) {
            Cameras.setCameraDisplayOrientation(activity, cameraId, camera);
        }
        updateViewPanelSize(activity);
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);

        // Feature flags are read once here, so onStart and the event handlers can rely on them
        // afterwards.
        PackageManager packageMan = activity.getPackageManager();

        focusSupported = packageMan.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        flashSupported = packageMan.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        updateViewPanelSize(activity);

        // Keep the screen on
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Tries three tiers in turn over the sizes in CamPictureSize's natural order. First it takes
     * the first size that matches the ratio within the tolerance and does not exceed the requested
     * resolution's max size. Failing that, it takes the first size within the max size, ignoring
     * the ratio. Otherwise it takes the first sorted size. It returns null only when the camera
     * reports no picture sizes.
     */
    private CamPictureSize selectBestPictureSize(Camera.Parameters params, ImageResolution requestedRes, double ratio, double ratioTolerance) {
        List<CamPictureSize> sizes = new ArrayList<CamPictureSize>();
        for (Camera.Size size : params.getSupportedPictureSizes()) {
            sizes.add(new CamPictureSize(size.width, size.height));
        }

        if (!sizes.isEmpty()) {
            Collections.sort(sizes);

            for (CamPictureSize size : sizes) {
                // Short side over long side makes the ratio independent of orientation: 4000x3000
                // and 3000x4000 both give 0.75.
                double sizeRatio = (double) Math.min(size.getWidth(), size.getHeight()) / (double) Math.max(size.getWidth(), size.getHeight());
                log.info("Size: " + size.getWidth() + "x" + size.getHeight() + " ratio: " + sizeRatio + " req: " + ratio);
                if (Math.abs(sizeRatio - ratio) <= ratioTolerance && size.getMaxSize() <= requestedRes.getMaxSize()) {
                    return size;
                }
            }
            log.info("Size not selected");
            // Fall back to the first size not exceeding the requested resolution, ignoring the ratio
            for (CamPictureSize size : sizes) {
                if (size.getMaxSize() <= requestedRes.getMaxSize()) {
                    return size;
                }
            }
            return sizes.get(0);
        }

        return null;
    }

    /**
     * Uses the same short/long convention as the size ratios, so portrait and landscape screens
     * compare equally.
     */
    private double getScreenRatio(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return (double) Math.min(size.x, size.y) / (double) Math.max(size.x, size.y);
    }

    /**
     * If the camera cannot be opened, only a dismissible dialog is shown and nothing is
     * configured. Otherwise orientation, picture size, flash and color effect are set in one
     * Parameters object and applied once at the end. If that final setParameters fails, the error
     * is logged and the method returns normally.
     */
    @Override
    public void onStart(Activity activity) {
        Camera camera = Cameras.getInstance().open(cameraId);
        if (camera == null) {
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.unable_to_open_camera))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    })
                    .create()
                    .show();
        } else {

            Cameras.setCameraDisplayOrientation(activity, cameraId, camera);

            Camera.Parameters params = camera.getParameters();

            // The resolution name comes from the application's OutputDataConfig and is turned into
            // an ImageResolution with valueOf.
            ImageResolution resolution = ImageResolution.valueOf(((DicompassCamera) activity.getApplication()).getConfig().get(OutputDataConfig.class).getResolution());

            CamPictureSize size = selectBestPictureSize(params, resolution, getScreenRatio(activity), RATIO_TOLERANCE);
            // A null size means no supported sizes were reported; the camera then keeps its
            // current picture size.
            if (size != null) {
                params.setPictureSize(size.getWidth(), size.getHeight());
            }

            // Configured OFF or TORCH modes fall back to AUTO when the camera lacks them. If AUTO
            // is missing as well, the flash mode is left unchanged. getSupportedFlashModes can
            // return null, so every branch checks for null first.
            boolean autoFlashSupported = params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO);
            switch (cameraConfig.getFlashMode()) {
                case CameraConfig.FLASH_OFF:
                    if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else if (autoFlashSupported) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    }
                    break;
                case CameraConfig.FLASH_TORCH:
                    if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else if (autoFlashSupported) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    }
                    break;
                default:
                    if (autoFlashSupported) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    }
                    break;
            }

            switch (cameraConfig.getEffect()) {
                case CameraConfig.EFFECT_GRAYSCALE:
                    if (params.getSupportedColorEffects() != null && params.getSupportedColorEffects().contains(Camera.Parameters.EFFECT_MONO)) {
                        params.setColorEffect(Camera.Parameters.EFFECT_MONO);
                    } else {
                        log.warn("Grayscale effect is not supported on this camera");
                        // The camera cannot do mono, so its effect is set to none and the
                        // grayscale request is stored for the captured images instead.
                        applyEffect = CameraConfig.EFFECT_GRAYSCALE;
                        params.setColorEffect(Camera.Parameters.EFFECT_NONE);
                    }
                    break;
                default:
                    params.setColorEffect(Camera.Parameters.EFFECT_NONE);
                    break;
            }

            try {
                camera.setParameters(params);
            } catch (Exception e) {
                log.error("Unable to set camera parameters", e);
            }
        }
    }

    @Override
    public void onStop(Activity activity) {
        // Releases the camera opened in onStart for this camera id.
        Cameras.getInstance().close(cameraId);
    }

    // ---------------------------------------------------------------------------------------------
    // Driver key handling
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean onKeyDown(final Activity activity, int keyCode, KeyEvent event) {
        // Keys go to the driver, which may turn them into camera events; the return value tells
        // the activity whether the key was consumed.
        return cameraDriver.onKeyDown(activity, keyCode, event);
    }

    @Override
    public boolean onKeyUp(final Activity activity, int keyCode, KeyEvent event) {
        return cameraDriver.onKeyUp(activity, keyCode, event);
    }


    // ---------------------------------------------------------------------------------------------
    // Camera control
    // ---------------------------------------------------------------------------------------------

    private void focus() {
        // Any running focus is cancelled before a new one starts. On success, the focus sound
        // plays and focusedTime is recorded. Every completion, success or not, schedules a
        // cancelAutoFocus CANCEL_FOCUS_TIME later, but only if the camera is still open then.
        if (!busy.get()) {
            focusing = true;
            final Camera camera = Cameras.getInstance().open(cameraId);
            if (camera != null) {
                try {
                    camera.cancelAutoFocus();
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            focusing = false;
                            if (success) {
                                play(focusSound);
                                focusedTime = System.currentTimeMillis();
                            }
                            // The previous timer is cancelled, so only the latest completion's
                            // cancel task can fire.
                            Timer oldCancelFocusTimer = cancelFocusTimer;
                            if (oldCancelFocusTimer != null) {
                                oldCancelFocusTimer.cancel();
                            }
                            cancelFocusTimer = new Timer();
                            cancelFocusTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (Cameras.getInstance().isOpened(cameraId)) {
                                        camera.cancelAutoFocus();
                                    }
                                    cancelFocusTimer = null;
                                }
                            }, CANCEL_FOCUS_TIME);
                        }
                    });
                } catch (Throwable t) {
                    log.warn("Autofocus failed", t);
                    // If autofocus throws, restarting the preview brings the camera back to a
                    // previewing state; a failure there is only logged.
                    try {
                        camera.stopPreview();
                        camera.startPreview();
                    } catch (Throwable e1) {
                        log.warn("Unable to restart previewing");
                    }
                }
            }
        }
    }

    /**
     * Moves the zoom one step. A target outside 0..getMaxZoom is ignored: at zoom 0, ZOOM_OUT
     * would give -1 and nothing changes.
     */
    private void zoom(int dir) {
        Camera camera = Cameras.getInstance().open(cameraId);
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            int newZoom = params.getZoom() + dir;
            if (newZoom >= 0 && newZoom <= params.getMaxZoom()) {
                params.setZoom(newZoom);
                camera.setParameters(params);
            }
        }
    }

    /**
     * The shutter callback plays the shutter sound. The last callback receives the JPEG bytes,
     * which an AsyncTask writes to the image's file off the UI thread. The preview has to be
     * started again after takePicture, or the camera stays stopped after the shot.
     */
    private void shoot(final Camera camera, final CapturedVideo image) {
        try {
            camera.takePicture(new Camera.ShutterCallback() {
                                   @Override
                                   public void onShutter() {
                                       play(shutterSound);
                                   }
                               }, null, null,
                    new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(final byte[] data, final Camera camera) {
                            new AsyncTask<File, Void, File>() {
                                @Override
                                protected File doInBackground(File... params) {
                                    try {
                                        InputStream input = new ByteArrayInputStream(data);
                                        OutputStream output = new BufferedOutputStream(new FileOutputStream(params[0]));
                                        IOUtils.copy(input, output);

                                        // This records the grayscale fallback chosen in onStart on
                                        // the image.
                                        if (applyEffect != null) {
                                            image.effect = applyEffect;
                                        }

                                        camera.startPreview();
                                    } catch (IOException e) {
                                        log.error("Unable to write data to: " + image.file, e);
                                        camera.startPreview();
                                        return null;
                                    } finally {
                                        // busy is cleared even when the write fails, so the next
                                        // SHOOT event is accepted.
                                        busy.set(false);
                                    }

                                    return params[0];
                                }

                                @Override
                                protected void onPostExecute(File file) {
                                    super.onPostExecute(file);
                                    // Runs on the UI thread, where showing the button again and
                                    // handing the image on is allowed; a failed write hands
                                    // nothing on.
                                    fragment.setShutterButtonVisibility(true);
                                    if (file != null) {
                                        onVideoCaptured.onVideoCaptured(image);
                                    }
                                }
                            }.execute(image.file);
                        }
                    });
        } catch (Throwable t) {
            // If takePicture throws, no callback will clear the flag, so this path restarts the
            // preview, clears busy and shows the shutter button again itself.
            log.error("takePicture failed, please try it again", t);
            try {
                camera.startPreview();
            } catch (Exception e1) {
                log.error("Unable to restart preview after fail");
            }
            busy.set(false);
            fragment.setShutterButtonVisibility(true);
        }
    }

    private void shoot(final CapturedVideo image) {
        // The compare-and-set lets only one capture run at a time; busy is cleared only in the
        // picture callback's finally block, in the takePicture failure path or when the camera
        // cannot be opened, so a SHOOT event that arrives mid-capture is dropped.
        if (busy.compareAndSet(false, true)) {
            // The shutter button stays hidden until the capture ends through onPostExecute or one
            // of the failure paths.
            fragment.setShutterButtonVisibility(false);

            Camera camera = Cameras.getInstance().open(cameraId);
            if (camera != null) {
                // Refocuses only if autofocus is supported, the last focus is stale, no focus is
                // running and the fragment is previewing. For example, with focusedTime 10000, a
                // shot at 12000 (2000 ms old) shoots at once, while one at 14000 (4000 ms old)
                // refocuses first. The callback shoots whether or not focusing succeeded.
                if (focusSupported && System.currentTimeMillis() - focusedTime > CANCEL_FOCUS_TIME
                        && !focusing && fragment.isPreviewing()) {
                    try {
                        camera.cancelAutoFocus();
                    } catch (Exception e) {
                        log.warn("Unable to cancel autofocus", e);
                    }
                    // The pending cancel task is stopped so it cannot cancel the focus taken for
                    // this shot.
                    Timer cancelFocusTimer = this.cancelFocusTimer;
                    if (cancelFocusTimer != null) {
                        cancelFocusTimer.cancel();
                    }
                    try {
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                shoot(camera, image);
                            }
                        });
                    } catch (Exception e) {
                        log.warn("Shooting without autofocus, because it failed twice", e);
                        // If autofocus itself throws, the picture is taken without it, so the
                        // capture still goes ahead and busy is cleared by the usual paths.
                        shoot(camera, image);
                    }
                } else {
                    shoot(camera, image);
                }
            } else {
                // The camera could not be opened, so the capture is abandoned and the guard and
                // button are reset at once.
                busy.set(false);
                fragment.setShutterButtonVisibility(true);
            }
        }
    }

    /**
     * Cycles the flash mode OFF -> AUTO -> TORCH -> OFF, skipping TORCH when the camera lacks it
     * (AUTO then goes to OFF). Any other current mode goes to OFF. cameraConfig is updated with
     * each choice, and the fragment's icons change only after setParameters succeeds.
     */
    private void toggleFlashMode() {
        final Camera camera = Cameras.getInstance().open(cameraId);
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();

            if (Camera.Parameters.FLASH_MODE_OFF.equals(params.getFlashMode())) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                cameraConfig.setFlashMode(CameraConfig.FLASH_AUTO);
            } else if (Camera.Parameters.FLASH_MODE_AUTO.equals(params.getFlashMode())
                    && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cameraConfig.setFlashMode(CameraConfig.FLASH_TORCH);
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                cameraConfig.setFlashMode(CameraConfig.FLASH_OFF);
            }

            try {
                camera.setParameters(params);
                fragment.updateFlashIcons(params.getFlashMode());
            } catch (Exception e) {
                log.error("Unable to change flash state");
            }
        }
    }

    @Override
    public void cameraEventOcured(CameraEvent e) {
        // Actions without a case here are ignored. FOCUS and FLASH also do nothing when the
        // feature check in onCreate found no support.
        switch (e.getAction()) {
            case FOCUS:
                if (focusSupported) {
                    focus();
                }
                break;
            case ZOOM_IN:
                zoom(1);
                break;
            case ZOOM_OUT:
                zoom(-1);
                break;
            case SHOOT:
                // Each shot gets its own new file first. If creating it throws, an error is shown
                // and no capture starts, so busy stays untouched.
                File file;
                try {
                    file = createImageFile();
                } catch (Throwable t) {
                    UIUtils.error(fragment.getActivity(), R.string.file_creation_failed);
                    log.error("Unable to create file", t);
                    return;
                }
                CapturedVideo image = new CapturedVideo();
                image.type = CapturedVideoType.IMAGE;
                image.file = file;
                shoot(image);
                break;
            case FLASH:
                if (flashSupported) {
                    toggleFlashMode();
                }
                break;
        }
    }

    /**
     * The base class's mute check reads the camera configuration's mute setting.
     */
    @Override
    protected boolean isMute() {
        return cameraConfig.isMute();
    }
}
