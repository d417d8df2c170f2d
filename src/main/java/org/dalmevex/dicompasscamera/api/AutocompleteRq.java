/*
 * Request body holding a single pid string, with Lombok generating accessors, equals, hashCode and
 * toString.
 */
package org.dalmevex.dicompasscamera.api;

import lombok.Data;

@Data public class AutocompleteRq {
    private String pid;
}
