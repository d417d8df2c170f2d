/*
 * Static entry points that start each kind of statement builder, and transaction helpers working
 * on a caller-supplied connection.
 */
package org.dalmevex.lib.db;

import java.sql.Connection;
import java.sql.SQLException;

public final class DB {

	private DB() {
	}

	public static SQLSelect select(String columns, Object... params) {
		return new SQLSelect().select(columns, params);
	}

	public static SQLUpdate update(String table) {
		return new SQLUpdate().update(table);
	}

	public static SQLDelete delete(String table) {
		return new SQLDelete().delete(table);
	}

	public static SQLQuery query(String query, Object... params) {
		return new SQLQuery().query(query, params);
	}

	public static SQLInsert insert(String table) {
		return new SQLInsert().insert(table);
	}

	/**
	 * Begins a transaction by turning auto-commit off and sending a raw BEGIN statement.
	 */
	public static void startTransaction(Connection conn) {
		// Auto-commit goes off first, so BEGIN and later statements stay in one transaction until
		// closeTransaction.
		try {
			conn.setAutoCommit(false);
		} catch (SQLException e) {
			throw new DBException("Unable to BEGIN", e);
		}
		query("BEGIN").execute(conn);
	}

	/**
	 * Commits when status is true, otherwise rolls back. Auto-commit is left off, and a
	 * SQLException surfaces as a DBException naming the failed step.
	 */
	public static void closeTransaction(Connection conn, boolean status) {
		try {
			if (status) {
				conn.commit();
			} else {
				conn.rollback();
			}
		} catch (SQLException e) {
			throw new DBException("Unable to " + (status ? "COMMIT" : "ROLLBACK"), e);
		}
	}
}
