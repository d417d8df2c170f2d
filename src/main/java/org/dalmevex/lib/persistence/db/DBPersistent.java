package org.dalmevex.lib.persistence.db;

import org.dalmevex.lib.persistence.Persistent;

/**
 * Marker interface for DB Persistent objects
 */
public interface DBPersistent extends Persistent {

}
