/*
 * Sequence of text pieces and nested selects, compiled with single spaces between them. Each
 * SQLSelect is wrapped in parentheses and compiles into the same CompiledSQL, so its parameters
 * join the outer list at that point.
 */
package org.dalmevex.lib.db;

public class ParamChain {

	private final Object[] items;

	public ParamChain(Object... items) {
		this.items = items;
	}

	/**
	 * FromParamsBlock uses this to choose its separator; it is empty unless the first item is
	 * text.
	 */
	public String getStartString() {
		return items.length > 0 && items[0] instanceof String ? (String) items[0] : "";
	}

	protected void compile(StringBuilder sql, CompiledSQL res) {
		int i = 0;
		for (Object item : items) {
			if (i > 0) {
				sql.append(" ");
			}
			if (item instanceof SQLSelect) {
				SQLSelect subSelect = (SQLSelect) item;
				sql.append("(");
				subSelect.compile(sql, res);
				sql.append(")");
			} else if (item instanceof String) {
				sql.append((String) item);
			} else {
				throw new IllegalArgumentException(item + " is neither instanceof String nor SQLSelect");
			}
			i++;
		}
	}
}
