/*
 * Holds one node of an IOD template: a tag, a VR name, a display name and child nodes for
 * sequences. It reads and writes itself as XML recursively. setAttributes turns the tree into
 * empty Attributes entries, nesting one sequence item per child.
 */
package org.dalmevex.dicompasscamera.dicom;

import java.util.LinkedList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.VR;
import org.jdom2.Element;
import org.dalmevex.lib.persistence.xml.XMLPersistentCustom;

public class IODElement implements XMLPersistentCustom {
	private int tag;
	private String vr;
	private String name;
	/**
	 * Used only when the VR is SQ; each child becomes its own sequence item.
	 */
	private List<IODElement> children = new LinkedList<IODElement>();

	/**
	 * @return the tag
	 */
	public int getTag() {
		return tag;
	}

	/**
	 * @param tag the tag to set
	 */
	public void setTag(int tag) {
		this.tag = tag;
	}

	/**
	 * @return the vr
	 */
	public String getVr() {
		return vr;
	}

	/**
	 * @param vr the vr to set
	 */
	public void setVr(String vr) {
		this.vr = vr;
	}

	/**
	 * @return the children
	 */
	public List<IODElement> getChildren() {
		return children;
	}

	/**
	 * @param children the children to set
	 */
	public void setChildren(List<IODElement> children) {
		this.children = children;
	}

	@Override
	public Element storeToXML(Element element) {
		// The tag is written as eight lower-case hex digits. A missing VR falls back to "UN" and a
		// missing name to "?".
		element.setAttribute("tag", String.format("%08x", tag));
		element.setAttribute("vr", vr == null ? "UN" : vr);
		element.setAttribute("name", name == null ? "?" : name);
		for(IODElement el:children) {
			Element sub = new Element("element");
			el.storeToXML(sub);
			element.addContent(sub);
		}
		return element;
	}

	@Override
	public void loadFromXML(Element element) {
		// Clearing first lets the same object be reloaded without keeping its old children.
		children.clear();
		tag=Integer.parseInt(element.getAttributeValue("tag"),16);
		vr=element.getAttributeValue("vr");
		name=element.getAttributeValue("name");
		for (Element el:element.getChildren()) {
			IODElement subel = new IODElement();
			subel.loadFromXML(el);
			children.add(subel);
		}
	}

	public void setAttributes(Attributes attr) {
		// A missing or unknown VR name makes VR.valueOf fail, so every element needs a valid vr
		// attribute.
		VR vr=VR.valueOf(this.vr);
		if(VR.SQ.equals(vr)) {
			Sequence seq = attr.newSequence(tag, children.size());
			for (IODElement el:children) {
				Attributes subAttrs = new Attributes();
				el.setAttributes(subAttrs);
				seq.add(subAttrs);
			}
		}else {
			// Non-sequence elements get an empty value, so the template holds the tag and its VR
			// but no data.
			attr.setNull(tag, vr);
		}
	}
}
