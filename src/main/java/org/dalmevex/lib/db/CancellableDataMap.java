/*
 * Combines DataMap row callbacks with AbstractCancellable as its base class.
 */
package org.dalmevex.lib.db;

public abstract class CancellableDataMap extends AbstractCancellable implements DataMap {
}
