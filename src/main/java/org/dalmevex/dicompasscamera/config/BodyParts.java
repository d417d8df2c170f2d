/*
 * Holds the body-part catalogue of one profile, read from the resource body/<profile>.xml whose
 * root element must match body. Loading fills the part and localization lists and then resolves
 * each part's localization ids against the freshly read list, so that step must stay after both
 * lists are loaded. getBodyParts answers which parts lie under a point for a given sex.
 */
package org.dalmevex.dicompasscamera.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom2.Element;
import org.dalmevex.lib.Res;
import org.dalmevex.lib.persistence.xml.XMLManager;
import org.dalmevex.lib.persistence.xml.XMLPersistentCustom;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BodyParts implements XMLPersistentCustom {
	private static final Logger log = LoggerFactory.getLogger(BodyParts.class);
	private String profile = "default";
	private List<BodyPart> parts = new ArrayList<>();
	private List<Localization> localizations = new ArrayList<>(); 

	public String getProfile() {
		return profile;
	}


	public void setProfile(String profile) {
		this.profile = profile;
	}


	public List<BodyPart> getParts() {
		return parts;
	}
	public void setParts(List<BodyPart> parts) {
		this.parts = parts;
	}
	
	public List<Localization> getLocalizations() {
		return localizations;
	}


	public void setLocalizations(List<Localization> localizations) {
		this.localizations = localizations;
	}

	@Override
	public void loadFromXML(Element element) {
		parts = XMLManager.loadList(element.getChild("parts"), BodyPart.class, "part");
		localizations = XMLManager.loadList(element.getChild("localizations"), Localization.class, "localization");
		for (BodyPart part : parts) part.loadLocalizations(localizations);
	}

	public void clear() {
		// Empties the parts only; the localizations stay as loaded.
		parts.clear();
	}

	@Override
	public Element storeToXML(Element element) {
		// The catalogue is only ever read, never written back.
		throw new UnsupportedOperationException("Saving body parts is unsupported");
	}

	public void load() throws IOException {		
		// Set profile before calling, since it picks the resource file.
		XMLManager.load(this, XMLManager.loadRootElement(Res.getResInputStream("body/"+profile+".xml"), "^body$"));
	}
	
	public List<BodyPart> getBodyParts(float x, float y, String sex) {
		List<BodyPart> res = new ArrayList<BodyPart>();
		for (BodyPart part : getParts()) {
			if (part.contains(x, y, sex)) res.add(part);
		}
		// Sorted by name, independent of the order of parts in the XML.
		Collections.sort(res);
		return res;
	}

}
