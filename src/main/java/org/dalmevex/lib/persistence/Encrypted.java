package org.dalmevex.lib.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fields annotated with @Encrypted in persistent objects
 * will be serialized and stored in encrypted mode using the persistence key (set
 * using PersistenceManager.setEncryptionKey function).
 * For maximum security the encryption key should never be stored with the data at rest, e.g. in filesystem or cloud.
 *  
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface Encrypted {

}
