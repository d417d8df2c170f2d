/*
 * Answers a request with JSON giving the device's default language code and whether remote full
 * screen is turned on in the app settings. The reply is a PublicConfigRs serialized with the
 * supplied Gson, and the request body and session are not read.
 */
package org.dalmevex.dicompasscamera.api;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.util.Locale;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.config.AppConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublicConfigServlet extends Servlet
{
    private final static Logger log = LoggerFactory.getLogger(PublicConfigServlet.class);

    @Override
    public NanoHTTPD.Response serve(DicompassCamera app, Gson gson, InputStream body, NanoHTTPD.IHTTPSession session) throws Exception
    {
        PublicConfigRs rs = new PublicConfigRs();
        rs.setLang(Locale.getDefault().getLanguage());
        // A null setting counts as false, so the fullscreen field is never null in the reply.
        rs.setFullscreen(Boolean.TRUE.equals(app.getConfig().get(AppConfig.class).getRemoteFullScreen()));

        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json;charset=utf-8", gson.toJson(rs));
    }

    @Override
    public boolean requiresAuth(DicompassCamera app)
    {
        // Overrides the lock-API check in Servlet, so these values can be read without
        // authentication even when the API is locked.
        return false;
    }
}
