/*
 * Runs transaction() with auto-commit off, then always calls DB.closeTransaction, telling it
 * whether transaction() returned normally, and then onTransactionClosed. SQL errors come out as
 * DBException and any other exception as RuntimeException, so perform declares no checked
 * exceptions.
 */
package org.dalmevex.dicompasscamera.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.dalmevex.lib.db.DB;
import org.dalmevex.lib.db.DBException;

public abstract class Transaction {
    protected final Connection conn;

    public Transaction(Connection conn) {
        this.conn = conn;
    }

    protected abstract void transaction() throws Exception;

    protected void onTransactionClosed() throws Exception {
        // optionally overridden
    }

    public void perform() {
        try {
            boolean status = false;
            conn.setAutoCommit(false);
            try {
                transaction();
                status = true;
            } finally {
                DB.closeTransaction(conn, status);
                onTransactionClosed();
            }
        } catch (SQLException e) {
            throw new DBException("Unable to perform transaction", e);
        } catch (Exception e) {
            throw new RuntimeException("Transaction failed", e);
        }
    }
}
