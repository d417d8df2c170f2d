package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.data.Value;

/**
 * Stand-in for the dcm4che3 class of this name, written for this project: reads a dataset in
 * Implicit VR Little Endian when the transfer syntax is that one, else in Explicit VR Little
 * Endian, with defined or undefined lengths, sequences and encapsulated pixel data (PS3.5 7).
 * Implicit VR takes the VRs of {@link ElementDictionary}; an unknown element of undefined length
 * is read as a sequence. All values, bulk data too, are read into memory.
 */
public class DicomInputStream extends FilterInputStream {

    public enum IncludeBulkData { NO, URI }

    private boolean explicitVR;
    private Attributes fmi;
    private long pos;
    private int tag;
    private VR vr;
    private int length;

    public DicomInputStream(InputStream in, String tsuid) throws IOException {
        super(in);
        // Every other tsuid, Explicit VR Big Endian and deflated syntaxes too, is read as Explicit
        // VR Little Endian in this stub; dcm4che3 decodes those.
        explicitVR = !UID.ImplicitVRLittleEndian.equals(tsuid);
    }

    /**
     * Opens a DICOM file (PS3.10: preamble, "DICM", group 0002 in Explicit VR Little Endian) and
     * reads its file meta information; the dataset follows in the transfer syntax it names.
     */
    public DicomInputStream(File file) throws IOException {
        super(new BufferedInputStream(new FileInputStream(file)));
        try {
            byte[] preamble = readBytes(132);
            // A file without preamble and "DICM" fails in this stub; dcm4che3 guesses the transfer
            // syntax of such a file.
            if (!"DICM".equals(new String(preamble, 128, 4, StandardCharsets.US_ASCII))) {
                throw new IOException("Not a DICOM file: " + file);
            }
            explicitVR = true;
            fmi = new Attributes();
            readAttributes(fmi, 12, -1);
            readAttributes(fmi, fmi.getInt(0x00020000, 0), -1);
            explicitVR = !UID.ImplicitVRLittleEndian.equals(fmi.getString(Tag.TransferSyntaxUID));
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
    }

    /** Bulk data is always read into memory. */
    public void setIncludeBulkData(IncludeBulkData include) {
    }

    /** Bulk data is always read into memory. */
    public void setBulkDataDescriptor(BulkDataDescriptor descriptor) {
    }

    /** The file meta information of a file, null for a stream. */
    public Attributes readFileMetaInformation() {
        return fmi;
    }

    public boolean explicitVR() {
        return explicitVR;
    }

    public boolean bigEndian() {
        // Always false in this stub, even for Explicit VR Big Endian, which dcm4che3 reads big
        // endian.
        return false;
    }

    /**
     * Reads len bytes, or to the end of the stream if len is -1, stopping before the first element
     * whose tag is not below stopTag (-1: none).
     */
    public Attributes readDataset(int len, int stopTag) throws IOException {
        Attributes attrs = new Attributes();
        readAttributes(attrs, len, stopTag);
        return attrs;
    }

    /** Elements until len bytes are read, or with len -1 an item delimiter or the end. */
    private void readAttributes(Attributes attrs, int len, int stopTag) throws IOException {
        long end = pos + len;
        while ((len == -1 || pos < end) && readHeader()) {
            if (tag == DicomOutputStream.ITEM_DELIMITATION || Integer.compareUnsigned(tag, stopTag) >= 0) {
                return;
            }
            int elementTag = tag;
            VR elementVR = vr;
            int elementLength = length;
            if (elementVR == VR.SQ || elementLength == -1 && elementVR == VR.UN) {
                boolean explicit = explicitVR;
                explicitVR &= elementVR == VR.SQ; // UN of undefined length holds Implicit VR items
                readItems(attrs.newSequence(elementTag, 0), elementLength);
                explicitVR = explicit;
            } else if (elementLength == -1) {
                Fragments frags = attrs.newFragments(elementTag, elementVR, 2);
                while (readHeader() && tag == DicomOutputStream.ITEM) {
                    frags.add(length == 0 ? Value.NULL : readBytes(length));
                }
            } else {
                attrs.setBytes(elementTag, elementVR, readBytes(elementLength));
            }
        }
    }

    private void readItems(Sequence seq, int len) throws IOException {
        long end = pos + len;
        while ((len == -1 || pos < end) && readHeader() && tag == DicomOutputStream.ITEM) {
            Attributes item = new Attributes();
            seq.add(item);
            readAttributes(item, length, -1);
        }
    }

    /** Reads the next header into tag, vr and length; false at the end of the stream. */
    private boolean readHeader() throws IOException {
        int first = in.read();
        if (first < 0) {
            return false;
        }
        pos++;
        byte[] b = readBytes(7);
        tag = (first | (b[0] & 0xFF) << 8) << 16 | u16(b, 1);
        if ((tag >>> 16) == 0xFFFE) {
            vr = null;
            length = u16(b, 3) | u16(b, 5) << 16;
        } else if (!explicitVR) {
            vr = ElementDictionary.getStandardElementDictionary().vrOf(tag);
            length = u16(b, 3) | u16(b, 5) << 16;
        } else {
            vr = VR.valueOf(new String(b, 3, 2, StandardCharsets.US_ASCII));
            if (vr.isLongLength()) {
                byte[] l = readBytes(4);
                length = u16(l, 0) | u16(l, 2) << 16;
            } else {
                length = u16(b, 5);
            }
        }
        return true;
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    private byte[] readBytes(int len) throws IOException {
        byte[] b = new byte[len];
        for (int off = 0; off < len; ) {
            int n = in.read(b, off, len - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
        pos += len;
        return b;
    }
}
