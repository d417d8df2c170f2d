/*
 * Maps annotated objects to database rows over one JDBC connection. It builds SQL from the @Table
 * name and the @Id key field. Loads run a SELECT and pass each row to createInstance, which fills
 * a new object through its setters and either loads referenced persistent objects or stubs them
 * with only their key. save uses existsInDB to check whether the key is already stored, then
 * issues an UPDATE or an INSERT inside its own transaction and writes a generated key back to the
 * object. setParam binds every value and turns references into their key.
 */
package org.dalmevex.lib.persistence.db;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dalmevex.lib.persistence.Name;
import org.dalmevex.lib.persistence.NonPersistent;
import org.dalmevex.lib.persistence.PersistenceManager;
import org.dalmevex.lib.persistence.PersistenceManagerException;
import org.dalmevex.lib.persistence.PersistentField;

public class DBManager extends PersistenceManager {

	/**
	 * When true, INSERTs ask the driver for generated keys; when false, save reads the key with
	 * lastval() on this connection instead.
	 */
	private boolean genKeysSupported = true;
	/**
	 * Text of the most recent statement built by any method; existsInDB overwrites it during save,
	 * and then the UPDATE or INSERT text replaces it.
	 */
	public String sql = null;
	/**
	 * Shared by every method; save toggles its auto-commit and close() closes it.
	 */
	private final Connection conn;

	public DBManager(Connection conn) throws SQLException {
		this.conn = conn;
	}

	/**
	 * Binds value to parameter i by its runtime type: null uses Types.NULL, any java.util.Date
	 * (subclasses too) becomes a Timestamp with the same milliseconds, and any type not listed
	 * throws PersistenceManagerException.
	 */
	private void setParam(PreparedStatement st, int i, Object value)
			throws SQLException {
		if (value == null)
			st.setNull(i, Types.NULL);
		else if (value instanceof String)
			st.setString(i, (String) value);
		else if (value instanceof Integer)
			st.setInt(i, (Integer) value);
		else if (value instanceof Long)
			st.setLong(i, (Long) value);
		else if (value instanceof Double)
			st.setDouble(i, (Double) value);
		else if (value instanceof Float)
			st.setFloat(i, (Float) value);
		else if (value instanceof Boolean)
			st.setBoolean(i, (Boolean) value);
		else if (value instanceof java.util.Date)
			st.setTimestamp(i, new Timestamp(((java.util.Date) value).getTime()));
		else if (value instanceof BigDecimal)
			st.setBigDecimal(i, (BigDecimal) value);
		else if (value instanceof DBPersistent) {
			// Persistent references are stored by their key value
			Class<? extends DBPersistent> cls = ((DBPersistent) value)
					.getClass();
			// The key is read through the getter derived from the key field name and then bound by
			// a recursive call, so a reference whose key is null binds as NULL.
			String idName = DBManager.getKeyName(cls);
			String getter = _getter(idName);
			try {
				setParam(st, i, cls.getMethod(getter).invoke(value));
			} catch (SecurityException e) {
				throw new PersistenceManagerException("Unable to access getter "
						+ getter + " specified in class "
						+ cls.getCanonicalName());
			} catch (NoSuchMethodException e) {
				throw new PersistenceManagerException("Getter " + getter
						+ " not specified in class " + cls.getCanonicalName());
			} catch (IllegalArgumentException e) {
				throw new PersistenceManagerException(
						"Unable to get key value " + idName
								+ " from class " + cls.getCanonicalName(), e);
			} catch (IllegalAccessException e) {
				throw new PersistenceManagerException(
						"Unable to get key value " + idName
								+ " from class " + cls.getCanonicalName(), e);
			} catch (InvocationTargetException e) {
				throw new PersistenceManagerException(
						"Unable to get key value " + idName
								+ " from class " + cls.getCanonicalName(), e);
			}
		} else
			throw new PersistenceManagerException("Unsupported data type "
					+ value.getClass().getCanonicalName());
	}

	/**
	 * Selects the key column with the caller's where text appended as-is; if a row comes back, the
	 * first row's key is written into obj through its setter and true is returned, otherwise obj
	 * is untouched and false is returned.
	 */
	public boolean loadId(DBPersistent obj, String where) throws SQLException {
		String table = getTableName(obj.getClass());
		String idName = getKeyName(obj.getClass());
		sql = "SELECT \"" + idName + "\" FROM " + table + " WHERE " + where;
		PreparedStatement st = conn.prepareStatement(sql);
		try {
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				Object idValue = rs.getObject(idName);
				try {
					// The setter is looked up with the declared field type, so the driver's value
					// must fit that type or invoke throws IllegalArgumentException.
					obj.getClass()
							.getMethod(
									_setter(idName),
									this.getField(obj.getClass(), idName).getType())
							.invoke(obj, idValue);
					return true;
				} catch (IllegalArgumentException e) {
					throw new PersistenceManagerException("Invalid key value " + idValue + " for class " + obj.getClass().getCanonicalName(), e);
				} catch (SecurityException e) {
					throw new PersistenceManagerException("Unable to loadId for " + obj, e);
				} catch (IllegalAccessException e) {
					throw new PersistenceManagerException("Unable to loadId for " + obj, e);
				} catch (InvocationTargetException e) {
					throw new PersistenceManagerException("Unable to loadId for " + obj, e);
				} catch (NoSuchMethodException e) {
					throw new PersistenceManagerException("Setter " + _setter(idName) + " not found in class " + obj.getClass().getCanonicalName(), e);
				}
			} else
				return false;
		} finally {
			// Closing the statement also closes the result set it produced.
			st.close();
		}
	}

	/**
	 * Deletes the row whose key column equals key; key goes through setParam, so a DBPersistent
	 * passed as key is replaced by its own key.
	 */
	public void delete(Class<? extends DBPersistent> cls, Object key)
			throws SQLException {
		String table = getTableName(cls);
		String idName = DBManager.getKeyName(cls);
		sql = "DELETE FROM " + table + " WHERE \"" + idName + "\"=?";
		PreparedStatement st = conn.prepareStatement(sql);
		try {
			setParam(st, 1, key);
			st.executeUpdate();
		} finally {
			st.close();
		}
	}

	/**
	 * Reads obj's key through its getter and delegates to the class-based delete; any exception,
	 * including SQL errors from the delete itself, comes out as a PersistenceManagerException with
	 * the ID message.
	 */
	public void delete(DBPersistent obj) throws SQLException {
		String idName = DBManager.getKeyName(obj.getClass());
		try {
			@SuppressWarnings("unchecked")
			Class<DBPersistent> cls = (Class<DBPersistent>) obj.getClass();
			Object idValue = cls.getMethod(_getter(idName)).invoke(obj);
			delete(cls, idValue);
		} catch (Exception e) {
			throw new PersistenceManagerException("Unable to get ID (" + idName
					+ ") value from " + obj.getClass().getCanonicalName());
		}
	}

	/**
	 * Widens an Integer to Long only when the target is the boxed Long class, e.g. a driver value
	 * Integer 7 for a Long field becomes 7L; any other value passes through unchanged, so a
	 * mismatch surfaces later as IllegalArgumentException from the setter.
	 */
	private Object cast(Object o, Class<?> cls) {
		if (o instanceof Integer && cls.equals(Long.class))
			return Long.valueOf(((Integer) o).longValue());
		return o;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <T extends DBPersistent> T createInstance(Class<T> objCls, ResultSet rs, boolean recursive)
			throws SQLException {
		Field[] fields = getPersistentFields(objCls);
		T obj;
		try {
			// objCls needs an accessible no-argument constructor.
			obj = objCls.newInstance();
		} catch (InstantiationException e) {
			throw new PersistenceManagerException("Unable to create new instance of class " + objCls.getCanonicalName());
		} catch (IllegalAccessException e) {
			throw new PersistenceManagerException("Unable to access default constructor for class " + objCls.getCanonicalName());
		}
		for (Field field : fields) {
			String name;
			if (field.isAnnotationPresent(Name.class)) {
				name = field.getAnnotation(Name.class).value();
			} else
				name = field.getName();
			String setter = _setter(field.getName());
			Class cls = field.getType();
			try {
				// A null timestamp leaves the setter uncalled, so the field keeps whatever the
				// constructor gave it.
				if (cls.equals(java.util.Date.class)) {
					Timestamp timestamp = rs.getTimestamp(name);
					if (timestamp != null)
						objCls.getMethod(setter, cls).invoke(obj, new java.util.Date(timestamp.getTime()));
				} else if (DBPersistent.class.isAssignableFrom(cls)) {
					// Recursive mode runs a separate load for the referenced row, and that load is
					// recursive too, so whole reference chains are fetched one query per object.
					if (recursive)
						objCls.getMethod(setter, cls).invoke(obj, 
								load(cls, rs.getObject(name), true));
					else {
						// Non-recursive mode sets a fresh stub holding only the key; the stub is
						// set even when the column is null, with its key left unset.
						DBPersistent subObj = (DBPersistent) cls.newInstance();
						Object key = rs.getObject(name);
						if (key != null) {
							String keyName = getKeyName(cls);
							Class keyType = this.getField(cls, keyName).getType();
							cls.getMethod(_setter(keyName), keyType).invoke(subObj, cast(key, keyType));
						}
						objCls.getMethod(setter, cls).invoke(obj, subObj);
					}
				} else
					objCls.getMethod(setter, cls).invoke(obj, cast(rs.getObject(name), cls));
			} catch (IllegalArgumentException e) {
				throw new PersistenceManagerException("Unknown field "
						+ field.getName() + " in class "
						+ obj.getClass().getCanonicalName(), e);
			} catch (IllegalAccessException e) {
				throw new PersistenceManagerException("Unable to access field "
						+ field.getName() + " in class "
						+ obj.getClass().getCanonicalName());
			} catch (SecurityException e) {
				throw new PersistenceManagerException("SecurityException on setter "
						+ setter + " in class "
						+ obj.getClass().getCanonicalName(), e);
			} catch (InvocationTargetException e) {
				throw new PersistenceManagerException(
						"InvocationTargetException on setter " + setter
								+ " in class "
								+ obj.getClass().getCanonicalName(), e);
			} catch (NoSuchMethodException e) {
				throw new PersistenceManagerException("Setter " + setter
						+ " not specified in class "
						+ obj.getClass().getCanonicalName());
			} catch (InstantiationException e) {
				throw new PersistenceManagerException("Unable to create sub object");
			}
		}
		return obj;
	}
	
	/**
	 * Defaults to loading references recursively.
	 */
	public <T extends DBPersistent> T load(Class<T> objCls, Object id) throws SQLException {
		return load(objCls, id, true);
	}

	public void close() throws SQLException {
		conn.close();
	}
	
	/**
	 * Looks up one row by key and returns it as a new object, or null when no row matches; only
	 * the first row is used.
	 */
	public <T extends DBPersistent> T load(Class<T> objCls, Object id, boolean recursive) throws SQLException {
		String table = getTableName(objCls);
		String idName = getKeyName(objCls);
		sql = "SELECT * FROM " + table + " WHERE \"" + idName + "\"=?";
		PreparedStatement st = conn.prepareStatement(sql);
		try {
			setParam(st, 1, id);
			ResultSet rs = st.executeQuery();
			try {
				if (rs.next()) {
					return this.createInstance(objCls, rs, recursive);
				}
				return null;
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
	}

	/**
	 * Loads references recursively.
	 */
	public <T extends DBPersistent> List<T> loadList(Class<T> objCls, String where,
			String order) throws SQLException {
		return loadList(objCls, where, order, true);
	}

	/**
	 * Appends where and order verbatim when they are non-empty; e.g. where "a=1" and order "b" on
	 * table t give SELECT * FROM t WHERE a=1 ORDER BY b, while null or empty strings give a plain
	 * SELECT. Returns an empty list when nothing matches.
	 */
	public <T extends DBPersistent> List<T> loadList(Class<T> objCls, String where,
			String order, boolean recursive) throws SQLException {
		String table = getTableName(objCls);
		sql = "SELECT * FROM "
				+ table
				+ (where != null && where.length() > 0 ? " WHERE " + where
						: "")
				+ (order != null && order.length() > 0 ? " ORDER BY " + order
						: "");
		PreparedStatement st = conn.prepareStatement(sql);
		try {
			ResultSet rs = st.executeQuery();
			try {
				List<T> res = new ArrayList<T>();
				while (rs.next()) {
					res.add(createInstance(objCls, rs, recursive));
				}
				return res;
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
	}

	/**
	 * Unfiltered, unordered and recursive.
	 */
	public <T extends DBPersistent> List<T> loadAll(Class<T> objCls) throws SQLException {
		return loadList(objCls, null, null);
	}

	public <T extends DBPersistent> List<T> loadAll(Class<T> objCls, String order, boolean recursive) throws SQLException {
		return loadList(objCls, null, order, recursive);
	}

	public void save(DBPersistent obj) throws SQLException {
		save(obj, false);
	}

	/**
	 * Searches linearly by persistent (column) name, not Java field name, and returns null when
	 * none matches.
	 */
	private PersistentField getField(String idName,
			Map<PersistentField, Object> fields) {
		for (PersistentField field : fields.keySet()) {
			if (field.getPersistName().equals(idName))
				return field;
		}
		return null;
	}

	/**
	 * Reports whether a row with obj's current key value already exists; the key value comes from
	 * the field map by matching idName against persistent names.
	 */
	private boolean existsInDB(DBPersistent obj) throws SQLException {
		String table = getTableName(obj.getClass());
		Map<PersistentField, Object> fields = getPersistentFields(obj);
		String idName = DBManager.getKeyName(obj.getClass());
		sql = "SELECT 1 FROM " + table + " WHERE \"" + idName + "\"=?";
		PreparedStatement st = conn.prepareStatement(sql);
		try {
			setParam(st, 1, fields.get(this.getField(idName, fields)));
			ResultSet rs = st.executeQuery();
			try {
				return rs.next();
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
	}

	/**
	 * Runs as one transaction: auto-commit is switched off, the work is committed only once saved
	 * is set, any exception triggers a rollback, and the caller's auto-commit setting is restored
	 * either way. With ignoreUpdateNulls, null fields are left out of an UPDATE so existing column
	 * values are kept; INSERTs always include them.
	 */
	public void save(DBPersistent obj, boolean ignoreUpdateNulls) throws SQLException {
		boolean autoCommit = conn.getAutoCommit();
		boolean saved = false;
		conn.setAutoCommit(false);
		try {
			String table = getTableName(obj.getClass());
			Map<PersistentField, Object> fields = getPersistentFields(obj);
			// The key set is copied once so the column list and the parameter binding below walk
			// the fields in the same order.
			PersistentField[] fieldNames = fields.keySet().toArray(
					new PersistentField[fields.keySet().size()]);
			String idName = DBManager.getKeyName(obj.getClass());
			// The existence check runs inside the transaction, before any write.
			if (existsInDB(obj)) {
				StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
				int fieldNo = 0;
				// Skips the key and, when ignoreUpdateNulls is set, null values; e.g. fields id,
				// name, age with age null give UPDATE t SET "name"=? WHERE "id"=?. The binding
				// loop below must use the same filter so placeholders and values line up.
				for (PersistentField field : fieldNames) {
					if (!field.getName().equals(idName)
							&& (!ignoreUpdateNulls || fields.get(field) != null)) {
						if (fieldNo > 0)
							sql.append(",");
						sql.append("\"" + field.getPersistName() + "\"=?");
						fieldNo++;
					}
				}
				sql.append(" WHERE \"" + idName + "\"=?");
				this.sql = sql.toString();
				PreparedStatement st = conn.prepareStatement(sql.toString());
				try {
					int idx = 1;
					for (PersistentField field : fieldNames) {
						if (!field.getName().equals(idName)
								&& (!ignoreUpdateNulls || fields.get(field) != null))
							setParam(st, idx++, fields.get(field));
					}
					// The key is bound last to fill the WHERE placeholder.
					setParam(st, idx++, fields.get(this.getField(idName, fields)));
					st.executeUpdate();
				} catch (SQLException e) {
					throw e;
				} finally {
					st.close();
				}
			} else {
				Field idField;
				boolean idGenerated;
				try {
					idField = getField(obj.getClass(), idName);
					// Any failure in this lookup is reported as the generic exception below.
					idGenerated = idField.getAnnotation(Id.class).generated();
				} catch (Exception e) {
					throw new PersistenceManagerException("Unable to get if " + idName + " key is generated");
				}
				StringBuilder sql = new StringBuilder("INSERT INTO " + table + " (");
				int colNum = 0;
				// A generated key's column is omitted so the database assigns it; otherwise every
				// field, key included, is inserted. The column, placeholder and binding loops
				// share this filter.
				for (int i = 0; i < fieldNames.length; i++) {
					if (!idGenerated || !fieldNames[i].getName().equals(idName)) {
						if (colNum > 0)
							sql.append(",");
						sql.append("\"" + fieldNames[i].getPersistName() + "\"");
						colNum++;
					}
				}
				sql.append(") VALUES (");
				colNum = 0;
				for (int i = 0; i < fieldNames.length; i++) {
					if (!idGenerated || !fieldNames[i].getName().equals(idName)) {
						if (colNum > 0)
							sql.append(",");
						sql.append("?");
						colNum++;
					}
				}
				sql.append(")");
				this.sql = sql.toString();
				PreparedStatement st;
				if (genKeysSupported)
					st = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
				else
					st = conn.prepareStatement(sql.toString());
				try {
					int idx = 1;
					for (PersistentField field : fieldNames) {
						if (!idGenerated || !field.getName().equals(idName))
							setParam(st, idx++, fields.get(field));
					}
					st.executeUpdate();
					if (idGenerated) {
						Object key;
						if (genKeysSupported) {
							ResultSet keys = st.getGeneratedKeys();
							// The generated key is read using the key field's name as the column
							// label.
							if (keys != null && keys.next())
								key = keys.getObject(idName);
							else
								throw new PersistenceManagerException("Unable to retrieve generated key for " + obj);
						} else {
							// Without generated key support, read the last sequence value
							Statement keySt = conn.createStatement();
							try {
								// lastval() is aliased to the key name so it is read the same way
								// as a driver-returned key; it depends on running on the same
								// connection as the INSERT.
								ResultSet keys = keySt
										.executeQuery("SELECT lastval() AS \""
												+ idName + "\"");
								if (keys != null && keys.next())
									key = keys.getObject(idName);
								else
									throw new PersistenceManagerException("Unable to retrieve generated key for " + obj);
							} finally {
								keySt.close();
							}
						}
						// The key is written back through the setter typed by the key field; a
						// driver value of another type throws IllegalArgumentException, reported
						// as a type mismatch.
						obj.getClass().getMethod(_setter(idName), idField.getType()).invoke(obj, key);
					}
				} catch (SQLException e) {
					throw e;
				} catch (IllegalArgumentException e) {
					throw new PersistenceManagerException(
							"Type of generated key and field differs in " + obj, e);
				} catch (IllegalAccessException e) {
					throw new PersistenceManagerException(
							"Unable to set generated key for " + obj);
				} catch (SecurityException e) {
					throw new PersistenceManagerException("Setter " + _setter(idName) + " in " + obj.getClass() + " failed", e);
				} catch (InvocationTargetException e) {
					throw new PersistenceManagerException("Setter " + _setter(idName) + " in " + obj.getClass() + " failed", e);
				} catch (NoSuchMethodException e) {
					throw new PersistenceManagerException("Setter " + _setter(idName) + " for ID not found in " + obj.getClass());
				} finally {
					st.close();
				}
			}
			saved = true;
		} finally {
			// The commit or rollback happens before auto-commit is restored, so the transaction
			// ends under the setting save imposed.
			if (saved)
				conn.commit();
			else
				conn.rollback();
			conn.setAutoCommit(autoCommit);
		}
	}

	public static String getTableName(Class<? extends DBPersistent> objCls) {
		Table tableAn = null;
		for (Annotation an : objCls.getAnnotations()) {
			if (an.annotationType().equals(Table.class)) {
				tableAn = (Table) an;
				break;
			}
		}
		if (tableAn == null)
			throw new PersistenceManagerException("Class " + objCls
					+ " is missing Table annotation");
		return tableAn.value();
	}

	public static String getKeyName(Class<? extends DBPersistent> objCls) {
		for (Field field : getFields(objCls)) {
			if (field.isAnnotationPresent(NonPersistent.class))
				continue;
			if (field.isAnnotationPresent(Id.class))
				return field.getName();
		}
		throw new PersistenceManagerException("No key field for class "
				+ objCls.getCanonicalName());
	}

	public boolean isGenKeysSupported() {
		return genKeysSupported;
	}

	public void setGenKeysSupported(boolean genKeysSupported) {
		this.genKeysSupported = genKeysSupported;
	}

	/**
	 * Returns the shared connection; closing it affects every method here.
	 */
	public Connection getConnection() {
		return conn;
	}

}
