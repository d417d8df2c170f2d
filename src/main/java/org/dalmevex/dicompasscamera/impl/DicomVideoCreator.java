/*
 * Wraps a recorded video file as a DICOM object whose pixel data is the encoded stream itself,
 * held in one fragment. createAttributes sets the same patient, study, series and SOP tags as the
 * image path, plus a YBR 4:2:0 colour description and H.264 lossy-compression tags. writeVideo
 * then takes the frame size from a decoded preview frame and attaches the file by URI. The video
 * file is referenced rather than copied and is not added to tempFiles, so it must stay in place
 * until the dataset is written.
 */
package org.dalmevex.dicompasscamera.impl;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.Date;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.data.Value;
import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates DICOM from video file
 */
public class DicomVideoCreator extends DicomCreator {
    private static final Logger log = LoggerFactory.getLogger(DicomVideoCreator.class);

    /**
     * The source recording; its whole length becomes the single pixel-data fragment.
     */
    private File videoFile;

    public DicomVideoCreator(DicompassCamera app, File videoFile, int instanceNo, Date created, String iuid, Attributes seriesAttrs, Attributes studyAttrs, Attributes patientAttrs) {
        super(app, instanceNo, created, iuid, seriesAttrs, studyAttrs, patientAttrs);
        this.videoFile = videoFile;
    }

    @Override
    public String getTsuid() {
        return "1.2.840.10008.1.2.4.102"; //MPEG-4 AVC/H.264 High Profile / Level 4.1
    }

    @Override
    public Attributes createAttributes(Config cfg) {
        OutputDataConfig ocfg = cfg.get(OutputDataConfig.class);

        //minimum tags required by DICOM ver. 3.0
        Attributes attrs = new Attributes();
        // Set before the merge, so a value in the caller's attributes replaces it; the instance,
        // SOP and modality values set after the merge override theirs.
        attrs.setString(Tag.ReferringPhysicianName, VR.PN, ""); //empty referring physician name

        attrs.addAll(patientAttrs);
        attrs.addAll(studyAttrs);
        attrs.addAll(seriesAttrs);

        attrs.setInt(Tag.InstanceNumber, VR.IS, instanceNo);

        // Uses the video SOP class from the config rather than the image one.
        attrs.setString(Tag.SOPClassUID, VR.UI, ocfg.getVideoSopClass());
        attrs.setString(Tag.SOPInstanceUID, VR.UI, iuid);
        attrs.setString(Tag.Modality, VR.CS, ocfg.getModality());

        // No pixels are decoded or rewritten here; these tags describe the encoded stream, with
        // three samples per pixel and subsampled chroma.
        attrs.setString(Tag.PhotometricInterpretation, VR.CS, "YBR_PARTIAL_420");
        attrs.setInt(Tag.SamplesPerPixel, VR.US, 3);
        attrs.setInt(Tag.PlanarConfiguration, VR.US, 0);
        attrs.setInt(Tag.PixelRepresentation, VR.US, 0); //PixelRepresentation must be 0 for unsigned integer
        attrs.setInt(Tag.BitsAllocated, VR.US, 8);
        attrs.setInt(Tag.BitsStored, VR.US, 8);
        attrs.setInt(Tag.HighBit, VR.US, 7);

        attrs.setString(Tag.LossyImageCompression, VR.CS, "01");
        attrs.setString(Tag.LossyImageCompressionMethod, VR.CS, "ISO_14496_10");

        //empty values but being a part of required header information
        attrs.setString(Tag.ImageType, VR.CS, "ORIGINAL", "PRIMARY");
        attrs.newSequence(Tag.AcquisitionContextSequence, 0);

        attrs.setString(Tag.PatientOrientation, VR.CS, "");

        writeVideo(attrs, cfg);

        return attrs;
    }

    /**
     * Opens the file only to learn the frame size; the retriever is released in finally, even if
     * setDataSource or the parsing throws.
     */
    private Bitmap getPreviewBitmap() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoFile.getAbsolutePath());
            // A negative time lets the retriever choose a representative frame; when it returns
            // null, an empty bitmap of the size the stream declares stands in for it.
            Bitmap bitmap = retriever.getFrameAtTime(-1);
            if (bitmap == null) {
                // ALPHA_8 keeps this placeholder at one byte per pixel, and only its width and
                // height are used; a missing size entry makes parseInt throw
                // NumberFormatException.
                bitmap = Bitmap.createBitmap(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                        Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)), Bitmap.Config.ALPHA_8);
            }
            return bitmap;
        } finally {
            try { retriever.release(); } catch (java.io.IOException e) { log.error("Unable to release retriever", e); }
        }
    }

    private void writeVideo(Attributes attrs, Config cfg) {
        Bitmap preview = getPreviewBitmap();

        attrs.setInt(Tag.Columns, VR.US, preview.getWidth());
        attrs.setInt(Tag.Rows, VR.US, preview.getHeight());

        // Capacity 2: an empty Basic Offset Table item and one fragment holding the entire file.
        Fragments fragments = new Fragments(VR.OB, attrs.bigEndian(), 2);
        fragments.add(Value.NULL);
        // The int cast requires the video file to be under 2 GB for its length to fit.
        fragments.add(new BulkData(videoFile.toURI().toString(), 0, (int) videoFile.length(), attrs.bigEndian()));
        attrs.setValue(Tag.PixelData, VR.OB, fragments);
    }
}
