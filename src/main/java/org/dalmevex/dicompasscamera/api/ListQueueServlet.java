/*
 * Returns the queue's current items as JSON, taken from the static Queue.listQueue call without
 * reading anything from the request.
 */
package org.dalmevex.dicompasscamera.api;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.impl.Queue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListQueueServlet extends Servlet {
	private static final Logger log = LoggerFactory.getLogger(ListQueueServlet.class);

	@Override
	public NanoHTTPD.Response serve(DicompassCamera app, Gson gson, InputStream is, NanoHTTPD.IHTTPSession session)
			throws Exception {
		ListQueueRs rs = new ListQueueRs();
		// The list is fetched on each request, so each response reflects the queue at that moment.
		rs.setItems(Queue.listQueue());
		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json;charset=utf-8",
				gson.toJson(rs));
	}
}
