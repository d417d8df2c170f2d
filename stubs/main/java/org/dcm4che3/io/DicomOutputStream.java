package org.dcm4che3.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Stand-in for the dcm4che3 class of this name, written for this project: writes a dataset in
 * Implicit VR Little Endian when the transfer syntax is that one, else in Explicit VR Little
 * Endian (as the encapsulated JPEG and MPEG-4 syntaxes are), PS3.5 7. Sequences and items have
 * undefined length, values are padded to even length, {@link BulkData} is streamed from its file.
 */
public class DicomOutputStream extends FilterOutputStream {
    static final int ITEM = 0xFFFEE000;
    static final int ITEM_DELIMITATION = 0xFFFEE00D;
    static final int SEQUENCE_DELIMITATION = 0xFFFEE0DD;

    private final boolean explicitVR;

    public DicomOutputStream(OutputStream out, String tsuid) throws IOException {
        super(out);
        // Every other tsuid, Explicit VR Big Endian and deflated syntaxes too, is written as
        // Explicit VR Little Endian in this stub; dcm4che3 writes big endian or deflates for
        // those.
        explicitVR = !UID.ImplicitVRLittleEndian.equals(tsuid);
    }

    /**
     * Writes fmi, if not null, as file meta information (PS3.10 7.1: 128 byte preamble, "DICM",
     * group 0002 in Explicit VR Little Endian, its group length computed here, so fmi holds the
     * other group 0002 elements), then the dataset.
     */
    public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
        if (fmi != null) {
            out.write(new byte[128]);
            out.write("DICM".getBytes(StandardCharsets.US_ASCII));
            writeHeader(0x00020000, VR.UL, 4, true);
            writeInt(fmi.calcLength(DicomEncodingOptions.DEFAULT, true));
            writeAttributes(fmi, true);
        }
        writeAttributes(dataset, explicitVR);
    }

    private void writeAttributes(Attributes attrs, boolean explicit) throws IOException {
        for (int tag : attrs.tags()) {
            VR vr = attrs.getVR(tag);
            Object v = attrs.getValue(tag);
            if (v instanceof Sequence) {
                writeHeader(tag, vr, -1, explicit);
                for (Attributes item : (Sequence) v) {
                    writeHeader(ITEM, null, -1, explicit);
                    writeAttributes(item, explicit);
                    writeHeader(ITEM_DELIMITATION, null, 0, explicit);
                }
                writeHeader(SEQUENCE_DELIMITATION, null, 0, explicit);
            } else if (v instanceof Fragments) {
                writeHeader(tag, vr, -1, explicit);
                for (Object frag : (Fragments) v) {
                    writeValue(ITEM, null, frag, explicit);
                }
                writeHeader(SEQUENCE_DELIMITATION, null, 0, explicit);
            } else {
                writeValue(tag, vr, v instanceof BulkData ? v : attrs.getBytes(tag), explicit);
            }
        }
    }

    /** A byte[] or BulkData value; anything else (Value.NULL) is an empty one. */
    private void writeValue(int tag, VR vr, Object v, boolean explicit) throws IOException {
        int len = v instanceof BulkData ? ((BulkData) v).length() : v instanceof byte[] ? ((byte[]) v).length : 0;
        writeHeader(tag, vr, (len + 1) & ~1, explicit);
        if (v instanceof BulkData) {
            ((BulkData) v).writeTo(out);
        } else if (v instanceof byte[]) {
            out.write((byte[]) v);
        }
        if ((len & 1) != 0) {
            out.write(vr != null ? vr.paddingByte() : 0);
        }
    }

    /** Tag, VR (explicit, not for items and delimiters) and length; -1 is undefined length. */
    private void writeHeader(int tag, VR vr, int len, boolean explicit) throws IOException {
        writeShort(tag >>> 16);
        writeShort(tag);
        if (!explicit || vr == null) {
            writeInt(len);
        } else if (vr.isLongLength()) {
            out.write(vr.name().getBytes(StandardCharsets.US_ASCII));
            writeShort(0);
            writeInt(len);
        } else {
            out.write(vr.name().getBytes(StandardCharsets.US_ASCII));
            writeShort(len);
        }
    }

    private void writeShort(int v) throws IOException {
        out.write(v);
        out.write(v >>> 8);
    }

    private void writeInt(int v) throws IOException {
        writeShort(v);
        writeShort(v >>> 16);
    }
}
