/*
 * Raw SQL text that parameter blocks insert verbatim instead of binding as a parameter.
 */
package org.dalmevex.lib.db;

public class L {

	private final String literal;

	public L(String literal) {
		this.literal = literal;
	}

	@Override
	public String toString() {
		return literal;
	}
}
