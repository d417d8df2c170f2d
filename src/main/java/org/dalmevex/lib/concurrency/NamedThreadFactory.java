package org.dalmevex.lib.concurrency;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads "name-1", "name-2", ... so they can be told apart in the log.
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String name;

	private final AtomicInteger counter = new AtomicInteger();

	public NamedThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		// The first thread is "name-1"; numbers stay unique when threads are created concurrently.
		return new Thread(r, name + "-" + counter.incrementAndGet());
	}
}
