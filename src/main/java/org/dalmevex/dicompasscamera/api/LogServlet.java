/*
 * Sends the application's log file as a chunked plain-text download.
 */
package org.dalmevex.dicompasscamera.api;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.io.InputStream;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogServlet extends Servlet {
	private static final Logger log = LoggerFactory.getLogger(LogServlet.class);

	@Override
	public NanoHTTPD.Response serve(DicompassCamera app, Gson gson, InputStream is, NanoHTTPD.IHTTPSession session)
			throws Exception {
		// The open file stream is passed to the response, which reads it as the body is sent.
		NanoHTTPD.Response rsp = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "text/plain;charset=utf8",
				new FileInputStream(DicompassCamera.LOG_FILE));
		// The app name, reduced to letters and digits, becomes the download filename, so
		// "Dicompass Camera" becomes DicompassCamera.log.
		rsp.addHeader("Content-Disposition",
				"attachment;filename=" + "Dicompass Camera".replaceAll("[^A-Z0-9a-z]", "") + ".log");
		return rsp;
	}
}
