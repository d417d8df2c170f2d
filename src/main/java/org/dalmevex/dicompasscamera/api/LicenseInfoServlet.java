/*
 * Answers a license-info request with JSON built from the device's Android id, the app's loaded
 * license and fixed name and version values. The request body and session are not read.
 */
package org.dalmevex.dicompasscamera.api;

import android.provider.Settings;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.license.License;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseInfoServlet extends Servlet {
	private static final Logger log = LoggerFactory.getLogger(LicenseInfoServlet.class);

	@Override
	public NanoHTTPD.Response serve(DicompassCamera app, Gson gson, InputStream is, NanoHTTPD.IHTTPSession session)
			throws Exception {
		LicenseInfoRs rs = new LicenseInfoRs();
		rs.setAndroidId(Settings.Secure.getString(app.getContentResolver(), "android_id"));
		License lic = app.getLicense();
		if (lic != null) {
			String licId = lic.getString("id");
			String expDate = lic.getString("expires");
			// License id and expiry are set together or not at all. If either value is missing, or
			// no license is loaded, both stay unset in the response.
			if (licId != null && expDate != null) {
				rs.setLicenseId(licId);
				rs.setExpiration(expDate);
			}
		}
		rs.setVersion(DicompassCamera.VERSION);
		rs.setAppName("Dicompass Camera");

		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json;charset=utf-8",
				gson.toJson(rs));
	}
}
