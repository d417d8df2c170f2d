/*
 * Unchecked exception the persistence helpers throw when reflection on a persistent object fails.
 */
package org.dalmevex.lib.persistence;

public class PersistenceManagerException extends RuntimeException {

	private static final long serialVersionUID = 5917691908770025427L;

	public PersistenceManagerException(String msg) {
		super(msg);
	}

	public PersistenceManagerException(String msg, Throwable e) {
		super(msg, e);
	}
}
