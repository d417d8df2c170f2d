package org.dalmevex.dicompasscamera.remotectrl;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the hardware remote control, polled on a port every queryInterval ms. No remote is
 * attached here: listen() polls nothing, so no button event ever reaches the listeners, and the
 * notifications back to the remote (snapshot, recording start and stop) are only logged.
 */
public class RemoteController {

    private static final Logger log = LoggerFactory.getLogger(RemoteController.class);

    private final int portNumber;
    private final List<RemoteControllerListener> listeners = new ArrayList<RemoteControllerListener>();

    public RemoteController(Activity activity, int portNumber, int queryInterval) {
        this.portNumber = portNumber;
    }

    public void addRemoteControllerListener(RemoteControllerListener listener) {
        listeners.add(listener);
    }

    public void listen() {
        log.info("Remote control stand-in: no remote on port " + portNumber);
    }

    public void destroy() {
        listeners.clear();
    }

    public void snapshotNotification() {
        log.debug("Remote control: snapshot");
    }

    public void startRecordingNotification() {
        log.debug("Remote control: recording started");
    }

    public void stopRecordingNotification() {
        log.debug("Remote control: recording stopped");
    }
}
