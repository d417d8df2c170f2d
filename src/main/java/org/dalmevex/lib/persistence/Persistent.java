package org.dalmevex.lib.persistence;

/**
 * Java object whose fields are persisted through the PersistenceManager.
 * Fields to persist have a getter following this rule:
 * 
 * field name with first character upper case preceded by 'get' for getter and preceded by 'set' for setter
 * 
 */
public interface Persistent {

}
