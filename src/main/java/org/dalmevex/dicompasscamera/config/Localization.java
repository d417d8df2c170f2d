/*
 * Holds one identified set of localization items, stored through the XML persistence interface via
 * plain getters and setters.
 */
package org.dalmevex.dicompasscamera.config;

import org.dalmevex.lib.persistence.List;
import org.dalmevex.lib.persistence.xml.XMLPersistent;

public class Localization implements XMLPersistent {
	String id;
	
	/**
	 * Names the concrete list type and the per-entry tag "item" used in persistence; the list
	 * stays null until set.
	 */
	@List(type="java.util.LinkedList", item="item")
	java.util.List<LocalizationItem> items;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public java.util.List<LocalizationItem> getItems() {
		return items;
	}

	public void setItems(java.util.List<LocalizationItem> items) {
		this.items = items;
	}
}
