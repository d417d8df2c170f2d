/*
 * Builds an INSERT from named column values, binding each one as a parameter unless it is of type
 * L. When no values are set, it uses a free-form query block appended after the table name
 * instead. execute(conn, idName) runs the statement and returns the generated key. It asks the
 * driver for generated keys and falls back to a lastval() query once the driver reports that
 * feature as unsupported.
 */
package org.dalmevex.lib.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

public class SQLInsert extends SQL implements SQLInsertOrUpdate<SQLInsert> {
	
	/**
	 * Static and shared by every instance: after one SQLFeatureNotSupportedException it stays
	 * false, and every later insert takes the lastval() path.
	 */
	public static boolean genKeySupported = true;
	/**
	 * When true, the key is read from column 1 instead of by idName.
	 */
	public static boolean genKeyWithoutName = false;

	private String table;
	/**
	 * Insertion-ordered so that the column list, the VALUES list and the registered parameter
	 * names line up position by position.
	 */
	private final Map<String, Object> values;
	private final Map<String, String> casts;
	private AbstractParamsBlock query;
	
	public SQLInsert() {
		values = new LinkedHashMap<String, Object>();
		casts = new LinkedHashMap<String, String>();
		query = new ParamsBlock(" ");
	}
	
	@Override
	public SQLInsert set(String name, Object value) {
		values.put(name, value);
		return this;
	}
	
	/**
	 * A later set without a cast keeps any earlier cast for the same name.
	 */
	public SQLInsert set(String name, Object value, String cast) {
		values.put(name, value);
		casts.put(name, cast);
		return this;
	}
	
	@Override
	public SQLInsert set(Map<String, Object> values) {
		this.values.putAll(values);
		return this;
	}


	public SQLInsert insert(String table) {
		this.table = table;
		return this;
	}

	public SQLInsert query(String query, Object ... params) {
		this.query.add(query, params);
		return this;
	}
	
	/**
	 * For example, set("a",1) and set("b",2,"int4") on table t give INSERT INTO t (a,b) VALUES
	 * (?,?::int4).
	 */
	@Override
	protected CompiledSQL compileStatement() {
		CompiledSQL res = new CompiledSQL();
		
		StringBuilder sql = new StringBuilder("INSERT INTO ");
		sql.append(table);
		// The query block is used only while no value is set; once any value exists, the block is
		// ignored.
		if (values.isEmpty()) {
			query.compile(sql, res);
		}
		else {
			sql.append(" (");
			int idx = 0;
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				if (idx > 0) sql.append(",");
				sql.append(entry.getKey());
				
				Object value = entry.getValue();
				// Registers parameter names in column order and skips values of type L, because
				// the second pass writes those as text.
				if (!(value instanceof L))
					res.addParam(entry.getKey());
				
				idx++;
			}
			
			sql.append(") VALUES (");
			idx = 0;
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				if (idx > 0) sql.append(",");
				Object value = entry.getValue();
				if (value instanceof L) {
					sql.append(value);
				}
				else {
					sql.append("?");
					
					String cast = casts.get(entry.getKey());
					if (cast != null) sql.append("::" + cast);
					
					res.setParam(entry.getKey(), value);
				}
				idx++;
			}
			sql.append(")");
		}
		
		res.setStatement(sql.toString());

		return res;
	}
	
	private static Object executeAndGetGeneratedId(CompiledSQL sql, Connection conn, String idName) throws SQLException {
		Object o = null;
		PreparedStatement st = null;
		if (genKeySupported) {
			try {
				st = conn.prepareStatement(sql.getStatement(), Statement.RETURN_GENERATED_KEYS);
			} catch(SQLFeatureNotSupportedException unsupported) {
				genKeySupported = false;
			}
		}
		// Runs when the prepare above failed or the flag was already off, so st is assigned before
		// it is used.
		if (!genKeySupported) {
			st = conn.prepareStatement(sql.getStatement());
		}
		try {
			sql.configurePreparedStatement(st, conn);
			st.execute();
			if (genKeySupported) {
				ResultSet generatedKeys = st.getGeneratedKeys();
				if (generatedKeys != null) {
					try {
						if (generatedKeys.next()) {
							if (genKeyWithoutName)
								o = generatedKeys.getObject(1);
							else
								o = generatedKeys.getObject(idName);
						}
					} finally {
						if (generatedKeys != null)
							generatedKeys.close();
					}
				}

			} else {
				// fall back to the last sequence value of this session
				Statement keySt = conn.createStatement();
				try {
					// The alias lets the value be read back by idName, the same way as a generated
					// key.
					ResultSet lastValKeys = keySt.executeQuery("SELECT lastval() AS \"" + idName + "\"");
					if (lastValKeys != null) {
						try {
							if (lastValKeys.next()) {
								o = lastValKeys.getObject(idName);
							}
						} finally {
							lastValKeys.close();
						}
					}
				} finally {
					keySt.close();
				}
			}
		} finally {
			st.close();
		}
		
		return o;
	}
	
	public Object execute (Connection conn, String idName) {
		CompiledSQL sql = compile();
		try {
			return executeAndGetGeneratedId(sql, conn, idName);
		}
		catch (SQLException ex) {
			throw new DBException(this, ex);
		}
	}

	/**
	 * Copies table, values, casts, query block and named parameters; the value objects themselves
	 * are shared, not duplicated.
	 */
	public SQLInsert copy() {
		SQLInsert i = new SQLInsert();
		i.table = table;
		i.values.putAll(values);
		i.casts.putAll(casts);
		i.query = query.copy();
		for (Map.Entry<String, Object> param : params()) {
			i.setParam(param.getKey(), param.getValue());
		}
		return i;
	}

}
