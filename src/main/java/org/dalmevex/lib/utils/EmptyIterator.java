/*
 * Iterator over nothing: hasNext is always false, next always throws NoSuchElementException and
 * remove throws UnsupportedOperationException.
 */
package org.dalmevex.lib.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over nothing.
 */
public class EmptyIterator<T> implements Iterator<T> {

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public T next() {
		throw new NoSuchElementException();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Remove not supported");
	}
}
