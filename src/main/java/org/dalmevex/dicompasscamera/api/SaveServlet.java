/*
 * Lets a remote client ask the patient images screen that is in the foreground to save. The
 * request is passed on only when that activity exists and its camera video source allows another
 * operation. Otherwise a 400 code and a reason come back inside the JSON body. Because
 * requiresAuth is not overridden, the lock-API setting decides whether the caller must
 * authenticate.
 */
package org.dalmevex.dicompasscamera.api;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.activity.PatientImagesActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveServlet extends Servlet
{
    private final static Logger log = LoggerFactory.getLogger(SaveServlet.class);

    @Override
    public NanoHTTPD.Response serve(DicompassCamera app, Gson gson, InputStream body, NanoHTTPD.IHTTPSession session) throws Exception
    {
        PatientImagesActivity pia = app.getCurrentPatientImagesActivity();
        NanoHTTPD.Response response;

        if (pia != null)
        {
            // A null video source is handled like a busy one and gets the "Finish capture first"
            // reply.
            if (pia.getCameraVideoSource() != null && pia.getCameraVideoSource().allowAnotherOp())
            {
                // The save runs asynchronously, so OK means only "requested".
                pia.getActionHandler().sendEmptyMessage(PatientImagesActivity.CMD_SAVE); // asks the activity to save
                response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json;charset=utf-8", gson.toJson(new GeneralRs(200, "OK")));
            }
            else
            {
                // The HTTP status is 200 in every branch, and only the GeneralRs code tells
                // success from failure.
                response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json;charset=utf-8", gson.toJson(new GeneralRs(400, "Finish capture first")));
            }
        }
        else
        {
            response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json;charset=utf-8", gson.toJson(new GeneralRs(400, "Patient image activity is not on foreground")));
        }

        return response;
    }

}
