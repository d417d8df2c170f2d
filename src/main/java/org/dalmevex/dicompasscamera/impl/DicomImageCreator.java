/*
 * Turns a captured photo file into a single-frame DICOM image, either as baseline JPEG or as
 * uncompressed little-endian pixels, as the OutputDataConfig format selects. createAttributes
 * fills in patient, study and series data and the pixel description. It then calls writeImage,
 * which decodes the photo, rescales it if needed, watermarks it in demo mode, applies the colour
 * effect and writes the pixel bytes to a temp file. The dataset does not embed those bytes but
 * refers to the temp file by URI, so the file must outlive any serialization of the dataset.
 * getTsuid has to report the same format that writeImage used.
 */
package org.dalmevex.dicompasscamera.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.CameraConfig;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;
import org.dalmevex.dicompasscamera.util.BitmapUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates DICOM image from supplied photo file.
 */
public class DicomImageCreator extends DicomCreator {
    private static final Logger log = LoggerFactory.getLogger(DicomImageCreator.class);
    private File imageFile;
    /**
     * Camera effect code; only EFFECT_GRAYSCALE changes the output, while EFFECT_NONE and unknown
     * values leave the colours as captured.
     */
    private int effect;
    /**
     * Used to read the watermark strings and the logo drawable.
     */
    private Context context;

    public DicomImageCreator(DicompassCamera application, File imageFile, int instanceNo, Date created, String iuid,
                             Attributes seriesAttr, Attributes studyAttrs, Attributes patientAttrs, int effect,
                             Context context) {
        super(application, instanceNo, created, iuid, seriesAttr, studyAttrs, patientAttrs);
        this.effect = effect;
        this.imageFile = imageFile;
        this.context = context;
    }

    @Override
    public Attributes createAttributes(Config cfg) {
        OutputDataConfig ocfg = cfg.get(OutputDataConfig.class);

        //minimum tags required by DICOM ver. 3.0
        Attributes attrs = new Attributes();
        // Set before the caller's attributes are merged, so a referring physician in patientAttrs,
        // studyAttrs or seriesAttrs replaces this empty value.
        attrs.setString(Tag.ReferringPhysicianName, VR.PN, ""); //empty referring physician name

        attrs.addAll(patientAttrs);
        attrs.addAll(studyAttrs);
        attrs.addAll(seriesAttrs);

        // The instance, SOP and modality values are set after the merge, so they override any
        // copies in the caller's attributes.
        attrs.setInt(Tag.InstanceNumber, VR.IS, instanceNo);

        attrs.setString(Tag.SOPClassUID, VR.UI, ocfg.getSopClass());
        attrs.setString(Tag.SOPInstanceUID, VR.UI, iuid);
        attrs.setString(Tag.Modality, VR.CS, ocfg.getModality());

        //grayscale Little Endian output uses a single sample per pixel, otherwise RGB

        if (OutputDataConfig.FORMAT_LE.equals(ocfg.getFormat()) && effect == CameraConfig.EFFECT_GRAYSCALE) {
            attrs.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
            attrs.setInt(Tag.SamplesPerPixel, VR.US, 1);
        } else {
            attrs.setString(Tag.PhotometricInterpretation, VR.CS, "RGB");
            attrs.setInt(Tag.SamplesPerPixel, VR.US, 3);
        }

        // Zero means the samples are interleaved per pixel (R, G, B), which matches the byte order
        // saveLE writes.
        attrs.setInt(Tag.PlanarConfiguration, VR.US, 0);
        attrs.setInt(Tag.PixelRepresentation, VR.US, 0); //PixelRepresentation must be 0 for unsigned integer
        attrs.setInt(Tag.BitsAllocated, VR.US, 8);
        attrs.setInt(Tag.BitsStored, VR.US, 8);
        attrs.setInt(Tag.HighBit, VR.US, 7);

        //empty values but being a part of required header information
        attrs.setString(Tag.ImageType, VR.CS, "ORIGINAL", "PRIMARY");
        attrs.newSequence(Tag.AcquisitionContextSequence, 0);

        attrs.setString(Tag.PatientOrientation, VR.CS, "");

        // Pixel data, Columns and Rows are added last because they depend on the decoded and
        // possibly rescaled photo.
        writeImage(attrs, cfg);

        return attrs;
    }

    private void writeImage(Attributes attrs, Config cfg) {
        OutputDataConfig ocfg = cfg.get(OutputDataConfig.class);
        ImageResolution resolution = ImageResolution.valueOf(ocfg.getResolution());

        //write image data
        if (OutputDataConfig.FORMAT_JPEG.equals(ocfg.getFormat())) {
            attrs.setString(Tag.LossyImageCompression, VR.CS, "01");
            attrs.setString(Tag.LossyImageCompressionMethod, VR.CS, "ISO_10918_1");
        }

        // Index 0 is the width and index 1 the height, as the createScaledBitmap call and the
        // Columns and Rows tags show.
        int[] origDim = BitmapUtil.readImageDimensions(imageFile);
        int[] dimensions = resolution.resize(origDim);

        File pixelDataFile = null;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A mutable bitmap lets the watermark Canvas and setPixels change it in place.
            opts.inMutable = true;
            Bitmap bitmap = BitmapUtil.loadBitmap(imageFile, opts);
            if (bitmap == null) {
                throw new RuntimeException("Unable to decode bitmap: " + imageFile.getAbsolutePath());
            }

            // Scales only when resize returned a size different from the original; equal sizes
            // skip the extra copy.
            if (dimensions[0] != origDim[0] || dimensions[1] != origDim[1]) {
                bitmap = Bitmap.createScaledBitmap(bitmap, dimensions[0], dimensions[1], true);
            }
            if (application.isDemo()) {
                // The watermark is drawn before the effect is applied, so a grayscale JPEG also
                // turns the watermark grey.
                drawWatermark(bitmap);
            }

            // The file is registered before anything is written to it, so deleteTempFiles removes
            // it even if encoding fails afterwards.
            File file = File.createTempFile("pixeldata_", ".data");
            synchronized (tempFiles) {
                tempFiles.add(file);
            }

            if (OutputDataConfig.FORMAT_JPEG.equals(ocfg.getFormat())) {
                applyEffect(bitmap, effect);
                saveJPEG(bitmap, file, ocfg.getQuality());
            } else if (OutputDataConfig.FORMAT_LE.equals(ocfg.getFormat())) {
                // The little-endian path writes raw bytes itself and converts to grey while
                // writing, so it does not call applyEffect.
                saveLE(bitmap, file, effect == CameraConfig.EFFECT_GRAYSCALE);
            }

            // Assigned only after the bytes are written; an IOException skips this and is rethrown
            // as an unchecked exception.
            pixelDataFile = file;

            bitmap.recycle();
        } catch (IOException e) {
            throw new RuntimeException("Unable to create pixeldata temp file from " + imageFile.getAbsolutePath(), e);
        }

        // The JPEG flag chooses between encapsulated fragments and native pixel data.
        setPixelData(attrs, pixelDataFile, OutputDataConfig.FORMAT_JPEG.equals(ocfg.getFormat()));

        // Columns is the width and Rows the height of the possibly rescaled bitmap.
        attrs.setInt(Tag.Columns, VR.US, dimensions[0]);
        attrs.setInt(Tag.Rows, VR.US, dimensions[1]);
    }

    private void drawWatermark(Bitmap bitmap) {
        // Sizes are in hundredths of the shorter side: for a 1000x800 bitmap, scale is 8, the main
        // text is 64 px, and the small lines are 16 px and sit 40 px from the top and bottom
        // edges.
        float scale = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 100.0f;

        Canvas c = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.argb(222, 255, 255, 255));
        p.setTextSize(8 * scale);
        p.setShadowLayer(0.5f * scale, 0.5f * scale, 0.5f * scale, Color.argb(128, 0, 0, 0));

        Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p2.setColor(Color.argb(222, 255, 255, 255));
        p2.setTextSize(2 * scale);
        p2.setShadowLayer(0.1f * scale, 0.1f * scale, 0.1f * scale, Color.argb(128, 0, 0, 0));

        drawTextCentered(context.getString(R.string.trial_overlay1), c, p, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        drawTextCentered(context.getString(R.string.trial_overlay2), c, p2, bitmap.getWidth() / 2, (int) (5 * scale));
        drawTextCentered(context.getString(R.string.trial_overlay2), c, p2, bitmap.getWidth() / 2, bitmap.getHeight() - (int) (5 * scale));

        // The logo is drawn at its own pixel size at 16,16 and is not scaled with the image.
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
        c.drawBitmap(logo, 16, 16, new Paint());
    }

    private void drawTextCentered(String text, Canvas canvas, Paint paint, int x, int y) {
        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Shifts the start left by half the text width and the baseline down by half the text
        // height, so the text is roughly centred on x,y; a text 200 by 40 at 500,400 is drawn from
        // 400,420.
        canvas.drawText(text, x - textBounds.width() / 2, y + textBounds.height() / 2, paint);
    }

    private void setPixelData(Attributes attrs, File pixelDataFile, boolean jpeg) {
        if (jpeg) {
            //generate fragments as bulk data
            Fragments frags = attrs.newFragments(Tag.PixelData, VR.OB, 1);
            // The first item is an empty Basic Offset Table; the whole JPEG file follows as one
            // fragment.
            frags.add(Fragments.NULL);
            // Refers to the temp file by URI instead of copying its bytes; the int cast requires
            // the file to be under 2 GB.
            frags.add(new BulkData(pixelDataFile.toURI().toString(), 0, (int) pixelDataFile.length(), attrs.bigEndian()));

            //single frame, frame increment pointer refers to frame time
            attrs.setInt(Tag.NumberOfFrames, VR.IS, 1);
            attrs.setInt(Tag.FrameIncrementPointer, VR.AT, Tag.FrameTime);
            attrs.setDouble(Tag.FrameTime, VR.DS, 0);
        } else {
            // Native pixel data is width × height × samples bytes, so a 640x480 RGB image gives
            // 921600 bytes.
            attrs.setValue(Tag.PixelData, VR.OB, new BulkData(pixelDataFile.toURI().toString(), 0,
                    (int) pixelDataFile.length(), attrs.bigEndian()));
        }
    }

    private void applyEffect(Bitmap bitmap, int effect) {
        switch (effect) {
            case CameraConfig.EFFECT_NONE:
                //no effect
                break;
            case CameraConfig.EFFECT_GRAYSCALE:
                convertToGrayscale(bitmap);
                break;
            default:
                //do nothing
        }
    }

    private void convertToGrayscale(Bitmap bitmap) {
        // A single row buffer keeps memory to one line of pixels instead of a full copy of the
        // image.
        int[] pixels = new int[bitmap.getWidth()];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
            for (int i = 0; i < pixels.length; i++) {
                int red = Color.red(pixels[i]);
                int green = Color.green(pixels[i]);
                int blue = Color.blue(pixels[i]);
                // Weighted luma: pure red (255,0,0) becomes 76, and pure green becomes 149.
                int grey = (int) (0.299 * red + 0.587 * green + 0.114 * blue);
                // Color.rgb makes each pixel fully opaque, so any alpha is dropped.
                pixels[i] = Color.rgb(grey, grey, grey);
            }
            bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
        }
    }

    private void saveJPEG(Bitmap bitmap, File pixelDataFile, int quality) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pixelDataFile));
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        } finally {
            bos.close();
        }
    }

    /**
     * Writes the rows top to bottom with no padding, one byte per pixel for grayscale or three
     * interleaved R, G, B bytes otherwise; alpha is dropped.
     */
    private void saveLE(Bitmap bitmap, File pixelDataFile, boolean grayscale) throws IOException {
        OutputStream os = new BufferedOutputStream(new FileOutputStream(pixelDataFile));
        try {
            int[] pixels = new int[bitmap.getWidth()];
            for (int y = 0; y < bitmap.getHeight(); y++) {
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
                for (int i = 0; i < bitmap.getWidth(); i++) {
                    int p = pixels[i];
                    // Unpacks the channels from the packed ARGB int.
                    int r = (p >> 16) & 0xFF;
                    int g = (p >> 8) & 0xFF;
                    int b = p & 0xFF;
                    if (grayscale) {
                        // Uses the same weights as convertToGrayscale, so both formats give the
                        // same grey levels.
                        int grey = (int) (0.299 * r + 0.587 * g + 0.114 * b);
                        os.write(grey);
                    } else {
                        os.write(r);
                        os.write(g);
                        os.write(b);
                    }
                }
            }
        } finally {
            os.close();
        }
    }

    @Override
    public String getTsuid() {
        // Reads the format from config again, so it matches writeImage only if the config did not
        // change in between.
        String format = application.getConfig().get(OutputDataConfig.class).getFormat();

        if (OutputDataConfig.FORMAT_LE.equals(format)) {
            return UID.ExplicitVRLittleEndian;
        } else {
            return "1.2.840.10008.1.2.4.50"; //JPEG Baseline
        }
    }
}
