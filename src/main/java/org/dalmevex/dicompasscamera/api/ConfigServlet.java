/*
 * Returns one configuration object, found by resolving the requested name to a class in Config's
 * package.
 */
package org.dalmevex.dicompasscamera.api;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigServlet extends JSONServlet<ConfigRq, ConfigRs> {

	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(ConfigServlet.class);

	@Override
	protected ConfigRs serve(DicompassCamera app, ConfigRq rq, IHTTPSession session) {
		ConfigRs rs = new ConfigRs();
		
		Class<?> configClass = null;
		try {
			// A name that matches no class leaves configClass null, so the response carries
			// neither config nor data.
			configClass = Class.forName(Config.class.getPackage().getName() + "." + rq.getConfig());
		} catch (ClassNotFoundException e) {
		}
		
		if (configClass != null){
			Object config = app.getConfig().get(configClass);
			
			if (config != null){
				rs.setConfig(rq.getConfig());
				rs.setData(config);
			} else {
				log.warn("Config not found " + rq.getConfig());
			}
		} else {
			log.warn("Unknown config class " + rq.getConfig());
		}
		
		
		return rs;
	}

}
