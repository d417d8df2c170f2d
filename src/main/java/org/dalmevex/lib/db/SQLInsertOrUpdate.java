/*
 * Shared setter and execute contract for insert and update builders; SQLInsert meets execute
 * through the inherited SQL.execute.
 */
package org.dalmevex.lib.db;

import java.sql.Connection;
import java.util.Map;

public interface SQLInsertOrUpdate<T> {
	T set(String name, Object value);
	T set(Map<String, Object> values);
	boolean execute(Connection conn);
}
