/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): builds DIMSE command sets (PS3.7 E.1) and codes them in Implicit VR Little
 * Endian with their Command Group Length first.
 */
package org.dcm4che3.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;

public class Commands {

    /** Command Data Set Type of a message without data set. */
    static final int NO_DATASET = 0x0101;

    private static Attributes mkRQ(Dimse dimse, int msgId, String cuid) {
        Attributes cmd = new Attributes();
        cmd.setString(Tag.AffectedSOPClassUID, VR.UI, cuid);
        cmd.setInt(Tag.CommandField, VR.US, dimse.commandField());
        cmd.setInt(Tag.MessageID, VR.US, msgId);
        return cmd;
    }

    static Attributes mkCEchoRQ(int msgId, String cuid) {
        return mkRQ(Dimse.C_ECHO_RQ, msgId, cuid);
    }

    static Attributes mkCStoreRQ(int msgId, String cuid, String iuid, int priority) {
        Attributes cmd = mkRQ(Dimse.C_STORE_RQ, msgId, cuid);
        cmd.setInt(Tag.Priority, VR.US, priority);
        cmd.setString(Tag.AffectedSOPInstanceUID, VR.UI, iuid);
        return cmd;
    }

    static Attributes mkCFindRQ(int msgId, String cuid, int priority) {
        Attributes cmd = mkRQ(Dimse.C_FIND_RQ, msgId, cuid);
        cmd.setInt(Tag.Priority, VR.US, priority);
        return cmd;
    }

    static Attributes mkCCancelRQ(int msgId) {
        Attributes cmd = new Attributes();
        cmd.setInt(Tag.CommandField, VR.US, Dimse.C_CANCEL_RQ.commandField());
        cmd.setInt(Tag.MessageIDBeingRespondedTo, VR.US, msgId);
        return cmd;
    }

    /** The response to request rq with the given status. */
    public static Attributes mkRSP(Attributes rq, int status) {
        Attributes cmd = new Attributes();
        cmd.setString(Tag.AffectedSOPClassUID, VR.UI, rq.getString(Tag.AffectedSOPClassUID));
        cmd.setInt(Tag.CommandField, VR.US, rq.getInt(Tag.CommandField, 0) | 0x8000);
        cmd.setInt(Tag.MessageIDBeingRespondedTo, VR.US, rq.getInt(Tag.MessageID, 0));
        cmd.setInt(Tag.Status, VR.US, status);
        String iuid = rq.getString(Tag.AffectedSOPInstanceUID);
        if (iuid != null)
            cmd.setString(Tag.AffectedSOPInstanceUID, VR.UI, iuid);
        return cmd;
    }

    public static Attributes mkNEventReportRSP(Attributes rq, int status) {
        return mkRSP(rq, status);
    }

    static byte[] encode(Attributes cmd) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new DicomOutputStream(body, UID.ImplicitVRLittleEndian).writeDataset(null, cmd);
        int len = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // (0000,0000) UL, length 4, value: the length of the rest of the group
        out.write(new byte[] { 0, 0, 0, 0, 4, 0, 0, 0,
                (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24) });
        body.writeTo(out);
        return out.toByteArray();
    }

    static Attributes decode(byte[] b) throws IOException {
        return new DicomInputStream(new ByteArrayInputStream(b), UID.ImplicitVRLittleEndian).readDataset(-1, -1);
    }
}
