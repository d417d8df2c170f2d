/*
 * Captures stills and videos from the recorder held by a RecorderFragment, which acquireVideo adds
 * to the activity. Captures are triggered by fragment events, configured hotkeys or a remote
 * controller. Every capture path claims the shared busy flag with compareAndSet before it starts,
 * and clears it when its background task or error handler ends. This way only one still, record
 * start or record stop runs at a time. Results reach the OnVideoCaptured callback on the UI
 * thread. Controls are hidden and shown through the fragment's handler around each operation.
 */
package org.dalmevex.dicompasscamera.source;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.activity.PatientImagesActivity;
import org.dalmevex.dicompasscamera.activity.RecorderFragment;
import org.dalmevex.dicompasscamera.config.CameraConfig;
import org.dalmevex.dicompasscamera.impl.Cameras;
import org.dalmevex.dicompasscamera.recorder.Recorder;
import org.dalmevex.dicompasscamera.recorder.RecorderEvent;
import org.dalmevex.dicompasscamera.recorder.RecorderEventListener;
import org.dalmevex.dicompasscamera.recorder.RecorderOutOfSpaceListener;
import org.dalmevex.dicompasscamera.recorder.RecorderView;
import org.dalmevex.dicompasscamera.remotectrl.RemoteController;
import org.dalmevex.dicompasscamera.remotectrl.RemoteControllerListener;
import org.dalmevex.dicompasscamera.util.KeystrokeUtils;
import org.dalmevex.lib.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicompassRecorderSource extends CameraVideoSource implements RecorderEventListener, RecorderOutOfSpaceListener {

    private static final Logger log = LoggerFactory.getLogger(DicompassRecorderSource.class);

    /**
     * This stays null until acquireVideo runs. Until then getRecorder returns null, and every
     * capture path returns early when it does.
     */
    private RecorderFragment fragment;
    private FragmentTransaction fragmentTransaction;

    private OnVideoCaptured onVideoCaptured;

    /**
     * One flag is shared by stills, record start and record stop. onStart resets it, so a flag
     * left set across a stop cannot block later captures.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);

    private RemoteController remoteController;

    /**
     * Each flag is set on a press and cleared on the matching release. A held button or an
     * auto-repeating key therefore triggers only one capture.
     */
    private boolean requestingImage;
    private boolean requestingVideo;

    private CameraConfig cameraConfig;

    public DicompassRecorderSource(final CameraConfig cameraConfig) {
        this.cameraConfig = cameraConfig;
    }

    /**
     * Removes the margins of the images root so the added fragment fills it. The root's layout
     * params must be FrameLayout params, or the cast fails.
     */
    private void setNoMargin(Activity activity) {
        final View rootView = activity.findViewById(R.id.layout_root_images);
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        rootView.setLayoutParams(params);
    }

    @Override
    public void acquireVideo(Activity activity, OnVideoCaptured onVideoCaptured) {
        // The callback is stored before the fragment exists, because the fragment's events lead
        // into captures that report through it.
        this.onVideoCaptured = onVideoCaptured;

        fragment = new RecorderFragment();
        fragment.addRecorderEventListener(this);

        setNoMargin(activity);

        ((PatientImagesActivity) activity).setAddPhotoButtonVisibility(false);

        fragmentTransaction = ((PatientImagesActivity) activity)
                .getSupportFragmentManager().beginTransaction();
        // Fragment commits run asynchronously, so the fragment and its recorder may not be ready
        // when this method returns.
        fragmentTransaction.add(R.id.layout_root_images, fragment).commit();
    }

    @Override
    public void onStart(final Activity activity) {
        log.info("onStart");

        busy.set(false);

        // A fresh controller is created on every start and destroyed in onStop, so listeners do
        // not pile up across restarts.
        remoteController = new RemoteController(
                activity, cameraConfig.getRemoteControlPortNumber(), cameraConfig.getRemoteControlQueryInterval()
        );
        remoteController.addRemoteControllerListener(new RemoteControllerListener() {
            @Override
            public void buttonPressed(int button) {
                // A press only acts when no request of the same kind is still held. A button
                // matching neither configured value is ignored.
                if (button == cameraConfig.getRemoteControlSnapshotButton() && !requestingImage) {
                    requestingImage = true;
                    captureImage();
                } else if (button == cameraConfig.getRemoteControlVideoButton() && !requestingVideo) {
                    requestingVideo = true;
                    captureVideo(false);
                }
            }

            @Override
            public void buttonReleased(int button) {
                if (button == cameraConfig.getRemoteControlSnapshotButton()) {
                    requestingImage = false;
                } else if (button == cameraConfig.getRemoteControlVideoButton()) {
                    requestingVideo = false;
                }
            }
        });
        remoteController.listen();
    }

    @Override
    public boolean onKeyDown(final Activity activity, int keyCode, final KeyEvent event) {
        // Keys are consumed only while the HDMI input camera is open; otherwise they pass to the
        // base handler.
        if (Cameras.getInstance().isOpened(RecorderView.CAMERA_ID)) {
            // If one event matches both hotkeys, the shutter hotkey wins.
            if (matchHotkey(event, cameraConfig.getShutterHotkey())) {
                if (!requestingImage) {
                    requestingImage = true;
                    captureImage();
                }
                // The method returns true even when the press is ignored as a repeat, so the base
                // handler never sees a configured hotkey.
                return true;
            } else if (matchHotkey(event, cameraConfig.getRecordHotkey())) {
                if (!requestingVideo) {
                    requestingVideo = true;
                    captureVideo(false);
                }
                return true;
            }
        }
        return super.onKeyDown(activity, keyCode, event);
    }

    @Override
    public boolean onKeyUp(final Activity activity, int keyCode, final KeyEvent event) {
        if (Cameras.getInstance().isOpened(RecorderView.CAMERA_ID)) {
            if (matchHotkey(event, cameraConfig.getShutterHotkey())) {
                requestingImage = false;
                return true;
            } else if (matchHotkey(event, cameraConfig.getRecordHotkey())) {
                requestingVideo = false;
                return true;
            }
        }
        return super.onKeyUp(activity, keyCode, event);
    }

    public Recorder getRecorder() {
        return fragment != null ? fragment.getRecorder() : null;
    }

    @Override
    public void onStop(final Activity activity) {
        log.info("Recorder onStop");

        // The remote controller is destroyed first, so no button press can start a capture while
        // the recorder is stopping.
        if (remoteController != null) {
            remoteController.destroy();
            remoteController = null;
        }

        final Recorder rec = getRecorder();
        if (rec != null) {
            rec.onStop();
        }
        // Recorder is stopped before the HDMI input camera is closed, so it never works on a
        // closed camera.
        Cameras.getInstance().close(RecorderView.CAMERA_ID);
    }

    @Override
    public void onPause(final Activity activity) {
        super.onPause(activity);

        final Recorder rec = getRecorder();
        if (rec != null) {
            // The out-of-space listener is removed before the pause, and onResume adds it back
            // before resuming. recorderOutOfSpace is therefore only reached while resumed.
            rec.removeRecorderOutOfSpaceListener(this);
            rec.onPause();
        }
    }

    @Override
    public void onResume(final Activity activity) {
        super.onResume(activity);

        final Recorder rec = getRecorder();
        log.info("onResume Recorder: " + rec);
        if (rec != null) {
            rec.addRecorderOutOfSpaceListener(this);
            rec.onResume();
        }
    }

    private boolean matchHotkey(final KeyEvent event, final String hotkey) {
        // A null or empty hotkey never matches, which leaves that hotkey turned off.
        return  hotkey != null && !hotkey.isEmpty() && KeystrokeUtils.keystrokeMatch(event, hotkey);
    }

    @Override
    public void recorderEventOcured(final RecorderEvent e) {
        log.info("Recorder event ocurred: " + e.getAction());
        // VIDEO toggles recording on or off, while VIDEO_STOP can only stop it. Any other action
        // is ignored.
        switch (e.getAction()) {
            case IMAGE:
                captureImage();
                break;
            case VIDEO:
                captureVideo(false);
                break;
            case VIDEO_STOP:
                captureVideo(true);
                break;
        }
    }

    /**
     * Returns null when no file can be made, after telling the fragment with FILE_CREATION_ERROR;
     * callers must check for null.
     */
    private CapturedVideo createCaptureVideoFile(boolean video) {
        File file;

        try {
            if (video) {
                file = createVideoFile();
            } else {
                file = createImageFile();
            }
        } catch (final Throwable t) {
            log.error("Unable to create file", t);
            // The fragment is told about the failure through its handler, so the user sees the
            // error even though this method just returns null.
            fragment.getHandler().sendEmptyMessage(RecorderFragment.FILE_CREATION_ERROR);
            return null;
        }

        final CapturedVideo vidFile = new CapturedVideo();
        vidFile.type = video ? CapturedVideoType.VIDEO : CapturedVideoType.IMAGE;
        vidFile.file = file;
        return vidFile;
    }

    public void captureImage() {
        captureImage(createCaptureVideoFile(false));
    }

    private void captureImage(final CapturedVideo image) {
        if (image == null) {
            log.warn("Trying to capture image to null file");
            return;
        }

        final Recorder rec = getRecorder();
        if (rec != null) {
            // The no-signal and no-recorder cases return before busy is claimed, so they need no
            // cleanup.
            if (rec.isNoSignal()) {
                log.warn("Trying to capture image with NO SIGNAL");
                return;
            }

            log.info("Capture image busy test: " +busy.get());

            // If another operation holds busy, this capture is dropped without any message.
            if (!busy.compareAndSet(false, true)) {
                return;
            }

            log.info("Capture image");
            try {
                fragment.getHandler().sendEmptyMessage(RecorderFragment.HIDE_CONTROLS);
                log.debug("Capturing image");

                final Camera camera = rec.getCamera();
                // only the picture format is changed
                final Camera.Parameters camParams = rec.getCameraParams();

                camParams.setPictureFormat(ImageFormat.JPEG);

                // The recorder's stored parameters are updated as well as the camera's, so both
                // agree on the picture format.
                rec.setCameraParameters(camParams);

                camera.setParameters(camParams);

                remoteController.snapshotNotification();

                play(shutterSound);

                // Camera.takePicture needs a running preview, so the preview is started before the
                // call.
                camera.startPreview();

                // Only the JPEG callback is passed. The shutter sound comes from play instead of a
                // shutter callback.
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(final byte[] data, final Camera camera) {


                        new AsyncTask<File, Void, File>() {

                            @Override
                            protected File doInBackground(File... params) {
                                try {
                                    // params[0] is image.file. The preview is restarted in both
                                    // outcomes, because taking a picture stops it.
                                    IOUtils.copy(new ByteArrayInputStream(data), new BufferedOutputStream(new FileOutputStream(params[0])));
                                    camera.startPreview();
                                } catch (IOException e) {
                                    log.error("Unable to write data to: " + image.file, e);
                                    camera.startPreview();
                                    return null;
                                } finally {
                                    // busy is cleared on the background thread before
                                    // onPostExecute shows the controls. A new capture can
                                    // therefore start slightly before the controls reappear.
                                    busy.set(false);
                                    log.info("Busy state: " + busy.get());
                                }

                                // The file is returned only after a successful write. On failure
                                // null is returned, which tells onPostExecute to skip the
                                // callback.
                                return params[0];
                            }

                            @Override
                            protected void onPostExecute(File file) {
                                super.onPostExecute(file);
                                fragment.getHandler().sendEmptyMessage(RecorderFragment.SHOW_CONTROLS);
                                // Runs on the UI thread; the callback gets the capture only if the
                                // write succeeded.
                                if (file != null) {
                                    onVideoCaptured.onVideoCaptured(image);
                                }
                            }
                        }.execute(image.file);

                    }
                });
            } catch (final Throwable t) {
                log.error("takePicture failed, please try it again", t);
                // A failure before the callback clears busy and shows the controls here, because
                // the callback never will.
                busy.set(false);
                fragment.getHandler().sendEmptyMessage(RecorderFragment.SHOW_CONTROLS);
            }
        } else {
            log.warn("No recorder available");
        }
    }

    public void captureVideo(boolean stopOnly) {
        final Recorder rec = getRecorder();
        if (rec != null) {
            // Branching on the recording state makes one call either stop or start. stopOnly only
            // blocks the start.
            if (rec.isRecording()) {
                log.info("Stop recording");

                if (!busy.compareAndSet(false, true)) {
                    return;
                }
                // HIDE_CONTROLS is sent only once the stop goes ahead, so it is always followed by
                // SHOW_CONTROLS.
                fragment.getHandler().sendEmptyMessage(RecorderFragment.HIDE_CONTROLS);

                play(recStopSound);

                remoteController.stopRecordingNotification();

                // stopRecording runs off the UI thread and may return several files. Each file is
                // reported as a separate VIDEO capture.
                new AsyncTask<Void, Void, List<File>>() {

                    @Override
                    protected List<File> doInBackground(Void... voids) {
                        final Recorder recorder = getRecorder();
                        // If the recorder has gone by the time this runs, null is returned and no
                        // callback fires, but the controls are still shown and busy is still
                        // cleared.
                        return recorder != null ?  recorder.stopRecording() : null;
                    }

                    @Override
                    protected void onPostExecute(List<File> videoFiles) {
                        super.onPostExecute(videoFiles);
                        if (videoFiles != null) {
                            for (File file : videoFiles) {
                                CapturedVideo capturedVideo = new CapturedVideo();
                                capturedVideo.type = CapturedVideoType.VIDEO;
                                capturedVideo.file = file;
                                onVideoCaptured.onVideoCaptured(capturedVideo);
                            }
                        }
                        fragment.getHandler().sendEmptyMessage(RecorderFragment.SHOW_CONTROLS);

                        // busy is cleared only after the callbacks and SHOW_CONTROLS, on the UI
                        // thread, so no new operation overlaps the reporting.
                        busy.set(false);
                        log.info("Busy state: " + busy.get());
                    }
                }.execute();
            } else {
                if (stopOnly) {
                    return;
                }
                log.info("Start recording");

                if (!busy.compareAndSet(false, true)) {
                    return;
                }
                fragment.getHandler().sendEmptyMessage(RecorderFragment.HIDE_CONTROLS);

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        final Recorder recorder = getRecorder();
                        if (recorder != null) {
                            try {
                                // The start sound and the remote notification happen only when
                                // startRecording returns true. A false result leaves no error
                                // message.
                                if (recorder.startRecording(DicompassCamera.STORAGE_DIR, createFileName(), new LinkedList<>())) {
                                    play(recStartSound);
                                    remoteController.startRecordingNotification();
                                }
                            } catch (Throwable t) {
                                log.error("Unable to start recording", t);
                                // FILE_CREATION_ERROR is sent from the background thread,
                                // before onPostExecute sends SHOW_CONTROLS.
                                fragment.getHandler().sendEmptyMessage(RecorderFragment.FILE_CREATION_ERROR);
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        fragment.getHandler().sendEmptyMessage(RecorderFragment.SHOW_CONTROLS);

                        busy.set(false);
                        log.info("Busy state: " + busy.get());
                    }
                }.execute();
            }
        }
    }

    @Override
    public boolean allowAnotherOp() {
        final Recorder rec = getRecorder();
        // False while busy or recording. True when no recorder exists yet.
        return !busy.get() && (rec == null || !rec.isRecording());
    }

    @Override
    public void stopOperationsInProgress() {
        super.stopOperationsInProgress();
        // Only stops a running recording. A still capture in progress keeps going.
        captureVideo(true);
    }

    @Override
    public void recorderOutOfSpace() {
        // Running out of space stops the recording, and the files saved up to then are reported as
        // usual.
        captureVideo(true);
    }

}
