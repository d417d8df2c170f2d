/*
 * Starts send-queue processing by broadcasting an explicit intent to WakefulTaskReceiver, and
 * replies OK at once without waiting for the queue to run.
 */
package org.dalmevex.dicompasscamera.api;

import android.content.Intent;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.impl.WakefulTaskReceiver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * requiresAuth is not overridden, so the lock-API setting decides whether the caller must
 * authenticate.
 */
public class SendQueueServlet extends Servlet
{
    private final static Logger log = LoggerFactory.getLogger(SendQueueServlet.class);

    @Override
    public NanoHTTPD.Response serve(DicompassCamera app, Gson gson, InputStream body, NanoHTTPD.IHTTPSession session) throws Exception
    {
        Intent i = new Intent(app, WakefulTaskReceiver.class);
        app.sendBroadcast(i);


        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json;charset=utf-8", gson.toJson(new GeneralRs(200, "OK")));
    }
}
