/*
 * An int guarded by the instance monitor. Every change through setValue, inc or dec wakes all
 * waiters, so waitUntil blocks until the value equals the target exactly.
 */
package org.dalmevex.lib.concurrency;

public class SynchronizedInteger {

	private int value;
	
	public SynchronizedInteger(int value) {
		this.value = value;
	}

	public synchronized int getValue() {
		return value;
	}

	public synchronized void setValue(int newVal) {
		if (value != newVal) {
			value = newVal;
			notifyAll();
		}
	}

	public synchronized void inc() {
		value++;
		notifyAll();
	}

	public synchronized void dec() {
		value--;
		notifyAll();
	}

	public synchronized void waitUntil(int val) throws InterruptedException {
		while (val != value) {
			wait();
		}
	}
}
