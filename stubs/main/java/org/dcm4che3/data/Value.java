package org.dcm4che3.data;

import java.io.Serializable;

/**
 * Stand-in for the dcm4che3 interface of this name, written for this project: a value that is not
 * a plain string or number (fragments, bulk data). {@link #NULL} is an empty item, such as the
 * empty basic offset table of encapsulated pixel data.
 */
public interface Value extends Serializable {
    Value NULL = new Value() {
        @Override
        public String toString() {
            return "NULL";
        }
    };
}
