/*
 * Lets the user crop a photo file in place. onCreate shows a screen-sized copy of the file passed
 * as the "file" extra in a CropImageView. The crop menu action then runs a background task that
 * reloads the full bitmap, cuts it at the view's crop offsets scaled to the full size, and writes
 * it over the same file as JPEG at the configured output quality. The activity then finishes,
 * returning RESULT_OK only when the save succeeded.
 */
package org.dalmevex.dicompasscamera.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;
import org.dalmevex.dicompasscamera.impl.CropLine;
import org.dalmevex.dicompasscamera.task.DefaultTask;
import org.dalmevex.dicompasscamera.ui.CropImageView;
import org.dalmevex.dicompasscamera.util.BitmapUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_image_crop)
public class ImageCropActivity extends BaseActivity {
    private static final Logger log = LoggerFactory.getLogger(ImageCropActivity.class);

    @InjectView(R.id.crop_view)     CropImageView cropImageView;

    File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        file = (File)getIntent().getSerializableExtra("file");
        // Only a scaled copy is displayed. crop() reloads the full file and treats the view's
        // offsets as fractions, so the selection carries over to the full resolution.
        cropImageView.setImageDrawable(new BitmapDrawable(getResources(), BitmapUtil.loadScreenSizeBitmap(file, this)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_crop, menu);
        setMenuIcon(menu, R.id.action_crop, R.string.fa_crop, getResources().getColor(R.color.actionbar_fg));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();
        if (id == R.id.action_crop) {
            crop();
            result = true;
        } else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    private void crop() {
        // Read on the calling thread before the task starts, then captured for the JPEG encoder.
        final int quality = ((DicompassCamera)getApplication()).getConfig().get(OutputDataConfig.class).getQuality();

        new DefaultTask<File, Void, Boolean>(this) {
            @Override
            protected Boolean doInBackground(File... files) {
                try {
                    Bitmap originalBmp = BitmapUtil.loadBitmap(files[0]);
                    // Horizontal bounds come from the Y-orientation crop lines and vertical bounds
                    // from the X-orientation ones. Each value is scaled by the full bitmap size;
                    // for example, 0.25 of a 4000-pixel width gives x = 1000.
                    float[] xPos = cropImageView.cropOffsets(CropLine.Orientation.Y);
                    float[] yPos = cropImageView.cropOffsets(CropLine.Orientation.X);

                    int x0 = (int)(originalBmp.getWidth() * xPos[0]);
                    int x1 = (int)(originalBmp.getWidth() * xPos[1]);
                    int y0 = (int)(originalBmp.getHeight() * yPos[0]);
                    int y1 = (int)(originalBmp.getHeight() * yPos[1]);

                    // Bitmap.createBitmap rejects a zero width, so lines that coincide are widened
                    // by one pixel. At width 1000, offsets 0.5 and 0.5 give 500..501. Offsets 1.0
                    // and 1.0 give 1000, so x0 moves back to 999 to stay inside the bitmap.
                    if (x0 == x1) {
                        if (x1 < originalBmp.getWidth())
                            x1++;
                        else
                            x0--;
                    }
                    if (y0 == y1) {
                        if (y1 < originalBmp.getHeight())
                            y1++;
                        else
                            y0--;
                    }

                    // Min and abs let the two crop lines arrive in either order.
                    Bitmap croppedBmp = Bitmap.createBitmap(
                        originalBmp,
                        Math.min(x0, x1),
                        Math.min(y0, y1),
                        Math.abs(x0 - x1),
                        Math.abs(y0 - y1));

                    // Writes over the source file, so pixels outside the crop are lost. Closing in
                    // finally releases the stream even if compress throws.
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(files[0]));
                    try {
                        croppedBmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                    } finally {
                        bos.close();
                    }
                } catch (IOException e) {
                    log.error("Unable to save cropped image " + file, e);
                    return false;
                }

                return true;
            }

            @Override
            protected void onDone(Boolean saved) {
                // A failed crop leaves the result cancelled, so the caller does not take it as done.
                if (saved)
                    setResult(RESULT_OK);
                // Finishes whether or not the save worked; only the result code differs.
                finish();
            }
        }.execute(file);
    }
}
