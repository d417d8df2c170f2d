/*
 * Opens the embedded H2 database file under the data directory the first time a connection is
 * asked for. It upgrades the schema and then hands the same single connection to every caller.
 * Closing through this connector does nothing; only shutdown closes the shared connection.
 */
package org.dalmevex.dicompasscamera.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.h2.jdbc.JdbcSQLException;
import org.dalmevex.lib.db.Connector;
import org.dalmevex.lib.db.DBException;
import org.dalmevex.lib.db.SQLInsert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2Connector implements Connector {
    private static final Logger logger = LoggerFactory.getLogger(H2Connector.class);

    private Connection conn;

    @Override
    public Connection getConnection() {
        if (conn == null) {
            try {
                // Loading the class registers the H2 driver with DriverManager before the URL is
                // used.
                Class.forName("org.h2.Driver");
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Driver for H2 Database is missing");
            }
            try {
                // The app's data folder on the device; a host running the app names its own.
                String dataDir = System.getProperty("dicompasscamera.dataDir", "/data/data/org.dalmevex.dicompasscamera/data");
                String url = "jdbc:h2:" + dataDir + "/db;FILE_LOCK=FS;PAGE_SIZE=1024;CACHE_SIZE=8192";

                Connection c = DriverManager.getConnection(url);
                SQLInsert.genKeyWithoutName = true;
                // Schema upgrades run once, when the connection is first opened; it is kept only
                // once they succeed, so a failed upgrade runs again on the next call.
                new DBSchema().checkUpdates(c);
                conn = c;
            } catch (SQLException e) {
                // Known H2 failures are recognized by their message text: a checksum error becomes
                // CorruptedDBException and a lock held by another process becomes
                // DBLockedException. Any other SQL error becomes a general DBException.
                if (e instanceof JdbcSQLException) {
                    String msg = e.getMessage();
                    if (msg.contains("wrong checksum")) {
                        throw new CorruptedDBException(e);
                    } else if (msg.contains("Locked by another process")) {
                        throw new DBLockedException(e);
                    }
                }
                throw new DBException("Unable to connect to database", e);
            }
        }
        // Auto-commit is switched on at every call, including reuse of the cached connection,
        // because Transaction.perform switches it off.
        try {
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            throw new DBException("Unable to set autocommit mode", e);
        }
        return conn;
    }

    @Override
    public void close(Connection conn) {
        // do nothing
    }

    @Override
    public void shutdown() throws SQLException {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                logger.error("Unable to close connection", e);
            }
        }
    }

    @Override
    public int getMaxConnections() {
        return 1;
    }

    @Override
    public int getActiveConnections() {
        throw new UnsupportedOperationException("getActiveConnections() is not supported");
    }

}
