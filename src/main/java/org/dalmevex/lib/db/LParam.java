/*
 * Pairs an integer index with an L literal value.
 */
package org.dalmevex.lib.db;

class LParam {

	protected int index;

	protected L l;
}
