/*
 * Reports whether the caller's session is still valid and whether a patient is open for imaging.
 * The endpoint requires no authentication. It reads the token from the DCW cookie and refreshes
 * the token on each valid heartbeat.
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
import org.dalmevex.dicompasscamera.data.Patient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatServlet extends Servlet{

	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(HeartbeatServlet.class);

	@Override
	public Response serve(DicompassCamera app, Gson gson, InputStream is, IHTTPSession session) throws Exception {
		final HeartbeatRs rs = new HeartbeatRs();
		// Expired is the default; only a known, unexpired token clears it.
		rs.setExpired(true);
		
		final String authToken = session.getCookies().read("DCW");
		if (authToken != null){
			// The lookup, expiry check and touch run under the token map's lock, so they do not
			// interleave with other code that synchronizes on the same map.
			synchronized (app.getAuthTokens()) {
				AuthToken token = app.getAuthTokens().get(authToken);
				if (token != null && !token.isExpired()){
					token.touch();
					rs.setExpired(false);
				}
			}
		}
		
		final PatientImagesActivity activity = app.getCurrentPatientImagesActivity();
		
		if (activity != null){
			rs.setPatientReady(true);
			Patient patient = activity.getPatient();
			
			// patientReady stays true while name and id are left null when the activity holds no
			// patient.
			if (patient != null){
				rs.setPatientName(patient.getName().toString());
				rs.setPatientId(patient.getId());
			}
		} else
			rs.setPatientReady(false);
		
		return newFixedLengthResponse(Status.OK, "text/json;charset=utf-8", gson.toJson(rs));
	}
	
	@Override
	public boolean requiresAuth(DicompassCamera app) {
		return false;
	}
}
