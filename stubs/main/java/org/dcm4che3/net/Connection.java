/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): a TCP endpoint (host, port) with its timeouts (ms, 0 = none) and PDU
 * lengths. A bound connection accepts associations on its own thread. Asynchronous operations
 * and PDV packing are not negotiated: max ops and packPDV are kept, and one operation is
 * outstanding at a time (the PS3.7 default).
 */
package org.dcm4che3.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Connection {

    private Device device;
    private String hostname;
    private int port;
    private int acceptTimeout;
    private int connectTimeout;
    private int requestTimeout;
    private int releaseTimeout;
    private int maxOpsInvoked;
    private int maxOpsPerformed;
    private int receivePDULength = 16378;
    private int sendPDULength = 16378;
    private boolean packPDV;
    private ServerSocket server;

    public Device getDevice() {
        return device;
    }

    void setDevice(Device device) {
        this.device = device;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** How long a requestor waits for the A-ASSOCIATE-AC. */
    public int getAcceptTimeout() {
        return acceptTimeout;
    }

    public void setAcceptTimeout(int acceptTimeout) {
        this.acceptTimeout = acceptTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** How long an acceptor waits for the A-ASSOCIATE-RQ. */
    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    /** How long release() waits for the A-RELEASE-RP. */
    public int getReleaseTimeout() {
        return releaseTimeout;
    }

    public void setReleaseTimeout(int releaseTimeout) {
        this.releaseTimeout = releaseTimeout;
    }

    public void setMaxOpsInvoked(int maxOpsInvoked) {
        this.maxOpsInvoked = maxOpsInvoked;
    }

    public void setMaxOpsPerformed(int maxOpsPerformed) {
        this.maxOpsPerformed = maxOpsPerformed;
    }

    public int getReceivePDULength() {
        return receivePDULength;
    }

    public void setReceivePDULength(int receivePDULength) {
        this.receivePDULength = receivePDULength;
    }

    public int getSendPDULength() {
        return sendPDULength;
    }

    public void setSendPDULength(int sendPDULength) {
        this.sendPDULength = sendPDULength;
    }

    public void setPackPDV(boolean packPDV) {
        this.packPDV = packPDV;
    }

    void bind() throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(hostname, port));
        server = ss;
        device.execute(new Runnable() {
            @Override
            public void run() {
                while (!ss.isClosed()) {
                    final Socket s;
                    try {
                        s = ss.accept();
                    } catch (IOException e) {
                        return;
                    }
                    if (device.getConnectionMonitor() != null)
                        device.getConnectionMonitor().onConnectionAccepted(Connection.this, s);
                    device.execute(new Runnable() {
                        @Override
                        public void run() {
                            Association.accept(Connection.this, s);
                        }
                    });
                }
            }
        });
    }

    void unbind() {
        try {
            if (server != null)
                server.close();
        } catch (IOException ignore) {
        }
        server = null;
    }
}
