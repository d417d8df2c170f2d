package org.dalmevex.dicompasscamera.source;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.dalmevex.dicompasscamera.activity.PatientImagesActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delegates capture to the system camera app and gets the result back through onActivityResult.
 */
public class DefaultAppCameraVideoSource extends CameraVideoSource {

    private static final Logger log = LoggerFactory.getLogger(DefaultAppCameraVideoSource.class);

    private CapturedVideo currentImage;
    private OnVideoCaptured onVideoCaptured;

    @Override
    public void acquireVideo(Activity activity, OnVideoCaptured onVideoCaptured) {
        ((PatientImagesActivity) activity).setAddPhotoButtonVisibility(false);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that handles the capture intent nothing is launched and the callback is
        // never called; the add-photo button is shown again.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            currentImage = new CapturedVideo();
            currentImage.file = createImageFile();
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentImage.file));
            this.onVideoCaptured = onVideoCaptured;
            // The request code must match the check in onActivityResult.
            activity.startActivityForResult(takePictureIntent, PatientImagesActivity.REQUEST_IMAGE_CAPTURE);
        } else {
            log.error("Unable to find activity for default camera app");
            ((PatientImagesActivity) activity).setAddPhotoButtonVisibility(true);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // currentImage is only set when the intent was launched, so a result for this request code
        // implies it exists.
        if (requestCode == PatientImagesActivity.REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                onVideoCaptured.onVideoCaptured(currentImage);
                ((PatientImagesActivity) activity).capture();
            } else {
                ((PatientImagesActivity) activity).setAddPhotoButtonVisibility(true);
                if (currentImage.file != null) {
                    if (!currentImage.file.delete()) {
                        // Deletion can fail while the camera app still holds the file; the file is
                        // then removed when the VM exits.
                        currentImage.file.deleteOnExit();
                    }
                }
            }
        }
    }

}
