/*
 * Builds the body-part categorization schema as JSON: the localizations, plus one entry per body
 * part enabled by CategConfig. Body parts are loaded on demand when localizations are missing or
 * empty, and a load failure is only logged. Each part's active flag is written onto the shared
 * BodyParts object, so the flag reflects the configuration seen by the latest request.
 */
package org.dalmevex.dicompasscamera.api;

import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.config.BodyPart;
import org.dalmevex.dicompasscamera.config.BodyParts;
import org.dalmevex.dicompasscamera.config.CategConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCategorizationSchemaServlet extends Servlet{

	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(GetCategorizationSchemaServlet.class);

	@Override
	public Response serve(DicompassCamera app, Gson gson, InputStream is, IHTTPSession session) throws Exception {
		BodyParts bodyParts = app.getConfig().get(BodyParts.class);
		CategConfig categConfig = app.getConfig().get(CategConfig.class);
		
		if ((bodyParts.getLocalizations() == null || bodyParts.getLocalizations().isEmpty())){
			try {
				bodyParts.load();
			} catch (Throwable t){
				log.error("Unable to load body parts profile", t);
			}
		}

		Set<String> activeParts = new HashSet<String>();
		// The configured value is split on semicolons. A "*" token is skipped here, and only a
		// value that is exactly "*" enables every part below. For example, "HAND;FOOT" activates
		// just those two names, while "*;HAND" activates only HAND.
		for (String part : categConfig.getBodyParts().split(";")) {
			if (!"*".equals(part))
				activeParts.add(part);
		}

		Map<String,Object> out = new LinkedHashMap<>();
		out.put("localizations", bodyParts.getLocalizations());
		
		List<Object> parts = new ArrayList<>();
		out.put("parts", parts);
		
		for (BodyPart part : bodyParts.getParts()) {
			part.setActive("*".equals(categConfig.getBodyParts()) || activeParts.contains(part.getName()));
			
			if (part.isActive()) {
				Map<String,Object> partJson = new LinkedHashMap<>();
				partJson.put("name", part.getName());
				partJson.put("dicom", part.getDicom());
				partJson.put("localization", part.getLocalization());
				
				// The male and female keys are omitted when null, so clients must treat them as
				// optional.
				if (part.getMale() != null)
					partJson.put("male", part.getMale());
				
				if (part.getFemale() != null)
					partJson.put("female", part.getFemale());
				
				parts.add(partJson);
			}
		}

		return newFixedLengthResponse(Status.OK, "text/json;charset=utf-8", gson.toJson(out));
	}

}
