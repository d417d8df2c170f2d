package org.dalmevex.dicompasscamera.api;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Status reply of the API: an HTTP-like code (200, 400, 401, 404, 500) and a message.
 */
@Data
@AllArgsConstructor
public class GeneralRs {
    /**
     * A plain int, so a code outside the listed ones passes through unchanged.
     */
    private int code;
    private String message;
}
