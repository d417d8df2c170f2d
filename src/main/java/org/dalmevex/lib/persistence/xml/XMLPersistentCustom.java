package org.dalmevex.lib.persistence.xml;

import org.jdom2.Element;

/**
 * Interface for manual serialization of objects to XML
 *
 */
public interface XMLPersistentCustom extends XMLPersistent {
	/**
	 * Read object from XML element
	 * @param el XML element used as input stream
	 */
	public void loadFromXML(Element el);
	/**
	 * Store object data to XML element
	 * @param el XML element used as output stream
	 * @return Processed XML element
	 */
	public Element storeToXML(Element el);

}
