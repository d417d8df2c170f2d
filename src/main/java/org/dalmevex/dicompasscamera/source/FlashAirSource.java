/*
 * Shows a FlashAirFragment over the images layout and gives it the capture callback and this
 * source, so the fragment itself delivers captures. Apart from the busy flag, the source keeps no
 * capture state. Its lifecycle hooks only log or reset that flag.
 */
package org.dalmevex.dicompasscamera.source;

import android.app.Activity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.activity.FlashAirFragment;
import org.dalmevex.dicompasscamera.activity.PatientImagesActivity;
import org.dalmevex.dicompasscamera.config.CameraConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlashAirSource extends CameraVideoSource {

    private static final Logger log = LoggerFactory.getLogger(FlashAirSource.class);

    private FlashAirFragment fragment;
    private FragmentTransaction fragmentTransaction;

    /**
     * Only cleared in onStart and never set here, so allowAnotherOp always returns true.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);
    private CameraConfig cameraConfig;

    public FlashAirSource(final CameraConfig cameraConfig) {
        this.cameraConfig = cameraConfig;
    }

    /**
     * Clears the margins of the images root so the fragment fills it. The root's layout params
     * must be FrameLayout params, or the cast fails.
     */
    private void setNoMargin(Activity activity) {
        final View rootView = activity.findViewById(R.id.layout_root_images);
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        rootView.setLayoutParams(params);
    }

    @Override
    public void acquireVideo(final Activity activity, OnVideoCaptured onVideoCaptured) {
        fragment = new FlashAirFragment();
        // The callback and the source are set before the asynchronous commit, so the fragment
        // already has both when it attaches.
        fragment.setOnVideoCaptured(onVideoCaptured);
        fragment.setVideoSource(this);

        setNoMargin(activity);

        ((PatientImagesActivity) activity).setAddPhotoButtonVisibility(false);

        // Casting to PatientImagesActivity means this source only works inside that activity.
        fragmentTransaction = ((PatientImagesActivity) activity)
                .getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.layout_root_images, fragment).commit();
    }

    @Override
    public void onStart(final Activity activity) {
        log.info("onStart");

        busy.set(false);
    }

    @Override
    public void onStop(final Activity activity) {
        // Nothing is released on stop. The fragment follows the activity's own lifecycle.
        log.info("FlashAir onStop");

    }

    @Override
    public boolean allowAnotherOp() {
        return !busy.get();
    }

}
