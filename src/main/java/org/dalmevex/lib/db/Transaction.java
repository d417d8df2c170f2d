/*
 * Runs the subclass's transaction() on one connection with auto-commit off, then passes the
 * success flag to DB.closeTransaction and calls onTransactionClosed.
 */
package org.dalmevex.lib.db;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class  Transaction {

	private boolean status = false;
	protected final Connection conn;

	public Transaction(Connection conn) {
		this.conn = conn;
	}

	/**
	 * If transaction() throws, status becomes false, and that exception is rethrown wrapped only
	 * after the close steps run. A SQLException from setAutoCommit or the DB calls becomes
	 * DBException.
	 */
	public void perform() {

		Exception throwedException;
		try {
			throwedException = null;
			conn.setAutoCommit(false);

			DB.startTransaction(conn);

			status = true;

			try {

				transaction();

			} catch (Exception e) {
				status = false;
				throwedException = e;
			} finally {
				DB.closeTransaction(conn, status);
				onTransactionClosed();
			}
		} catch (SQLException e) {
			throw new DBException("Unable to perform transaction", e);
		} catch (Exception e) {
			throw new RuntimeException("Transaction failed", e);
		}
		
		if (throwedException != null) {
			throw new RuntimeException(throwedException.getMessage(), throwedException);
		}
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
	
	protected abstract void transaction() throws Exception;
	
	protected void onTransactionClosed() throws Exception{
		
	}

}
