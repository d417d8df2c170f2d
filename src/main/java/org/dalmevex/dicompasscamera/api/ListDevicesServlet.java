/*
 * Turns the slaves setting, which is newline-separated text, into a JSON list of devices alongside
 * the configured master name.
 */
package org.dalmevex.dicompasscamera.api;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.config.AppConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get a list of all slaves that are configured on the application
 */
public class ListDevicesServlet extends Servlet {
	private static final Logger log = LoggerFactory.getLogger(ListDevicesServlet.class);

	@Override
	public NanoHTTPD.Response serve(DicompassCamera app, Gson gson, InputStream is, NanoHTTPD.IHTTPSession session)
			throws Exception {
		AppConfig cfg = app.getConfig().get(AppConfig.class);

		ListDevicesRs rs = new ListDevicesRs();
		rs.setMasterName(cfg.getMasterName());

		List<ListDevicesRs.Device> devices = new ArrayList<ListDevicesRs.Device>();
		// A null or empty setting yields an empty list in the response rather than null.
		if (cfg.getSlaves() != null && !cfg.getSlaves().isEmpty()) {
			for (String line : cfg.getSlaves().split("\n")) {
				ListDevicesRs.Device dev = new ListDevicesRs.Device();
				int sep = line.indexOf(';');
				if (sep > 0) {
					dev.setName(line.substring(0, sep));
					dev.setIp(line.substring(sep + 1));
				} else {
					dev.setIp(line);
				}
				devices.add(dev);
			}
		}

		rs.setDevices(devices);

		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json;charset=utf-8",
				gson.toJson(rs));
	}

}
