/*
 * Hands out and takes back JDBC connections, reports active and maximum counts, and can shut down.
 */
package org.dalmevex.lib.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface Connector {

	Connection getConnection();

	void close(Connection conn);

	void shutdown() throws SQLException;

	int getActiveConnections();

	int getMaxConnections();
}
