/*
 * Serves one connection at a time, reading MLLP frames until the peer ends and acknowledging each
 * frame before reading the next. The received list is locked because tests read it from another
 * thread. Closing the socket ends run() without printing a stack trace.
 */
package org.dalmevex.dicompasscamera.stub;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dalmevex.dicompasscamera.hl7.HL7Encoding;
import org.dalmevex.dicompasscamera.hl7.HL7Msg;
import org.dalmevex.dicompasscamera.hl7.MLLPInputStream;
import org.dalmevex.dicompasscamera.hl7.MLLPOutputStream;

/**
 * Stand-in for the hospital system that takes the HL7 messages (RemoteConfig.hl7Host/hl7Port), used
 * by tests and by hand. It reads MLLP-framed messages, keeps each one, prints it and answers with
 * an ACK whose MSA-1 is AA.
 * By hand: java ... HL7Server PORT
 */
public class HL7Server extends Thread {

    private final ServerSocket server;
    private final List<HL7Msg> received = new ArrayList<HL7Msg>();

    public HL7Server(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The messages received so far, in order. */
    public List<HL7Msg> getReceived() {
        synchronized (received) {
            return new ArrayList<HL7Msg>(received);
        }
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                MLLPInputStream in = new MLLPInputStream(socket.getInputStream());
                MLLPOutputStream out = new MLLPOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                byte[] frame;
                while ((frame = in.readMessage()) != null) {
                    HL7Msg msg = HL7Msg.read(frame);
                    System.out.println(msg.toString().replace('\r', '\n'));
                    synchronized (received) {
                        received.add(msg);
                    }
                    String ack = "MSH|^~\\&|HIS||" + msg.get("MSH").getItem(2) + "||"
                            + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "||ACK|"
                            + msg.get("MSH").getItem(9) + "|P|2.3\rMSA|AA|" + msg.get("MSH").getItem(9);
                    out.writeMessage(new HL7Msg(ack, HL7Encoding.ASCII).getBytes());
                    out.flush();
                }
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        HL7Server server = new HL7Server(Integer.parseInt(args[0]));
        server.setDaemon(false);
        server.start();
    }
}
