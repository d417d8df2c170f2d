/*
 * Represents an information object definition loaded from XML: a list of element templates read
 * from an "iod" root, then turned into an empty Attributes template. Call load before
 * getAttributes, which returns null until then.
 */
package org.dalmevex.dicompasscamera.dicom;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.dcm4che3.data.Attributes;
import org.dalmevex.lib.persistence.List;
import org.dalmevex.lib.persistence.xml.XMLManager;
import org.dalmevex.lib.persistence.xml.XMLPersistent;

public class IOD implements XMLPersistent {
	/**
	 * Each XML child named "element" becomes one IODElement.
	 */
	@List(item = "element")
	private java.util.List<IODElement> elements = new LinkedList<IODElement>();
	private Attributes attributes;
	
	public java.util.List<IODElement> getElements() {
		return elements;
	}

	public void setElements(java.util.List<IODElement> elements) {
		this.elements = elements;
	}

	public void load(InputStream is) throws IOException {
		XMLManager.load(this,XMLManager.loadRootElement(is, "iod"));
		// A new Attributes object replaces the old one on each load, so callers holding an earlier
		// result keep it unchanged.
		attributes = new Attributes();
		for(IODElement el:elements) {
			el.setAttributes(attributes);
		}
	}
	public Attributes getAttributes() {
		return attributes;
	}
	
}
