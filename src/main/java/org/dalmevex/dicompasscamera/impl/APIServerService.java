/*
 * An Android service that hosts the app's API server. On each start command it builds an APIServer
 * around the application object, maps request paths to servlet classes, then starts it. Every path
 * is registered before start() is called. A start failure is only logged, and the service still
 * asks Android to keep it running. The service cannot be bound.
 */
package org.dalmevex.dicompasscamera.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.api.APIServer;
import org.dalmevex.dicompasscamera.api.AutocompleteServlet;
import org.dalmevex.dicompasscamera.api.ConfigServlet;
import org.dalmevex.dicompasscamera.api.DeleteQueueItemServlet;
import org.dalmevex.dicompasscamera.api.DiscardServlet;
import org.dalmevex.dicompasscamera.api.ExportLogServlet;
import org.dalmevex.dicompasscamera.api.GetCategorizationSchemaServlet;
import org.dalmevex.dicompasscamera.api.HeartbeatServlet;
import org.dalmevex.dicompasscamera.api.LicenseInfoServlet;
import org.dalmevex.dicompasscamera.api.ListDevicesServlet;
import org.dalmevex.dicompasscamera.api.ListQueueServlet;
import org.dalmevex.dicompasscamera.api.LogServlet;
import org.dalmevex.dicompasscamera.api.LoginConfigServlet;
import org.dalmevex.dicompasscamera.api.LoginServlet;
import org.dalmevex.dicompasscamera.api.LogoutServlet;
import org.dalmevex.dicompasscamera.api.PublicConfigServlet;
import org.dalmevex.dicompasscamera.api.QueueServlet;
import org.dalmevex.dicompasscamera.api.SaveServlet;
import org.dalmevex.dicompasscamera.api.SelectPatientServlet;
import org.dalmevex.dicompasscamera.api.SendQueueServlet;
import org.dalmevex.dicompasscamera.api.SnapshotServlet;
import org.dalmevex.dicompasscamera.api.StatusServlet;
import org.dalmevex.dicompasscamera.api.StorageServlet;
import org.dalmevex.dicompasscamera.api.VideoServlet;
import org.dalmevex.dicompasscamera.api.WorklistServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APIServerService extends Service {

    private static final Logger log = LoggerFactory.getLogger(APIServerService.class);

    /**
     * Holds the server built by the latest onStartCommand. Every call builds a new instance and
     * stores it here.
     */
    private APIServer apiServer;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service, so bindService calls get no binder.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cast requires the application class to be DicompassCamera. Any other application
        // class throws ClassCastException here, before any path is registered.
        apiServer = new APIServer((DicompassCamera) getApplication());
        // Each register call maps one literal request path to the servlet class that handles it.
        // Clients must use these path strings exactly.
        apiServer.register("/worklist", WorklistServlet.class);
        apiServer.register("/config", ConfigServlet.class);
        apiServer.register("/select-patient", SelectPatientServlet.class);
        apiServer.register("/get-categorization-schema", GetCategorizationSchemaServlet.class);
        apiServer.register("/save", SaveServlet.class);
        apiServer.register("/snapshot", SnapshotServlet.class);
        apiServer.register("/video", VideoServlet.class);
        apiServer.register("/status", StatusServlet.class);
        apiServer.register("/discard", DiscardServlet.class);
        apiServer.register("/queue", QueueServlet.class);
        apiServer.register("/storage", StorageServlet.class);
        apiServer.register("/login-config", LoginConfigServlet.class);
        apiServer.register("/login", LoginServlet.class);
        apiServer.register("/logout", LogoutServlet.class);
        apiServer.register("/heartbeat", HeartbeatServlet.class);
        apiServer.register("/autocomplete", AutocompleteServlet.class);
        apiServer.register("/list-queue", ListQueueServlet.class);
        apiServer.register("/delete-queue-item", DeleteQueueItemServlet.class);
        apiServer.register("/send-queue", SendQueueServlet.class);
        apiServer.register("/list-devices", ListDevicesServlet.class);
        apiServer.register("/license-info", LicenseInfoServlet.class);
        apiServer.register("/export-log", ExportLogServlet.class);
        apiServer.register("/public-config", PublicConfigServlet.class);
        apiServer.register("/log", LogServlet.class);

        // Catching Throwable, not just Exception, means even errors thrown by start() are logged
        // and do not end the service.
        try {
            apiServer.start();
        } catch (Throwable t) {
            log.error("Unable to start API server", t);
        }

        // START_STICKY asks Android to recreate the service after it is killed and call
        // onStartCommand again. That call rebuilds and re-registers the server from scratch. The
        // intent may then be null, which this method never reads.
        return START_STICKY;
    }
}
