package org.dalmevex.dicompasscamera.api;

import lombok.Data;

/**
 * Sizes are in kilobytes; speed is whatever the app reports.
 */
@Data
public class QueueRs
{
    private Long sendingSpeed;
    private Integer processedKB;
    private Integer totalKB;
}
