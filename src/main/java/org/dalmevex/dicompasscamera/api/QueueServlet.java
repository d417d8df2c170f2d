/*
 * Reports send-queue progress as JSON: processed and total kilobytes and the current sending
 * speed, each read from the app when the request arrives.
 */
package org.dalmevex.dicompasscamera.api;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueServlet extends Servlet
{
    private final static Logger log = LoggerFactory.getLogger(QueueServlet.class);

    @Override
    public NanoHTTPD.Response serve(DicompassCamera app, Gson gson, InputStream body, NanoHTTPD.IHTTPSession session) throws Exception
    {
        QueueRs rs = new QueueRs();
        rs.setProcessedKB(app.getQueueProcessedKb());
        rs.setTotalKB(app.getQueueTotalKb());
        rs.setSendingSpeed(app.getSendingSpeed());

        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json;charset=utf-8", gson.toJson(rs));
    }

    @Override
    public boolean requiresAuth(DicompassCamera app)
    {
        // Progress can be polled without authentication, whatever the lock-API setting is.
        return false;
    }
}
