package org.dalmevex.dicompasscamera.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;

import fi.iki.elonen.NanoHTTPD;

/**
 * STAND-IN for a FlashAir Wi-Fi SD card, serving a folder (the card's root) over HTTP the way the
 * app calls the card: GET /command.cgi?op=100&amp;DIR=/DCIM lists a directory (a header line, then
 * one "dir,name,size,attributes,date,time" line per entry, attribute 0x10 for directories, FAT
 * date and time), GET /upload.cgi?DEL=/DCIM/x.jpg deletes a file (SUCCESS or ERROR), and
 * GET /DCIM/x.jpg downloads it. Point CameraConfig.flashAirIp at 127.0.0.1:PORT.
 * By hand: java ... FlashAirCard PORT FOLDER
 */
public class FlashAirCard extends NanoHTTPD {

    private final File root;

    public FlashAirCard(int port, File root) {
        super("127.0.0.1", port);
        this.root = root;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if ("/command.cgi".equals(session.getUri()) && "100".equals(session.getParms().get("op"))) {
            String dir = session.getParms().get("DIR");
            File[] entries = new File(root, dir).listFiles();
            if (entries == null)
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
            StringBuilder list = new StringBuilder("WLANSD_FILELIST\r\n");
            Calendar time = Calendar.getInstance();
            for (File entry : entries) {
                time.setTimeInMillis(entry.lastModified());
                list.append(dir).append(',').append(entry.getName())
                        .append(',').append(entry.isDirectory() ? 0 : entry.length())
                        .append(',').append(entry.isDirectory() ? 0x10 : 0x20)
                        .append(',').append((time.get(Calendar.YEAR) - 1980) << 9 | (time.get(Calendar.MONTH) + 1) << 5 | time.get(Calendar.DAY_OF_MONTH))
                        .append(',').append(time.get(Calendar.HOUR_OF_DAY) << 11 | time.get(Calendar.MINUTE) << 5 | time.get(Calendar.SECOND) / 2)
                        .append("\r\n");
            }
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, list.toString());
        }
        if ("/upload.cgi".equals(session.getUri()) && session.getParms().containsKey("DEL")) {
            boolean deleted = new File(root, session.getParms().get("DEL")).delete();
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, deleted ? "SUCCESS" : "ERROR");
        }
        File file = new File(root, session.getUri());
        try {
            return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new FileInputStream(file), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
        }
    }

    public static void main(String[] args) throws IOException {
        new FlashAirCard(Integer.parseInt(args[0]), new File(args[1])).start(SOCKET_READ_TIMEOUT, false);
    }
}
