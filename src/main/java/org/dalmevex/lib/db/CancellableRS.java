/*
 * Combines RS row callbacks with AbstractCancellable as its base class.
 */
package org.dalmevex.lib.db;

public abstract class CancellableRS extends AbstractCancellable implements RS  {
}
