/*
 * A boolean guarded by the instance monitor, so threads can block until it reaches a wanted value.
 * Real changes and toggles wake all waiters.
 */
package org.dalmevex.lib.concurrency;

public class SynchronizedBoolean {

	private boolean value;

	public SynchronizedBoolean(boolean value) {
		this.value = value;
	}

	public synchronized boolean getValue() {
		return value;
	}

	public synchronized void setValue(boolean newVal) {
		if (value != newVal) {
			value = newVal;
			notifyAll();
		}
	}

	public synchronized void waitUntil(boolean val) throws InterruptedException {
		while (val != value) {
			wait();
		}
	}

	public synchronized void waitUntil(boolean val, int timeout) throws InterruptedException {
		long start = System.currentTimeMillis();
		while (val != value) {
			// The remaining time is recomputed each pass, so wakeups never extend the total. The
			// zero check matters because wait(0) would wait forever; on timeout it returns
			// silently.
			long remains = timeout - (System.currentTimeMillis() - start);
			if (remains <= 0) {
				break;
			}
			wait(remains);
		}
	}

	public synchronized void waitUntilAndToggle(boolean val) throws InterruptedException {
		while (val != value) {
			wait();
		}
		value = !value;
		notifyAll();
	}
}
