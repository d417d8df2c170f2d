/*
 * Gives static access to one shared H2Connector; getConnection and close go straight to it, so
 * every caller uses the same connection.
 */
package org.dalmevex.dicompasscamera.db;

import java.sql.Connection;

import org.dalmevex.lib.db.Connector;

public class DBConn {

    private static final Connector connector = new H2Connector();

    private DBConn() {
    }

    public static Connection getConnection() {
        return connector.getConnection();
    }

    public static void close(Connection conn) {
        connector.close(conn);
    }

    public static Connector getConnector() {
        return connector;
    }
}
