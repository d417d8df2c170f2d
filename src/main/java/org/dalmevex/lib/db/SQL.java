/*
 * Base for SQL statement builders: each subclass turns its own state into a CompiledSQL in
 * compileStatement, and compile then adds any named parameters stored with setParam. Every
 * execution method follows the same path: compile, prepare on the given Connection, let the
 * CompiledSQL configure the statement, run it, then close the ResultSet and statement in finally
 * blocks. Any SQLException is rethrown as DBException carrying this builder. Because these methods
 * declare no checked exceptions, DBException is unchecked.
 */
package org.dalmevex.lib.db;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dalmevex.lib.utils.EmptyIterator;

/**
 * SQL statement builder and executer.
 * 
 */
public abstract class SQL {
	
	/**
	 * Shared constants to pass as values; SQLInsert writes values of this type into the statement
	 * text instead of binding them.
	 */
	public static final L NOW = new L("NOW()");
	public static final L NULL = new L("NULL");

	/**
	 * Created on the first setParam, so a builder that never sets a parameter keeps null here;
	 * getParam and params treat null as empty. Setting the same name again replaces the earlier
	 * value.
	 */
	private Map<String, Object> params = null;
	
	public SQL setParam(String param, Object value) {
		if (params == null) params = new HashMap<String, Object>();
		params.put(param, value);
		return this;
	}
	
	protected static boolean upperStartsWith(String str, String... items) {
		String s = str.toUpperCase();
		for (String item : items) {
			if (s.startsWith(item))
				return true;
		}
		return false;
	}
	
	/**
	 * Stored parameters are applied after compileStatement, so they are set on the result after
	 * any values the subclass placed there itself.
	 */
	public final CompiledSQL compile() {
		CompiledSQL compiled = compileStatement();
		if (params != null) {
			for (Map.Entry<String,Object> entry : params.entrySet()) {
				compiled.setParam(entry.getKey(), entry.getValue());
			}
		}
		return compiled;
	}
	
	public PreparedStatement prepareStatement(Connection conn) throws SQLException {
		CompiledSQL compiled = compile();
		PreparedStatement st = compiled.prepareStatement(conn);
		compiled.configurePreparedStatement(st, conn);
		return st;
	}
	
	/**
	 * Calls op.row once per row. If op is also Cancellable, the flag is checked only after each
	 * row, so the row that triggers cancellation is still fully handled and no further row is
	 * read.
	 */
	public void fetch(Connection conn, RS op) {
		try {
			PreparedStatement st = prepareStatement(conn);
			try {
				ResultSet rs = st.executeQuery();
				try {
					Cancellable cancellable = op instanceof Cancellable ? (Cancellable)op : null;
					while (rs.next())
					{
						op.row(rs);
						if (cancellable != null && cancellable.isCancelled())
							break;
					}
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}
		}
		catch (SQLException ex) {
			throw new DBException(this, ex);
		}
	}
	
	public void fetch(Connection conn, DataMap data) {
		try {
			PreparedStatement st = prepareStatement(conn);
			try {
				ResultSet rs = st.executeQuery();
				try {
					Cancellable cancellable = data instanceof Cancellable ? (Cancellable)data : null;
					while (rs.next())
					{
						// Each row is copied into a fresh map before data.row sees it, so the map
						// stays usable after the cursor moves on.
						data.row(resultSetToDataMap(rs));
						if (cancellable != null && cancellable.isCancelled())
							break;
					}
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}
		}
		catch (SQLException ex) {
			throw new DBException(this, ex);
		}
	}
	
	/**
	 * Reads only column 1 of the first row and ignores any further rows; an empty result and a
	 * NULL value both return null.
	 */
	public Object fetchSingle(Connection conn) {
		try {
			PreparedStatement st = prepareStatement(conn);
			try {
				ResultSet rs = st.executeQuery();
				try {
					Object value = null;
					if (rs.next()) {
						value = rs.getObject(1);
					}
					return value;
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}
		}
		catch (SQLException ex) {
			throw new DBException(this, ex);
		}
	}
	
	public boolean execute (Connection conn) {
		try {
			PreparedStatement st = prepareStatement(conn);
			try {
				return st.execute();
			} finally {
				st.close();
			}
		}
		catch (SQLException ex) {
			throw new DBException(this, ex);
		}
	}


	public int executeUpdate (Connection conn) {
		try {
			PreparedStatement st = prepareStatement(conn);
			try {
				return st.executeUpdate();
			} finally {
				st.close();
			}
		}
		catch (SQLException ex) {
			throw new DBException(this, ex);
		}
	}
	

	/**
	 * A null from fetchSingleInteger, whether from no row or a NULL value, becomes a DBException.
	 * A DBException thrown inside fetchSingleInteger passes through unchanged, because only
	 * SQLException is caught here.
	 */
	public int fetchSingleInt(Connection conn) {
		try {
			Integer val = fetchSingleInteger(conn);
			if (val == null) throw new SQLException("Query does not returned numeric value");
			return val.intValue();
		}
		catch (SQLException ex) {
			throw new DBException(this, ex);
		}
	}
	
	/**
	 * An Integer is returned as is and a Long is narrowed with intValue, so a value outside int
	 * range wraps; for example 4294967297L gives 1. Any other non-null type, such as a BigDecimal,
	 * is rejected.
	 */
	public Integer fetchSingleInteger(Connection conn) {
		try {
			Object num = fetchSingle(conn);
			if (num instanceof Integer)
				num = (Integer)num;
			else if (num instanceof Long)
				num = ((Long)num).intValue();
			else if (num != null) throw new SQLException("Query does not returned numeric value");
			else num = null;
			return (Integer)num;
		}
		catch (SQLException ex) {
			throw new DBException(this, ex);
		}
	}
	

	/**
	 * Keys are column names from the metadata. The HashMap keeps no column order, and when two
	 * columns share a name the later one overwrites the earlier.
	 */
	private Map<String, Object> resultSetToDataMap(ResultSet rs) throws SQLException {
		Map<String, Object> res = new HashMap<String, Object>();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			res.put(meta.getColumnName(i), rs.getObject(i));
		}
		return res;
	}
	
	/**
	 * Returns null when there are no rows; only the first row is converted.
	 */
	public Map<String, Object> fetchRow(Connection conn) {
		try {
			PreparedStatement st = prepareStatement(conn);
			try {
				ResultSet rs = st.executeQuery();
				try {
					Map<String, Object> map = null;
					if (rs.next()) {
						map = resultSetToDataMap(rs);
					}
					return map;
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}
		}
		catch (SQLException ex) {
			throw new DBException(this, ex);
		}
	}



	/**
	 * key and value are column labels read on every row. The LinkedHashMap keeps row order, and a
	 * repeated key takes the later row's value while staying at the position where it first
	 * appeared.
	 */
	public Map<Object, Object> fetchPairs(Connection conn, String key, String value)
	{
		try {
			Map<Object, Object> res = new LinkedHashMap<Object, Object>();
			PreparedStatement st = prepareStatement(conn);
			try {
				ResultSet rs = st.executeQuery();
				try {
					while (rs.next()) {
						res.put(rs.getObject(key), rs.getObject(value));
					}	
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}
			
			return res;
		}
		catch (SQLException ex) {
			throw new DBException(this, ex);
		}
	}

	
	public void debug() {
		debug(new PrintWriter(System.out));
	}
	
	public void debug(PrintWriter out) {
		compile().debug(out);
	}


	protected abstract CompiledSQL compileStatement();


	public Object getParam(String name) {
		return params == null ? null : params.get(name);
	}
	
	
	/**
	 * The iterator is built from the current field on each iteration, so parameters set after this
	 * call are still seen, and a null map yields an empty iterator.
	 */
	public Iterable<Map.Entry<String, Object>> params()
	{
		return new Iterable<Map.Entry<String,Object>>() {
			@Override
			public Iterator<Map.Entry<String, Object>> iterator() {
				return params == null 
						? new EmptyIterator<Map.Entry<String,Object>>()
						: params.entrySet().iterator();
			}
		};
	}
	
}
