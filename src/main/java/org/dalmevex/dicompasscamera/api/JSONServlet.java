/*
 * Base class for endpoints that take and return JSON. It decodes the UTF-8 body into the request
 * type, passes it to the subclass's typed serve, and serializes the result with status OK.
 */
package org.dalmevex.dicompasscamera.api;

import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;

import org.dalmevex.dicompasscamera.DicompassCamera;

public abstract class JSONServlet<Rq,Rs> extends Servlet{
	
	/**
	 * Reads the request type from the subclass's generic superclass. A subclass must therefore
	 * extend JSONServlet directly with concrete type arguments, for example JSONServlet<ConfigRq,
	 * ConfigRs>.
	 */
	protected final Class<Rq> getRequestClass(){

		@SuppressWarnings("unchecked")
		Class<Rq> clazz = (Class<Rq>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		return clazz;
	}

	@Override
	public Response serve(DicompassCamera app, Gson gson, InputStream is, IHTTPSession session) throws Exception {
		final Rq rq = gson.fromJson(new InputStreamReader(is, "UTF-8"), getRequestClass());
		
		final Rs rs = serve(app, rq, session);
		
		return newFixedLengthResponse(Status.OK, "text/json;charset=utf-8", gson.toJson(rs));
	}

	protected abstract Rs serve(DicompassCamera app, Rq rq, IHTTPSession session);
}
