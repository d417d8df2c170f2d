/*
 * Builds an UPDATE statement. The set calls add assignments to one comma-separated block, and
 * compileStatement writes "UPDATE table SET assignments" followed by the inherited WHERE. It logs
 * a warning when no where condition exists.
 */
package org.dalmevex.lib.db;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLUpdate extends SQLAbstractWhere<SQLUpdate> implements SQLInsertOrUpdate<SQLUpdate> {

	private static final Logger	logger	= LoggerFactory.getLogger(SQLUpdate.class);

	private String				table;
	private final ParamsBlock	set		= new ParamsBlock(",");

	public SQLUpdate update(String table) {
		this.table = table;
		return this;
	}

	@Override
	public SQLUpdate set(String fld, Object value) {
		return set(fld, value, null);
	}
	
	/**
	 * Three paths. A field text containing "{" is taken as a full assignment with value as its
	 * parameter. A value of type L is spliced in as fld=value text. Otherwise fld={fld} is added
	 * with value, e.g. set("age", 5, "int") gives age={age}::int.
	 */
	public SQLUpdate set(String fld, Object value, String fieldCast) {
		if (fld.contains("{")) {
			setExt(fld, value);
		} else if (value instanceof L) {
			setExt(fld + "=" + value);
		} else {
			if (fieldCast == null) {
				set.add(fld + "={" + fld + "}", value);
			} else {
				set.add(fld + "={" + fld + "}::" + fieldCast, value);
			}
		}
		return this;
	}

	@Override
	public SQLUpdate set(Map<String, Object> map) {
		// Same per-entry rule as set(fld, value), but with no cast and no "{" check on the keys.
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getValue() instanceof L) {
				setExt(entry.getKey() + "=" + entry.getValue());
			} else {
				set.add(entry.getKey() + "={" + entry.getKey() + "}", entry.getValue());
			}
		}
		return this;
	}

	public SQLUpdate set(String set, Object... args) {
		return setExt(set, args);
	}

	private SQLUpdate setExt(String set, Object... args) {
		this.set.add(set, args);

		return this;
	}

	@Override
	protected CompiledSQL compileStatement() {
		final CompiledSQL res = new CompiledSQL();
		final StringBuilder sql = new StringBuilder("UPDATE ");
		sql.append(table);
		sql.append(" SET ");
		set.compile(sql, res);
		this.compileWhere(sql, res);

		res.setStatement(sql.toString());

		if (!hasWhere()) {
			logger.warn("SQL UPDATE QUERY without WHERE!!! To hide this warning please use WHERE 1=1 statement. Query:\n" + sql.toString());
		}

		return res;
	}

}
