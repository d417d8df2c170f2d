package org.dalmevex.dicompasscamera.api;

import lombok.Data;

/**
 * Sizes are in kilobytes; speed is in bytes per second.
 */
@Data
public class QueueRs
{
    private Long sendingSpeed;
    private Integer processedKB;
    private Integer totalKB;
}
