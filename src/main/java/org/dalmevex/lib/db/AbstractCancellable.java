package org.dalmevex.lib.db;

/**
 * Base of the cancellable row callbacks: cancel() may come from another thread, and SQL.fetch
 * stops after the current row once isCancelled() is true.
 */
public abstract class AbstractCancellable implements Cancellable {

	/**
	 * volatile, so a cancel() from another thread is seen by the fetching thread.
	 */
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
