/*
 * Unchecked database error that can carry the failing SQL builder. getMessage appends that
 * statement, rendered through its debug output with values inlined, to the message, using an empty
 * message when none was given.
 */
package org.dalmevex.lib.db;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DBException extends RuntimeException {

	private static final long serialVersionUID = -4402577212612069687L;

	private final SQL sql;

	public DBException(SQL sql) {
		this(null, sql, null);
	}

	public DBException(SQL sql, Throwable cause) {
		this(null, sql, cause);
	}

	public DBException(String message) {
		this(message, null, null);
	}

	public DBException(String message, SQL sql) {
		this(message, sql, null);
	}

	public DBException(String message, Throwable cause) {
		this(message, null, cause);
	}

	public DBException(String message, SQL sql, Throwable cause) {
		super(message, cause);
		this.sql = sql;
	}

	public SQL getSql() {
		return sql;
	}

	/**
	 * Requires sql to be non-null; getMessage checks this before calling.
	 */
	public String getSQLString() {
		StringWriter str = new StringWriter();
		sql.debug(new PrintWriter(str));
		return str.toString();
	}

	@Override
	public String getMessage() {
		String msg = super.getMessage();
		if (msg == null) {
			msg = "";
		}
		if (sql != null) {
			msg += " SQL query:\n" + getSQLString();
		}
		return msg;
	}
}
