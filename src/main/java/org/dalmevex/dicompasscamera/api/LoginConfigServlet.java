/*
 * Tells a client, before it logs in, which authentication type the API needs. This is the
 * configured type when the API is locked, and none otherwise.
 */
package org.dalmevex.dicompasscamera.api;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.config.AppConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginConfigServlet extends Servlet {
	private static final Logger log = LoggerFactory.getLogger(LoginConfigServlet.class);

	@Override
	public NanoHTTPD.Response serve(DicompassCamera app, Gson gson, InputStream is, NanoHTTPD.IHTTPSession session)
			throws Exception {
		LoginConfigRs rs = new LoginConfigRs();
		AppConfig appCfg = app.getConfig().get(AppConfig.class);
		// A null lock flag counts as unlocked, because equals matches only TRUE.
		if (Boolean.TRUE.equals(appCfg.getLockApi())) {
			rs.setApiAuthType(appCfg.getAuth());
		} else {
			rs.setApiAuthType(AppConfig.AUTH_NONE);
		}
		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json;charset=utf-8",
				gson.toJson(rs));
	}

	/**
	 * Open without a token, since clients must read this before they can log in.
	 */
	@Override
	public boolean requiresAuth(DicompassCamera app) {
		return false;
	}
}
