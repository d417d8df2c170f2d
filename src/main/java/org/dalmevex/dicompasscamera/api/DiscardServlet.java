/*
 * Discards the current patient session: when a PatientImagesActivity is in front, its photos are
 * deleted and the activity is finished.
 */
package org.dalmevex.dicompasscamera.api;

import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.InputStream;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.activity.PatientImagesActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscardServlet extends Servlet{

	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(DiscardServlet.class);

	@Override
	public Response serve(DicompassCamera app, Gson gson, InputStream is, IHTTPSession session) throws Exception {
		final PatientImagesActivity activity = app.getCurrentPatientImagesActivity();
		Response response;
		
		if (activity != null){
			//delete pictures
			activity.deleteAllPhotos();
			activity.finish();
			// Both branches send HTTP status OK. Success or failure is signalled only by the code
			// inside GeneralRs: 200 here, 400 when no activity is present.
			response = newFixedLengthResponse(Status.OK, "text/json;charset=utf-8", gson.toJson(new GeneralRs(200, "OK")));
		} else {
			response = newFixedLengthResponse(Status.OK, "text/json;charset=utf-8", gson.toJson(new GeneralRs(400, "Patient image activity is not on foreground")));
		}
		
		return response;
	}
}
