package org.dalmevex.lib.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field which stores a list of values
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface List {

	/**
	 * The full class name of the object which store the list
	 * Default is java.util.Vector
	 */
	public String type() default "java.util.Vector";

	/**
	 * The item's type of the list to store/load in the list
	 */
	public String item() default "";

}
