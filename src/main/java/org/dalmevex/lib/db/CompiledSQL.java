/*
 * Holds a finished SQL string with ? markers, the parameter names in marker order, and their
 * values, and binds them to a JDBC PreparedStatement. Parameter blocks fill it while compiling by
 * calling addParam then setParam for each placeholder. Callers may then override values by name or
 * by 1-based position before prepareStatement and configurePreparedStatement. debug prints the
 * statement with values inlined.
 */
package org.dalmevex.lib.db;

import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class CompiledSQL {

	private String statement;

	private final Map<String, Object> params = new HashMap<String, Object>();

	/**
	 * Order defines the JDBC indexes. A name may appear more than once, and each occurrence binds
	 * the single value stored under it.
	 */
	private final List<String> paramsList = new LinkedList<String>();

	protected CompiledSQL() {
	}

	protected void setStatement(String statement) {
		this.statement = statement;
	}

	public String getStatement() {
		return statement;
	}

	@Deprecated
	public void configurePreparedStatement(PreparedStatement st) throws SQLException {
		configurePreparedStatement(st, null);
	}

	/**
	 * Walks names in order with a 1-based index and picks a typed setter from the value's runtime
	 * class. Check order matters: java.sql.Timestamp, Time and Date subclass java.util.Date, so
	 * they must be caught before the generic Date branch.
	 */
	public void configurePreparedStatement(PreparedStatement st, Connection conn) throws SQLException {
		int idx = 1;
		for (String param : paramsList) {
			Object value = params.get(param);
			if (value == null) {
				st.setObject(idx, null);
			} else if (value instanceof Integer || int.class.isInstance(value)) {
				st.setInt(idx, (Integer) value);
			} else if (value instanceof Long || long.class.isInstance(value)) {
				st.setLong(idx, (Long) value);
			} else if (value instanceof Boolean || boolean.class.isInstance(value)) {
				st.setBoolean(idx, (Boolean) value);
			} else if (value instanceof Short || short.class.isInstance(value)) {
				st.setShort(idx, (Short) value);
			} else if (value instanceof Byte || byte.class.isInstance(value)) {
				st.setByte(idx, (Byte) value);
			} else if (value instanceof Float || float.class.isInstance(value)) {
				st.setFloat(idx, (Float) value);
			} else if (value instanceof Double || double.class.isInstance(value)) {
				st.setDouble(idx, (Double) value);
			} else if (value instanceof String) {
				st.setString(idx, (String) value);
			} else if (value instanceof BigDecimal) {
				st.setBigDecimal(idx, (BigDecimal) value);
			} else if (value instanceof Timestamp) {
				st.setTimestamp(idx, (Timestamp) value);
			} else if (value instanceof Time) {
				st.setTime(idx, (Time) value);
			} else if (value instanceof java.sql.Date) {
				st.setDate(idx, (java.sql.Date) value);
			} else if (value instanceof Date) {
				st.setTimestamp(idx, new Timestamp(((Date) value).getTime()));
			} else if (value instanceof Blob) {
				st.setBlob(idx, (Blob) value);
			} else if (value instanceof InputStream) {
				st.setBinaryStream(idx, (InputStream) value);
			} else if (value.getClass().isArray()) {
				if (conn == null) {
					throw new IllegalArgumentException("Connection cannot be null while using SQL Array");
				}
				st.setArray(idx, conn.createArrayOf("varchar", (String[]) value));
			} else {
				st.setObject(idx, value);
			}
			idx++;
		}
	}

	public PreparedStatement prepareStatement(Connection conn) throws SQLException {
		return conn.prepareStatement(getStatement());
	}

	protected void addParam(String param) {
		paramsList.add(param);
	}

	/**
	 * Only names already added by addParam are accepted.
	 */
	public void setParam(String param, Object value) {
		if (!paramsList.contains(param)) {
			throw new IllegalArgumentException("Unknown param name " + param);
		}
		params.put(param, value);
	}

	/**
	 * Positions are 1-based like JDBC. With a repeated name, setting either position changes the
	 * shared value.
	 */
	public void setParam(int param, Object value) {
		int paramCount = paramsList.size();
		if (param < 1 || param > paramCount) {
			throw new IllegalArgumentException("Param number must be in range 1.." + paramCount);
		}
		params.put(paramsList.get(param - 1), value);
	}

	public Iterable<Map.Entry<String, Object>> params() {
		return params.entrySet();
	}

	/**
	 * Replaces each ? in turn with the matching value: numbers and L literals bare, null as NULL,
	 * java.sql.Date formatted, everything else in single quotes. quoteReplacement keeps $ or \ in
	 * values from being read as group references.
	 */
	public void debug(PrintWriter out) {
		String res = statement;
		for (String param : paramsList) {
			Object value = params.get(param);
			String rep;
			if (value instanceof Number || value instanceof L) {
				rep = value.toString();
			} else if (value == null) {
				rep = "NULL";
			} else if (value instanceof java.sql.Date) {
				rep = "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.sql.Date) value) + "'";
			} else {
				rep = "'" + value + "'";
			}
			res = res.replaceFirst("\\?", Matcher.quoteReplacement(rep));
		}
		out.println(res);
		out.flush();
	}
}
