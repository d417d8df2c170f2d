package org.dalmevex.dicompasscamera.remotectrl;

/**
 * Receives the buttons of the hardware remote; a held button repeats buttonPressed.
 */
public interface RemoteControllerListener {

    void buttonPressed(int button);

    void buttonReleased(int button);
}
