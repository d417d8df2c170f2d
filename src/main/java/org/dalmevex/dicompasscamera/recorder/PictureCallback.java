/*
 * Writes the JPEG bytes from a camera capture to the file given at construction, then logs how
 * long it took since construction. An IO error is only logged.
 */
package org.dalmevex.dicompasscamera.recorder;

import android.hardware.Camera;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureCallback implements Camera.PictureCallback {

	private File file;
	private long startTime;

	public PictureCallback( File file ) {
		this.file = file;
		// Timing starts here, so the logged duration covers everything from creating the callback
		// to the data being written.
		startTime = System.currentTimeMillis();
	}

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data);
            } finally {
            	// Closed in finally so the stream is released even when write fails; that error
            	// still reaches the outer catch and is logged.
            	fos.close();
            }
            Log.i(PictureCallback.class.getSimpleName(),"Picture taken: " + (System.currentTimeMillis() - startTime) + " ms");
        } catch (IOException e) {
            Log.e(PictureCallback.class.getSimpleName(), "Unable to save image", e);
        }
    }

}
