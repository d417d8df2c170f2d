package org.dalmevex.lib.persistence;

/**
 * A persistent field: its Java name and the name it is stored under (the @Name value or the
 * Java name).
 */
public class PersistentField {

	private final String name;

	private final String persistName;

	public PersistentField(String name, String persistName) {
		this.name = name;
		this.persistName = persistName;
	}

	public String getName() {
		return name;
	}

	public String getPersistName() {
		return persistName;
	}
}
