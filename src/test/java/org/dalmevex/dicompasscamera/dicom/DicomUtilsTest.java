/*
 * Checks that DicomUtils.getAttributesData and getAttributes round-trip a dataset covering many
 * value representations, sequences and encapsulated pixel data, that the bytes written match a
 * hand-built stream, and that the reader also accepts defined-length sequences. It also checks
 * that AdditionTagsLoader drops only its malformed lines. The bytes helper turns a readable spec
 * of hex bytes and quoted text into those expected streams.
 */
package org.dalmevex.dicompasscamera.dicom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.data.Value;
import org.junit.Test;

/**
 * The dataset encoding that the database blobs and the sent images rest on (Explicit VR Little
 * Endian, PS3.5 7).
 */
public class DicomUtilsTest {

    @Test
    public void datasetReadsBackEqual() throws Exception {
        // The second pixel fragment is a BulkData pointing into this file; it reads back as a byte
        // array, so the file's bytes end up inside the encoding.
        File jpeg = File.createTempFile("pixeldata_", ".data");
        jpeg.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(jpeg);
        fos.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xD9});   // odd length: padded
        fos.close();
        // The value has a milliseconds part (123), so the equality check below shows the combined
        // date and time keeps milliseconds.
        Date studyDate = new Date(1700000000123L);

        Attributes attrs = new Attributes();
        attrs.setSpecificCharacterSet("ISO_IR 192");
        attrs.setString(Tag.PatientName, VR.PN, "Dvořák^Jan");
        // An attribute set to null still takes part in the toString comparison, yet must read back
        // as null.
        attrs.setString(Tag.IssuerOfPatientID, VR.LO, (String) null);
        attrs.setString(Tag.ImageType, VR.CS, "ORIGINAL", "PRIMARY");
        attrs.setString(Tag.SOPInstanceUID, VR.UI, "1.2.826.0.1.3680043.8.1053.3.1");
        attrs.setString(0x00180015, VR.CS, "HAND");
        attrs.setInt(Tag.SeriesNumber, VR.IS, 12);
        // 40000 is above the signed 16-bit maximum of 32767, so reading back 40000 shows US is
        // handled as unsigned.
        attrs.setInt(Tag.Rows, VR.US, 40000);
        attrs.setInt(Tag.FrameIncrementPointer, VR.AT, Tag.FrameTime);
        attrs.setDouble(Tag.FrameTime, VR.DS, 0);
        attrs.setDate(Tag.PatientBirthDate, VR.DA, new Date(0));
        // A combined tag: dcm4che stores the date in StudyDate and the time in StudyTime.
        attrs.setDate(Tag.StudyDateAndTime, studyDate);
        Attributes sps = new Attributes();
        sps.setString(Tag.ScheduledProcedureStepID, VR.SH, "SPS1");
        // An empty value inside a sequence item must encode and read back too.
        sps.setNull(Tag.Modality, VR.CS);
        attrs.newSequence(Tag.ScheduledProcedureStepSequence, 1).add(sps);
        // A sequence with no items must still survive, as the toString equality below requires.
        attrs.newSequence(Tag.AcquisitionContextSequence, 0);
        Fragments frags = attrs.newFragments(Tag.PixelData, VR.OB, 2);
        // An empty first fragment takes the offset-table place of encapsulated pixel data and must
        // read back as Value.NULL.
        frags.add(Fragments.NULL);
        frags.add(new BulkData(jpeg.toURI().toString(), 0, (int) jpeg.length(), attrs.bigEndian()));

        byte[] data = DicomUtils.getAttributesData(attrs);
        Attributes read = DicomUtils.getAttributes(data);

        // Comparing toString covers every attribute at once; the checks after it pin down single
        // values.
        assertEquals(attrs.toString(), read.toString());
        // The byte count equals the dataset's own computed Explicit VR length, so nothing such as
        // a preamble or meta header precedes the elements.
        assertEquals(data.length, attrs.calcLength(null, true));
        assertEquals("Dvořák^Jan", read.getString(Tag.PatientName));
        assertEquals(null, read.getString(Tag.IssuerOfPatientID));
        assertArrayEquals(new String[]{"ORIGINAL", "PRIMARY"}, read.getStrings(Tag.ImageType));
        assertEquals(12, read.getInt(Tag.SeriesNumber, 0));
        assertEquals(40000, read.getInt(Tag.Rows, 0));
        // An AT value reads back as the eight hex digits of the tag it points to, here Frame Time.
        assertEquals("00181063", read.getString(Tag.FrameIncrementPointer));
        assertEquals(studyDate, read.getDate(Tag.StudyDateAndTime));
        assertEquals(new Date(0), read.getDate(Tag.PatientBirthDate));
        assertEquals("SPS1", read.getSequence(Tag.ScheduledProcedureStepSequence).get(0)
                .getString(Tag.ScheduledProcedureStepID));
        Fragments readFrags = (Fragments) read.getValue(Tag.PixelData);
        assertSame(Value.NULL, readFrags.get(0));
        // Five written bytes come back as six: the odd-length fragment was padded with one zero
        // byte to an even length.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xD9, 0}, (byte[]) readFrags.get(1));
    }

    @Test
    public void smallDatasetHasStandardEncoding() throws Exception {
        Attributes attrs = new Attributes();
        attrs.setString(Tag.SOPInstanceUID, VR.UI, "1.2.3");
        attrs.setString(Tag.Modality, VR.CS, "OT");
        attrs.setString(Tag.PatientName, VR.PN, "Doe^J");
        attrs.setInt(Tag.Rows, VR.US, 512);
        Attributes item = new Attributes();
        item.setString(Tag.ScheduledProcedureStepID, VR.SH, "S1");
        attrs.newSequence(Tag.ScheduledProcedureStepSequence, 1).add(item);

        String head = "08 00 18 00 'UI' 06 00 '1.2.3' 00"
                + " 08 00 60 00 'CS' 02 00 'OT'"
                + " 10 00 10 00 'PN' 06 00 'Doe^J' 20"
                + " 28 00 10 00 'US' 02 00 00 02";
        String item0 = " 40 00 09 00 'SH' 02 00 'S1'";
        // Sequence and item of undefined length, as written.
        byte[] undefined = bytes(head + " 40 00 00 01 'SQ' 00 00 FF FF FF FF FE FF 00 E0 FF FF FF FF"
                + item0 + " FE FF 0D E0 00 00 00 00 FE FF DD E0 00 00 00 00");
        // Sequence (18 bytes) and item (10 bytes) of defined length, as other writers do.
        byte[] defined = bytes(head + " 40 00 00 01 'SQ' 00 00 12 00 00 00 FE FF 00 E0 0A 00 00 00" + item0);

        // The encoder's output must match byte for byte, so any change in how lengths are written
        // shows up here.
        assertArrayEquals(undefined, DicomUtils.getAttributesData(attrs));
        // The reader must also accept defined lengths and yield the same attributes, compared
        // through toString.
        assertEquals(attrs.toString(), DicomUtils.getAttributes(defined).toString());
    }

    @Test
    public void additionalTagsSkipOnlyBadLines() {
        // Each line is tag;VR;value. The first has an unknown VR and is dropped, while the
        // private-tag line and the last one are kept, so one bad line does not stop the rest.
        Attributes tags = AdditionTagsLoader.loadTags("00100010;XX;Doe\n80010010;LO;Private\n00100020;LO;PID1");
        assertEquals(null, tags.getString(Tag.PatientName));
        assertEquals("Private", tags.getString(0x80010010));
        assertEquals("PID1", tags.getString(Tag.PatientID));
    }

    /** Hex bytes and 'quoted' ASCII text, separated by spaces. */
    private static byte[] bytes(String spec) {
        // Splitting on single spaces means quoted text cannot hold a space. Each quoted character
        // is written as its low byte and every other token must be one hex byte, so FF gives 255
        // and 'OT' gives two bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String part : spec.split(" ")) {
            if (part.startsWith("'")) {
                for (char c : part.substring(1, part.length() - 1).toCharArray()) {
                    out.write(c);
                }
            } else {
                out.write(Integer.parseInt(part, 16));
            }
        }
        return out.toByteArray();
    }
}
