/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): one DICOM association over TCP (PS3.8 upper layer: A-ASSOCIATE RQ/AC/RJ,
 * P-DATA-TF, A-RELEASE RQ/RP, A-ABORT) carrying DIMSE messages (PS3.7): command sets in Implicit
 * VR Little Endian, data sets in the transfer syntax of their presentation context. A reading
 * thread hands responses to their DimseRSPHandler and requests to the Device's DimseRQHandler.
 * No asynchronous operations window is negotiated, so a request waits until the previous one
 * got its final response.
 */
package org.dcm4che3.net;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.DicomServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Association implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(Association.class);

    private static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";
    private static final String IMPLEMENTATION_CLASS_UID = "2.25.189321915942030108982566764126775844137";
    private static final String VERIFICATION = "1.2.840.10008.1.1";

    private final Connection conn;
    private final Socket sock;
    private final DataInputStream in;
    private final OutputStream out;
    private final Object writeLock = new Object();
    private final List<PresentationContext> pcs = new ArrayList<PresentationContext>();
    private final Map<Integer, DimseRSPHandler> rspHandlers = new HashMap<Integer, DimseRSPHandler>();
    private ApplicationEntity ae;
    private String remoteAET;
    private int maxPDV;
    private int pduType;
    private int msgId;
    private volatile boolean closed;

    private Association(Connection conn, Socket sock) throws IOException {
        this.conn = conn;
        this.sock = sock;
        this.in = new DataInputStream(sock.getInputStream());
        this.out = new BufferedOutputStream(sock.getOutputStream());
    }

    /** Requestor side: opens the socket and negotiates the association. */
    static Association connect(ApplicationEntity ae, Connection local, Connection remote, AAssociateRQ rq)
            throws IOException {
        ConnectionMonitor monitor = ae.getDevice().getConnectionMonitor();
        Socket sock = new Socket();
        try {
            sock.connect(new InetSocketAddress(remote.getHostname(), remote.getPort()), local.getConnectTimeout());
        } catch (IOException e) {
            if (monitor != null)
                monitor.onConnectionFailed(local, remote, sock, e);
            sock.close();
            throw e;
        }
        if (monitor != null)
            monitor.onConnectionEstablished(local, remote, sock);
        Association as = new Association(local, sock);
        as.ae = ae;
        as.remoteAET = rq.getCalledAET();
        try {
            rq.setMaxPDULength(local.getReceivePDULength());
            as.writePDU(1, encodeAssociate(rq, true));
            int soTimeout = sock.getSoTimeout();
            sock.setSoTimeout(local.getAcceptTimeout());
            byte[] b = as.readPDU();
            sock.setSoTimeout(soTimeout);
            if (as.pduType == 3)
                throw new IOException("Association rejected by " + as.remoteAET + ": result " + b[1] + ", source "
                        + b[2] + ", reason " + b[3]);
            if (as.pduType != 2)
                throw new IOException("Unexpected PDU type " + as.pduType + " instead of A-ASSOCIATE-AC");
            AAssociateRQ ac = decodeAssociate(b);
            for (PresentationContext acpc : ac.getPresentationContexts())
                for (PresentationContext rqpc : rq.getPresentationContexts())
                    if (acpc.isAccepted() && acpc.getPCID() == rqpc.getPCID())
                        as.pcs.add(new PresentationContext(acpc.getPCID(), rqpc.getAbstractSyntax(),
                                acpc.getTransferSyntax()));
            as.setMaxPDV(ac.getMaxPDULength());
        } catch (IOException | RuntimeException e) {
            as.close();
            throw e;
        }
        ae.getDevice().execute(as);
        return as;
    }

    /** Acceptor side: negotiates an incoming association and serves it on this thread. */
    static void accept(Connection conn, Socket sock) {
        Association as;
        try {
            as = new Association(conn, sock);
        } catch (IOException e) {
            log.warn("Accepted connection failed", e);
            return;
        }
        try {
            sock.setSoTimeout(conn.getRequestTimeout());
            byte[] b = as.readPDU();
            if (as.pduType != 1)
                throw new IOException("Unexpected PDU type " + as.pduType + " instead of A-ASSOCIATE-RQ");
            sock.setSoTimeout(0);
            AAssociateRQ rq = decodeAssociate(b);
            as.remoteAET = rq.getCallingAET();
            as.ae = conn.getDevice().getApplicationEntity(rq.getCalledAET());
            if (as.ae == null || !as.ae.isAssociationAcceptor()) {
                log.info("Rejected association from " + rq.getCallingAET() + " to unknown AE " + rq.getCalledAET());
                // rejected-permanent, DICOM UL service-user, called AE title not recognized
                as.writePDU(3, new byte[] { 0, 1, 1, 7 });
                as.close();
                return;
            }
            AAssociateRQ ac = new AAssociateRQ();
            ac.setCalledAET(rq.getCalledAET());
            ac.setCallingAET(rq.getCallingAET());
            ac.setMaxPDULength(conn.getReceivePDULength());
            for (PresentationContext pc : rq.getPresentationContexts()) {
                TransferCapability tc = as.ae.getTransferCapabilityFor(pc.getAbstractSyntax(),
                        TransferCapability.Role.SCP);
                int result = tc == null ? PresentationContext.ABSTRACT_SYNTAX_NOT_SUPPORTED
                        : PresentationContext.TRANSFER_SYNTAX_NOT_SUPPORTED;
                String ts = pc.getTransferSyntaxes().get(0);
                for (String t : pc.getTransferSyntaxes())
                    if (tc != null && tc.containsTransferSyntax(t)) {
                        result = PresentationContext.ACCEPTANCE;
                        ts = t;
                        break;
                    }
                PresentationContext acpc = new PresentationContext(pc.getPCID(), result, pc.getAbstractSyntax(), ts);
                ac.addPresentationContext(acpc);
                if (acpc.isAccepted())
                    as.pcs.add(acpc);
            }
            as.setMaxPDV(rq.getMaxPDULength());
            as.writePDU(2, encodeAssociate(ac, false));
        } catch (Exception e) {
            log.warn("Association negotiation failed", e);
            as.abort();
            return;
        }
        as.run();
    }

    private void setMaxPDV(int peerMaxPDU) {
        int max = conn.getSendPDULength();
        if (peerMaxPDU > 0 && (max <= 0 || peerMaxPDU < max))
            max = peerMaxPDU;
        maxPDV = (max > 6 ? max : 16384) - 6;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] aet(String aet) {
        byte[] b = new byte[16];
        Arrays.fill(b, (byte) ' ');
        byte[] s = ascii(aet);
        System.arraycopy(s, 0, b, 0, Math.min(16, s.length));
        return b;
    }

    private static void writeItem(DataOutputStream d, int type, byte[] value) throws IOException {
        d.write(type);
        d.write(0);
        d.writeShort(value.length);
        d.write(value);
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xff) << 8 | (b[i + 1] & 0xff);
    }

    private static int i32(byte[] b, int i) {
        return u16(b, i) << 16 | u16(b, i + 2);
    }

    /** A-ASSOCIATE-RQ or -AC PDU body (PS3.8 9.3.2, 9.3.3). */
    private static byte[] encodeAssociate(AAssociateRQ a, boolean rq) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(1);
        d.writeShort(0);
        d.write(aet(a.getCalledAET()));
        d.write(aet(a.getCallingAET()));
        d.write(new byte[32]);
        writeItem(d, 0x10, ascii(APPLICATION_CONTEXT));
        for (PresentationContext pc : a.getPresentationContexts()) {
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            DataOutputStream pd = new DataOutputStream(p);
            pd.write(new byte[] { (byte) pc.getPCID(), 0, (byte) pc.getResult(), 0 });
            if (rq)
                writeItem(pd, 0x30, ascii(pc.getAbstractSyntax()));
            for (String ts : pc.getTransferSyntaxes())
                writeItem(pd, 0x40, ascii(ts));
            writeItem(d, rq ? 0x20 : 0x21, p.toByteArray());
        }
        // The user information item here carries only the maximum PDU length and the
        // implementation class UID. dcm4che3 also writes the implementation version name, plus the
        // asynchronous operations window, role selection, extended negotiation and user identity
        // items when they are set.
        ByteArrayOutputStream u = new ByteArrayOutputStream();
        DataOutputStream ud = new DataOutputStream(u);
        ud.write(new byte[] { 0x51, 0, 0, 4 });
        ud.writeInt(a.getMaxPDULength());
        writeItem(ud, 0x52, ascii(IMPLEMENTATION_CLASS_UID));
        writeItem(d, 0x50, u.toByteArray());
        return b.toByteArray();
    }

    /**
     * Apart from presentation contexts and the maximum PDU length, every item is skipped here,
     * such as role selection, extended negotiation and user identity. dcm4che3 reads them into the
     * request or acceptance it returns.
     */
    private static AAssociateRQ decodeAssociate(byte[] b) {
        AAssociateRQ a = new AAssociateRQ();
        a.setCalledAET(new String(b, 4, 16, StandardCharsets.US_ASCII).trim());
        a.setCallingAET(new String(b, 20, 16, StandardCharsets.US_ASCII).trim());
        for (int i = 68; i + 4 <= b.length; i += 4 + u16(b, i + 2)) {
            int type = b[i] & 0xff;
            int end = i + 4 + u16(b, i + 2);
            if (type == 0x20 || type == 0x21) {
                String as = null;
                List<String> tss = new ArrayList<String>();
                for (int j = i + 8; j + 4 <= end; j += 4 + u16(b, j + 2)) {
                    String s = new String(b, j + 4, u16(b, j + 2), StandardCharsets.US_ASCII).trim();
                    if (b[j] == 0x30)
                        as = s;
                    else if (b[j] == 0x40)
                        tss.add(s);
                }
                a.addPresentationContext(new PresentationContext(b[i + 4] & 0xff, b[i + 6] & 0xff, as,
                        tss.toArray(new String[0])));
            } else if (type == 0x50) {
                for (int j = i + 4; j + 4 <= end; j += 4 + u16(b, j + 2))
                    if (b[j] == 0x51)
                        a.setMaxPDULength(i32(b, j + 4));
            }
        }
        return a;
    }

    private byte[] readPDU() throws IOException {
        pduType = in.readUnsignedByte();
        in.readUnsignedByte();
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    private void writePDU(int type, byte[] body) throws IOException {
        writePDU(type, body, body.length);
    }

    private void writePDU(int type, byte[] body, int len) throws IOException {
        synchronized (writeLock) {
            out.write(new byte[] { (byte) type, 0, (byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8),
                    (byte) len });
            out.write(body, 0, len);
            out.flush();
        }
    }

    /** Cuts what is written into PDVs of one presentation context, one P-DATA-TF each. */
    private class PDVOutputStream extends OutputStream {
        private final int pcid;
        private final int command;
        private final byte[] buf = new byte[6 + maxPDV];
        private int n = 6;

        PDVOutputStream(int pcid, int command) {
            this.pcid = pcid;
            this.command = command;
        }

        @Override
        public void write(int b) throws IOException {
            if (n == buf.length)
                emit(false);
            buf[n++] = (byte) b;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                if (n == buf.length)
                    emit(false);
                int k = Math.min(len, buf.length - n);
                System.arraycopy(b, off, buf, n, k);
                n += k;
                off += k;
                len -= k;
            }
        }

        void emit(boolean last) throws IOException {
            int len = n - 4;
            buf[0] = (byte) (len >> 24);
            buf[1] = (byte) (len >> 16);
            buf[2] = (byte) (len >> 8);
            buf[3] = (byte) len;
            buf[4] = (byte) pcid;
            buf[5] = (byte) (command | (last ? 2 : 0));
            writePDU(4, buf, n);
            n = 6;
        }
    }

    void writeDimse(PresentationContext pc, Attributes cmd, DataWriter data) throws IOException {
        cmd.setInt(Tag.CommandDataSetType, VR.US, data == null ? Commands.NO_DATASET : 0);
        synchronized (writeLock) {
            if (closed)
                throw new AssociationStateException("Association with " + remoteAET + " is closed");
            // Command and data set always go in separate P-DATA-TF PDUs, and packPDV has no
            // effect. With packPDV set, dcm4che3 can put the last command PDV and the first data
            // PDV into one PDU.
            PDVOutputStream pdv = new PDVOutputStream(pc.getPCID(), 1);
            pdv.write(Commands.encode(cmd));
            pdv.emit(true);
            if (data != null) {
                pdv = new PDVOutputStream(pc.getPCID(), 0);
                data.writeTo(pdv, pc.getTransferSyntax());
                pdv.emit(true);
            }
        }
    }

    public void writeDimseRSP(PresentationContext pc, Attributes cmd, Attributes data) throws IOException {
        writeDimse(pc, cmd, data == null ? null : new DataWriterAdapter(data));
    }

    private PresentationContext pcFor(String cuid, String tsuid) throws NoPresentationContextException {
        for (PresentationContext pc : pcs)
            if (pc.getAbstractSyntax().equals(cuid) && (tsuid == null || pc.getTransferSyntax().equals(tsuid)))
                return pc;
        throw new NoPresentationContextException("No presentation context accepted by " + remoteAET + " for "
                + cuid + (tsuid != null ? " in " + tsuid : ""));
    }

    private void invoke(PresentationContext pc, Attributes cmd, DataWriter data, DimseRSPHandler handler)
            throws IOException, InterruptedException {
        synchronized (this) {
            // The wait lets only one request be outstanding, whatever maxOpsInvoked is set to.
            // dcm4che3 instead lets as many run as the negotiated asynchronous operations window
            // allows.
            while (!rspHandlers.isEmpty() && !closed)
                wait();
            if (closed)
                throw new AssociationStateException("Association with " + remoteAET + " is closed");
            rspHandlers.put(handler.getMessageID(), handler);
        }
        handler.setPC(pc);
        try {
            writeDimse(pc, cmd, data);
        } catch (IOException e) {
            abort();
            throw e;
        }
    }

    public synchronized int nextMessageID() {
        msgId = (msgId & 0xFFFF) + 1;
        return msgId;
    }

    /** Sends a C-ECHO-RQ; the returned DimseRSP yields its response. */
    public DimseRSP cecho() throws IOException, InterruptedException {
        PresentationContext pc = pcFor(VERIFICATION, null);
        DimseRSP rsp = new DimseRSP(nextMessageID());
        invoke(pc, Commands.mkCEchoRQ(rsp.getMessageID(), VERIFICATION), null, rsp);
        return rsp;
    }

    /** Sends a C-STORE-RQ with the data set; the handler gets the response. */
    public void cstore(String cuid, String iuid, int priority, DataWriter data, String tsuid,
            DimseRSPHandler rspHandler) throws IOException, InterruptedException {
        PresentationContext pc = pcFor(cuid, tsuid);
        invoke(pc, Commands.mkCStoreRQ(rspHandler.getMessageID(), cuid, iuid, priority), data, rspHandler);
    }

    /**
     * Sends a C-FIND-RQ with the keys (tsuid null: in the transfer syntax accepted for cuid); the
     * handler gets the pending responses with their matches and the final one.
     */
    public void cfind(String cuid, int priority, Attributes keys, String tsuid, DimseRSPHandler rspHandler)
            throws IOException, InterruptedException {
        PresentationContext pc = pcFor(cuid, tsuid);
        invoke(pc, Commands.mkCFindRQ(rspHandler.getMessageID(), cuid, priority), new DataWriterAdapter(keys),
                rspHandler);
    }

    public DimseRSP naction(String cuid, String iuid, int actionTypeId, Attributes data, String tsuid)
            throws IOException, InterruptedException {
        // This stub sends no N-ACTION-RQ and throws on every call. In dcm4che3 this method encodes
        // and sends the request and returns a DimseRSP that yields its responses.
        throw new UnsupportedOperationException("N-ACTION");
    }

    /** Waits until every request got its final response or the association closed. */
    public synchronized void waitForOutstandingRSP() throws InterruptedException {
        while (!rspHandlers.isEmpty() && !closed)
            wait();
    }

    /** Sends an A-RELEASE-RQ and waits (release timeout) for the A-RELEASE-RP; aborts if none. */
    public void release() throws IOException {
        if (closed)
            return;
        writePDU(5, new byte[4]);
        int timeout = conn.getReleaseTimeout();
        long end = System.currentTimeMillis() + timeout;
        synchronized (this) {
            try {
                while (!closed) {
                    long left = end - System.currentTimeMillis();
                    if (timeout > 0 && left <= 0)
                        break;
                    wait(timeout > 0 ? left : 0);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        abort();
    }

    private void abort() {
        if (closed)
            return;
        try {
            writePDU(7, new byte[4]);
        } catch (IOException ignore) {
        }
        close();
    }

    private void close() {
        List<DimseRSPHandler> left;
        synchronized (this) {
            if (closed)
                return;
            closed = true;
            left = new ArrayList<DimseRSPHandler>(rspHandlers.values());
            rspHandlers.clear();
            notifyAll();
        }
        try {
            sock.close();
        } catch (IOException ignore) {
        }
        for (DimseRSPHandler handler : left)
            handler.onClose(this);
    }

    private PresentationContext pc(int pcid) throws IOException {
        for (PresentationContext pc : pcs)
            if (pc.getPCID() == pcid)
                return pc;
        throw new IOException("No accepted presentation context " + pcid);
    }

    /** Reads PDUs until the association ends. */
    @Override
    public void run() {
        ByteArrayOutputStream cmdBuf = new ByteArrayOutputStream();
        ByteArrayOutputStream dataBuf = new ByteArrayOutputStream();
        Attributes cmd = null;
        try {
            while (!closed) {
                byte[] b = readPDU();
                switch (pduType) {
                case 4:
                    for (int i = 0; i + 6 <= b.length; i += 4 + i32(b, i)) {
                        int mch = b[i + 5];
                        ((mch & 1) != 0 ? cmdBuf : dataBuf).write(b, i + 6, i32(b, i) - 2);
                        if ((mch & 2) == 0)
                            continue;
                        PresentationContext pc = pc(b[i + 4] & 0xff);
                        if ((mch & 1) != 0) {
                            cmd = Commands.decode(cmdBuf.toByteArray());
                            cmdBuf.reset();
                            if (cmd.getInt(Tag.CommandDataSetType, 0) == Commands.NO_DATASET)
                                onDimse(pc, cmd, null);
                        } else {
                            Attributes data = new DicomInputStream(new ByteArrayInputStream(dataBuf.toByteArray()),
                                    pc.getTransferSyntax()).readDataset(-1, -1);
                            dataBuf.reset();
                            onDimse(pc, cmd, data);
                        }
                    }
                    break;
                case 5:
                    writePDU(6, new byte[4]);
                    close();
                    break;
                case 6:
                    close();
                    break;
                case 7:
                    log.info("Association with " + remoteAET + " aborted by the peer");
                    close();
                    break;
                default:
                    throw new IOException("Unexpected PDU type " + pduType);
                }
            }
        } catch (Exception e) {
            if (!closed)
                log.warn("Association with " + remoteAET + " failed", e);
            abort();
        }
    }

    private void onDimse(PresentationContext pc, Attributes cmd, Attributes data) throws IOException {
        int field = cmd.getInt(Tag.CommandField, 0);
        if ((field & 0x8000) != 0) {
            int id = cmd.getInt(Tag.MessageIDBeingRespondedTo, -1);
            DimseRSPHandler handler;
            synchronized (this) {
                handler = rspHandlers.get(id);
            }
            if (handler == null) {
                log.warn("Response to unknown message ID " + id + " from " + remoteAET);
                return;
            }
            handler.onDimseRSP(this, cmd, data);
            if (!Status.isPending(cmd.getInt(Tag.Status, -1))) {
                synchronized (this) {
                    rspHandlers.remove(id);
                    notifyAll();
                }
            }
        } else {
            Dimse dimse = Dimse.valueOf(field);
            // requests here are answered at once, so there is nothing left to cancel
            if (dimse == Dimse.C_CANCEL_RQ)
                return;
            try {
                ae.getDevice().getDimseRQHandler().onDimseRQ(this, pc, dimse, cmd, data);
            } catch (DicomServiceException e) {
                writeDimse(pc, Commands.mkRSP(cmd, e.getStatus()), null);
            }
        }
    }
}
