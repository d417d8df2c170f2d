package org.dalmevex.lib.utils;

/**
 * Checks if object satisfy condition.
 */
public  interface Condition<T> {

    /**
     *
     * @param object checked object
     * @return true if object satisfy condition
     */
    public boolean condition(T object);
}
