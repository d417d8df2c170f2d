package org.dalmevex.lib.db;

public interface Cancellable {
	/**
	 * Requests cancellation; isCancelled reports whether that has happened.
	 */
	void cancel();

	boolean isCancelled();
}
