/*
 * Starts the DICOM network listener in the background whenever the service is started. It reads
 * the AE title and port from the application's ConnectionConfig and the AE settings from AEConfig.
 * Startup runs on a new thread so onStartCommand returns at once, and a failed start is retried
 * after a delay that doubles each time. The application object must already hold loaded
 * configuration before the service starts.
 */
package org.dalmevex.dicompasscamera.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.config.AEConfig;
import org.dalmevex.dicompasscamera.config.ConnectionConfig;
import org.dalmevex.dicompasscamera.net.DicompassAE;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Long running service listening on remote connections and accepting connections.
 * <p/>
 * Pre-conditions:
 * * DicompassCamera is initialized (loaded configuration)
 */
public class DICOMServerService extends Service
{
    private static final Logger log = LoggerFactory.getLogger(DICOMServerService.class);

    /**
     * Serves both as the first delay in seconds and as the factor the delay is multiplied by after
     * each failed attempt.
     */
    private static final int SERVER_START_TIME_EXP = 2;
    /**
     * Total attempts, including the first one; four waits fall between them.
     */
    private static final int SERVER_START_TRIES = 5;

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        final DicompassCamera app = (DicompassCamera) getApplication();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ConnectionConfig connectionConfig = app.getConfig().get(ConnectionConfig.class);
                // The waits run 2000, 4000, 8000 and 16000 ms, which is 30 s in all before the
                // fifth and last attempt.
                long waitTime = SERVER_START_TIME_EXP * 1000;

                //if the server fails to start, retry a few times with an exponentially growing delay
                for (int i = 1; i <= SERVER_START_TRIES; i++) {
                    try {
                        DicompassAE.getInstance().start(connectionConfig.getAeTitle(), connectionConfig.getPort(), app.getConfig().get(AEConfig.class), true);
                        // The loop ends on the first successful start.
                        break;
                    } catch (Exception e) {
                        log.error("Unable to start DICOM server (try " + i + "/" + SERVER_START_TRIES + ")", e);
                        if (i < SERVER_START_TRIES) {
                            try {
                                Thread.sleep(waitTime);
                                waitTime *= SERVER_START_TIME_EXP;
                            } catch (InterruptedException e1) {
                                // An interrupt during the wait gives up the remaining attempts.
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }).start();
        // Asks the system to recreate the service after it is killed, which calls onStartCommand
        // and runs this startup again.
        return START_STICKY;
    }

}
