/*
 * FROM-list block whose separator depends on the incoming fragment. If it starts with a JOIN
 * keyword (trimmed, tested by SQL.upperStartsWith), a space is used; otherwise a comma. So "a",
 * "b", "LEFT JOIN c ON x" becomes "a,b LEFT JOIN c ON x".
 */
package org.dalmevex.lib.db;

class FromParamsBlock extends AbstractParamsBlock {

	@Override
	protected String getSeparator(Object item) {
		String start = "";
		if (item instanceof String) {
			start = ((String) item).trim();
		} else if (item instanceof ParamChain) {
			start = ((ParamChain) item).getStartString().trim();
		}
		return SQL.upperStartsWith(start, "JOIN", "INNER JOIN", "LEFT JOIN", "LEFT OUTER JOIN", "RIGHT JOIN",
				"RIGHT OUTER JOIN", "FULL JOIN", "FULL OUTER JOIN", "CROSS JOIN") ? " " : ",";
	}

	@Override
	protected AbstractParamsBlock copy() {
		AbstractParamsBlock pb = new FromParamsBlock();
		copyTo(pb);
		return pb;
	}
	
}
