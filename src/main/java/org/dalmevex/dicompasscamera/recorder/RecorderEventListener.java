package org.dalmevex.dicompasscamera.recorder;

/**
 * Receives IMAGE, VIDEO and VIDEO_STOP requests.
 */
public interface RecorderEventListener {
    /**
     * Occurs when a recorder event is fired
     *
     * @param recorderEvent the event
     */
    void recorderEventOcured(RecorderEvent recorderEvent);

}
