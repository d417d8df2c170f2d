/*
 * Mutable set of connection and PDU settings with built-in defaults; Lombok @Data generates the
 * getters, setters, equals, hashCode and toString that callers use.
 */
package org.dalmevex.dicompasscamera.config;

import lombok.Data;

@Data
public class AEConfig {
    private Integer receivePDULength = 16364;
    private Integer sendPDULength = 16364;
    private Integer maxOpsInvoked = 0;
    private Integer maxOpsPerformed = 0;
    private Integer acceptTimeout = 15000;
    private Integer connectTimeout = 5000;
    private Integer requestTimeout = 60000;
    private Integer releaseTimeout = 5000;
    private Boolean packPDV = true;
    private Integer soTimeout = 120000;
}
