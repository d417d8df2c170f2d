package org.dalmevex.dicompasscamera;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dalmevex.dicompasscamera.config.ConnectionConfig;
import org.dalmevex.dicompasscamera.impl.DICOMServerService;
import org.dalmevex.dicompasscamera.net.DicompassAE;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A test's temp folder that runs Debian's dcmtk tools and peers in it, and stops them and the app's AE after. */
public class Dcmtk extends TemporaryFolder {

    private final Map<Integer, Process> peers = new LinkedHashMap<Integer, Process>();

    /** A port on which nothing listens now. */
    public static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        s.close();
        // getLocalPort still reports the port after close. Another process may take it before the
        // caller binds.
        return s.getLocalPort();
    }

    /** Waits up to 10 s until something listens on the port of 127.0.0.1, else fails. */
    public static void waitForPort(int port) throws InterruptedException {
        // 100 tries 100 ms apart give the 10 s.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on port " + port);
    }

    /** Starts the app's DICOM listener (DICOMServerService) as the app does, on a free port; returns the port. */
    public int localAE() throws Exception {
        int port = freePort();
        ((DicompassCamera) RuntimeEnvironment.getApplication()).getConfig().get(ConnectionConfig.class).setPort(port);
        // Flags 0 and start id 1, as on a first start.
        Robolectric.buildService(DICOMServerService.class).create().startCommand(0, 1);
        waitForPort(port);
        return port;
    }

    /** Starts a dcmtk peer in the folder with a free port as its last argument, waits until it listens; returns the port. */
    public int peer(String... cmd) throws Exception {
        int port = freePort();
        // e.g. peer("storescp", "-aet", "X") runs "storescp -aet X <port>".
        String[] args = Arrays.copyOf(cmd, cmd.length + 1);
        args[cmd.length] = Integer.toString(port);
        // Output goes to a file, so a full pipe never blocks the peer. Kept by port for stop() and
        // after().
        peers.put(port, new ProcessBuilder(args).directory(getRoot()).redirectErrorStream(true)
                .redirectOutput(newFile()).start());
        waitForPort(port);
        return port;
    }

    /** Stops the peer started on the port. */
    public void stop(int port) throws InterruptedException {
        Process p = peers.remove(port);
        p.destroy();
        // Waits for exit, so the process and its port are gone when stop returns.
        p.waitFor();
    }

    /** Runs a dcmtk tool in the folder; returns its exit code, a newline and its output. */
    public String run(String... cmd) throws Exception {
        File out = newFile();
        Process p = new ProcessBuilder(cmd).directory(getRoot()).redirectErrorStream(true).redirectOutput(out).start();
        // waitFor comes first, so the file holds the complete output. e.g. "0\n..." after a
        // successful run, as dump2dcm checks.
        return p.waitFor() + "\n" + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    /** The DICOM file dir/name that dump2dcm makes from the dump lines. */
    public File dump2dcm(File dir, String name, String... lines) throws Exception {
        File dump = newFile();
        PrintWriter w = new PrintWriter(dump, "UTF-8");
        for (String line : lines)
            w.println(line);
        w.close();
        File dcm = new File(dir, name);
        String out = run("dump2dcm", "-g", dump.getPath(), dcm.getPath());
        assertTrue(out, out.startsWith("0\n"));
        return dcm;
    }

    /** Closes the app's AE, stops every peer, then deletes the folder. */
    @Override
    protected void after() {
        DicompassAE.getInstance().close();
        try {
            // The keys are copied because stop removes entries from the map.
            for (Integer port : peers.keySet().toArray(new Integer[0]))
                stop(port);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            // In finally, so the folder is deleted even when stopping a peer is interrupted.
            super.after();
        }
    }
}
