package org.dalmevex.dicompasscamera.recorder;

/**
 * Told while recording when the free space of the video folder is below the low-space limit.
 */
public interface RecorderOutOfSpaceListener {

    void recorderOutOfSpace();
}
