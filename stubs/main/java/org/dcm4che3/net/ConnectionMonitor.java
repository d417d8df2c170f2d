/*
 * Small stand-in for the dcm4che3 interface of this name, written for this project (dcm4che3 is
 * served by no registry here): told about outgoing and accepted TCP connections of a Device.
 */
package org.dcm4che3.net;

import java.net.Socket;

public interface ConnectionMonitor {

    void onConnectionEstablished(Connection conn, Connection remoteConn, Socket s);

    void onConnectionFailed(Connection conn, Connection remoteConn, Socket s, Throwable e);

    void onConnectionRejectedBlacklisted(Connection conn, Socket s);

    void onConnectionRejected(Connection conn, Socket s, Throwable e);

    void onConnectionAccepted(Connection conn, Socket s);
}
