/*
 * Callback that receives one row at a time as a map and may throw SQLException.
 */
package org.dalmevex.lib.db;

import java.sql.SQLException;
import java.util.Map;

public interface DataMap {
	public void row(Map<String, Object> data) throws SQLException;
}
