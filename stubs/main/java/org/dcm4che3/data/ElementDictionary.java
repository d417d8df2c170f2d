/*
 * Gives each tag in the fixed table its VR, UL for other group length tags and UN for everything
 * else, and maps keywords to tags by reflection over Tag's fields. Unlike the dcm4che3 dictionary,
 * which knows every PS3.6 tag, any standard tag outside this table reads as UN. Both static
 * lookups ignore privateCreator, whereas dcm4che3 uses that creator's private dictionary.
 */
package org.dcm4che3.data;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the dcm4che3 class of this name, written for this project: the PS3.6 VR of the
 * tags in {@link Tag} (what Implicit VR data needs to be read), and keyword lookup by the
 * constant names of {@link Tag}. Group length tags (gggg,0000) are UL; other unknown tags UN.
 */
public class ElementDictionary {
    private static final ElementDictionary STANDARD = new ElementDictionary();

    private final Map<Integer, VR> vrs = new HashMap<>();

    private ElementDictionary() {
        add(VR.AE, Tag.ScheduledStationAETitle);
        add(VR.CS, Tag.SpecificCharacterSet, Tag.ImageType, Tag.QueryRetrieveLevel, Tag.Modality,
                Tag.ModalitiesInStudy, Tag.PatientSex, Tag.PatientOrientation,
                Tag.PhotometricInterpretation, Tag.LossyImageCompression,
                Tag.LossyImageCompressionMethod, Tag.ScheduledProcedureStepStatus);
        add(VR.DA, Tag.StudyDate, Tag.PatientBirthDate, Tag.ScheduledProcedureStepStartDate);
        add(VR.TM, Tag.StudyTime, Tag.ScheduledProcedureStepStartTime);
        add(VR.DS, Tag.FrameTime);
        add(VR.IS, Tag.SeriesNumber, Tag.InstanceNumber, Tag.NumberOfFrames);
        add(VR.LO, Tag.ErrorComment, Tag.Manufacturer, Tag.StudyDescription, Tag.SeriesDescription,
                Tag.ManufacturerModelName, Tag.PatientID, Tag.IssuerOfPatientID,
                Tag.SoftwareVersions, Tag.RequestedProcedureDescription, Tag.AdmissionID,
                Tag.ScheduledProcedureStepDescription);
        add(VR.SH, Tag.AccessionNumber, Tag.StudyID, Tag.ScheduledProcedureStepID,
                Tag.ScheduledStationName, Tag.ScheduledProcedureStepLocation,
                Tag.RequestedProcedureID, Tag.RequestedProcedurePriority);
        add(VR.PN, Tag.ReferringPhysicianName, Tag.PatientName, Tag.RequestingPhysician,
                Tag.ScheduledPerformingPhysicianName);
        add(VR.UI, Tag.AffectedSOPClassUID, Tag.RequestedSOPClassUID, Tag.AffectedSOPInstanceUID,
                Tag.RequestedSOPInstanceUID, Tag.TransferSyntaxUID, Tag.SOPClassUID,
                Tag.SOPInstanceUID, Tag.ReferencedSOPClassUID, Tag.ReferencedSOPInstanceUID,
                Tag.TransactionUID, Tag.StudyInstanceUID, Tag.SeriesInstanceUID);
        add(VR.US, Tag.CommandField, Tag.MessageID, Tag.MessageIDBeingRespondedTo, Tag.Priority,
                Tag.CommandDataSetType, Tag.Status, Tag.EventTypeID, Tag.ActionTypeID,
                Tag.SamplesPerPixel, Tag.PlanarConfiguration, Tag.Rows, Tag.Columns,
                Tag.BitsAllocated, Tag.BitsStored, Tag.HighBit, Tag.PixelRepresentation);
        add(VR.AT, Tag.FrameIncrementPointer);
        add(VR.SQ, Tag.ReferencedSOPSequence, Tag.RequestedProcedureCodeSequence,
                Tag.ScheduledProtocolCodeSequence, Tag.ScheduledProcedureStepSequence,
                Tag.AcquisitionContextSequence);
        add(VR.OW, Tag.PixelData);
    }

    private void add(VR vr, int... tags) {
        for (int tag : tags) {
            vrs.put(tag, vr);
        }
    }

    public static ElementDictionary getStandardElementDictionary() {
        return STANDARD;
    }

    public VR vrOf(int tag) {
        VR vr = vrs.get(tag);
        return vr != null ? vr : (tag & 0xFFFF) == 0 ? VR.UL : VR.UN;
    }

    /** The tag of a {@link Tag} keyword, -1 if there is none. */
    public int tagForKeyword(String keyword) {
        return tagForKeyword(keyword, null);
    }

    public static int tagForKeyword(String keyword, String privateCreator) {
        try {
            return Tag.class.getField(keyword).getInt(null);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            return -1;
        }
    }

    /** The {@link Tag} keyword of a tag, "" if there is none. */
    public static String keywordOf(int tag, String privateCreator) {
        for (Field f : Tag.class.getFields()) {
            try {
                if (f.getType() == int.class && f.getInt(null) == tag) {
                    return f.getName();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return "";
    }
}
