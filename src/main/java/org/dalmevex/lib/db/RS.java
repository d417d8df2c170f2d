/*
 * Callback given a JDBC ResultSet through row; it may throw SQLException.
 */
package org.dalmevex.lib.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RS {
	public void row(ResultSet rs) throws SQLException;
}
