/*
 * Base for the HTTP API handlers: each subclass builds a NanoHTTPD response in serve, and
 * requiresAuth follows the lock-API setting, with null meaning unlocked.
 */
package org.dalmevex.dicompasscamera.api;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.config.AppConfig;

public abstract class Servlet
{
    public boolean requiresAuth(DicompassCamera app)
    {
        return Boolean.TRUE.equals(app.getConfig().get(AppConfig.class).getLockApi());
    }

    public abstract NanoHTTPD.Response serve(DicompassCamera app, Gson gson, InputStream body, NanoHTTPD.IHTTPSession session) throws Exception;
}
