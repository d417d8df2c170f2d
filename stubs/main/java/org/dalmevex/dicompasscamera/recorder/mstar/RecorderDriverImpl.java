package org.dalmevex.dicompasscamera.recorder.mstar;

import android.view.SurfaceHolder;

import org.dalmevex.dicompasscamera.recorder.RecorderDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the vendor (MStar) driver of the HDMI capture card, which RecorderDriver loads by
 * name. There is no capture card here: this plain stand-in keeps the selected input and, once
 * initialised, reports a stable signal while the HDMI input is selected, so the recorder shows its
 * preview and its snapshot and recording paths run over the host's camera id 5.
 */
public class RecorderDriverImpl extends RecorderDriver {

    private static final Logger log = LoggerFactory.getLogger(RecorderDriverImpl.class);

    private volatile Input input = Input.NONE;
    private volatile boolean initialized;

    @Override
    public void setPreviewPanel(SurfaceHolder holder) {
        // The preview reaches the screen through camera id 5 (RecorderView).
    }

    @Override
    public void setInput(Input input) {
        this.input = input;
    }

    @Override
    public boolean isSignalStable() {
        return initialized && input == Input.HDMI;
    }

    @Override
    public void init() {
        log.info("Recorder driver stand-in initialised");
        initialized = true;
    }

    @Override
    public boolean isCompatibileDevice() {
        return true;
    }
}
