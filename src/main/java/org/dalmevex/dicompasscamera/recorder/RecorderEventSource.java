package org.dalmevex.dicompasscamera.recorder;

/**
 * Lets listeners register for recorder events from the object that raises them.
 */
public interface RecorderEventSource {

    /**
     * Adds recorder event listener to the list
     *
     * @param listener to add
     */
    void addRecorderEventListener(RecorderEventListener listener);

    /**
     * Removes recorder event listener from list
     *
     * @param listener to remove
     */
    void removeRecorderEventListener(RecorderEventListener listener);

}
