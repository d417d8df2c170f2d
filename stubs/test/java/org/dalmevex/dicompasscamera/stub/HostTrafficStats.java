package org.dalmevex.dicompasscamera.stub;

import android.net.TrafficStats;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * STAND-IN for the device's network counters: the bytes sent so far are those this machine has
 * sent, the sum of the transmit byte counters of every interface in /proc/net/dev, loopback
 * included. src/test/resources/robolectric.properties registers it for the tests and the start.
 */
@Implements(TrafficStats.class)
public class HostTrafficStats extends ShadowTrafficStats {

    @Implementation
    protected static long getTotalTxBytes() {
        try {
            long bytes = 0;
            for (String line : Files.readAllLines(Paths.get("/proc/net/dev"), StandardCharsets.US_ASCII)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    // eight receive counters come first, then the transmitted bytes
                    bytes += Long.parseLong(line.substring(colon + 1).trim().split("\\s+")[8]);
                }
            }
            return bytes;
        } catch (Exception e) {
            return TrafficStats.UNSUPPORTED;
        }
    }
}
