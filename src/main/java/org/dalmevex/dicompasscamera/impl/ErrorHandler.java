/*
 * Uncaught-exception handler that logs the failure, stops the DICOM server service, closes the
 * network AE and stops the traffic monitor. It then passes the exception on to the handler that
 * was installed before it.
 */
package org.dalmevex.dicompasscamera.impl;

import android.content.Context;
import android.content.Intent;

import org.dalmevex.dicompasscamera.net.DicompassAE;
import org.dalmevex.dicompasscamera.net.TrafficMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global application exception handler that stops running services and passes the exception to the default handler.
 */
public class ErrorHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(ErrorHandler.class);

    /**
     * Captured when this class is initialized, which happens before any instance exists, so it
     * holds the previous default handler and not this one.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    private Context context;

    public ErrorHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        log.error("Unhandled exception in thread " + t.getName(), ex);

        //stop associated services
        context.stopService(new Intent(context, DICOMServerService.class));
        DicompassAE.getInstance().close();
        TrafficMonitor.getInstance().stop();

        // Delegation comes last so the cleanup finishes before the default handler runs, since
        // that handler may end the process.
        defaultHandler.uncaughtException(t, ex);
    }
}
