/*
 * Logs out by removing the token named in the DCW cookie from the shared token map, under the same
 * lock that login uses, then answers 200 OK.
 */
package org.dalmevex.dicompasscamera.api;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutServlet extends Servlet {
	private static final Logger log = LoggerFactory.getLogger(LogoutServlet.class);

	@Override
	public NanoHTTPD.Response serve(DicompassCamera app, Gson gson, InputStream is, NanoHTTPD.IHTTPSession session)
			throws Exception {
		synchronized (app.getAuthTokens()) {
			// An unknown token leaves the map unchanged, so repeated logouts still answer OK.
			app.getAuthTokens().remove(session.getCookies().read("DCW"));
		}

		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json;charset=utf-8",
				gson.toJson(new GeneralRs(200, "OK")));
	}
}
