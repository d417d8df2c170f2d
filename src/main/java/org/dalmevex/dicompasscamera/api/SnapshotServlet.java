/*
 * Handles a remote snapshot request by posting CMD_IMAGE to the handler of the foreground patient
 * images activity and replying with a JSON status body. The message is only queued, so an OK reply
 * means the command was sent to the activity, not that an image has been taken.
 */
package org.dalmevex.dicompasscamera.api;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.activity.PatientImagesActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotServlet extends Servlet {

    private static final Logger log = LoggerFactory.getLogger(SnapshotServlet.class);

  @Override
  public NanoHTTPD.Response serve(DicompassCamera app, Gson gson, InputStream is, NanoHTTPD.IHTTPSession session) throws Exception {
    // A null activity means no patient images screen is current, and the request takes the error
    // path below.
    final PatientImagesActivity activity = app.getCurrentPatientImagesActivity();

    if (activity != null) {
      // message handled by the activity to take a snapshot
      activity.getActionHandler().sendEmptyMessage(PatientImagesActivity.CMD_IMAGE);
      return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json;charset=utf-8",
          gson.toJson(new GeneralRs(HttpURLConnection.HTTP_OK, "OK")));
    }

    // The HTTP status stays OK here too, so callers must read the code in the JSON body, which is
    // 400 in this case.
    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json;charset=utf-8",
        gson.toJson(new GeneralRs(HttpURLConnection.HTTP_BAD_REQUEST, "Patient image activity is not on foreground")));
  }
}
