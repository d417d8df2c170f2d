/*
 * Base for building a DICOM dataset from a captured photo or video. createAttributes lets a
 * subclass supply the media-specific tags and pixel data, then adds configured extra tags, a
 * default character set and fixed device identification on top. Subclasses record the temporary
 * files they create in tempFiles. The pixel data refers to those files by URI, so deleteTempFiles
 * must run only after the dataset and its referenced files are no longer needed.
 */
package org.dalmevex.dicompasscamera.impl;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;
import org.dalmevex.dicompasscamera.dicom.AdditionTagsLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a DICOM object from photo or video.
 */
public abstract class DicomCreator {
    private static final Logger log = LoggerFactory.getLogger(DicomCreator.class);

    /* Temporary files created while building the DICOM object. */
    protected final List<File> tempFiles = new LinkedList<>();

    protected final DicompassCamera application;

    /**
     * Written to InstanceNumber by the subclasses.
     */
    protected final int instanceNo;
    protected final Date created;
    /**
     * Written to SOPInstanceUID by the subclasses.
     */
    protected final String iuid;
    protected final Attributes seriesAttrs;

    protected final Attributes studyAttrs;

    protected final Attributes patientAttrs;

    public DicomCreator(DicompassCamera application, int instanceNo, Date created, String iuid, Attributes seriesAttrs, Attributes studyAttrs, Attributes patientAttrs) {
        this.application = application;
        this.created = created;
        this.instanceNo = instanceNo;
        this.iuid = iuid;
        this.seriesAttrs = seriesAttrs;
        this.studyAttrs = studyAttrs;
        this.patientAttrs = patientAttrs;
    }

    public Attributes createAttributes() {
        // The order sets precedence: extra tags replace the subclass's values, and the three
        // device tags set last replace both.
        Attributes res = createAttributes(application.getConfig());

        Attributes tags = AdditionTagsLoader.loadTags(application.getConfig().get(OutputDataConfig.class).getAdditionalTags());
        if (!tags.isEmpty()) {
            res.addAll(tags);
        }
        // A character set that the subclass or the extra tags already set is kept; UTF-8 is only
        // the fallback.
        if (res.getString(Tag.SpecificCharacterSet) == null) {
            res.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192"); //UTF-8
        }

        res.setString(Tag.Manufacturer, VR.LO, "Example Imaging Ltd.");
        res.setString(Tag.ManufacturerModelName, VR.LO, "Dicompass Camera");
        res.setString(Tag.SoftwareVersions, VR.LO, DicompassCamera.VERSION);
        return res;
    }

    public abstract Attributes createAttributes(Config config);

    public void deleteTempFiles() {
        synchronized (tempFiles) {
            for (File tmpFile : tempFiles) {
                if (!tmpFile.delete()) {
                    // A file that cannot be deleted now is scheduled for removal when the JVM
                    // exits.
                    tmpFile.deleteOnExit();
                }
            }
        }
    }

    public abstract String getTsuid();
}
