/*
 * Runs a log export against the app and replies with the total and success counts from the
 * ExportLog instance. The request body is ignored. The counts are read from the instance only
 * after export returns.
 */
package org.dalmevex.dicompasscamera.api;

import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.InputStream;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.impl.ExportLog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportLogServlet extends Servlet{

	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(ExportLogServlet.class);

	@Override
	public Response serve(DicompassCamera app, Gson gson, InputStream is, IHTTPSession session) throws Exception {
		ExportLog res = new ExportLog();
		res.export(app);
		
		return newFixedLengthResponse(Status.OK, "text/json;charset=utf-8", gson.toJson(new ExportLogRs(res.getTotal(), res.getSuccess())));
	}
}
