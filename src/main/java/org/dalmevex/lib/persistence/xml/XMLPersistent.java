package org.dalmevex.lib.persistence.xml;

import org.dalmevex.lib.persistence.Persistent;

/**
 * Interface for objects, that should be stored to XML
 * 
 */
public interface XMLPersistent extends Persistent {
}
