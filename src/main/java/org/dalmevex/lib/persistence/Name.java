/*
 * Lets a persistent field be stored under a name that differs from its Java field name.
 */
package org.dalmevex.lib.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Name {

	String value();

}
