/*
 * Turns dotted IPv4 addresses into 32-bit numbers held in a long and uses them to test whether an
 * address lies in a CIDR subnet.
 */
package org.dalmevex.lib.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetUtils {
    public static long ipv4ToLong(String ip) {
        final String[] parts = ip.split("\\.");
        final long[] iparts = new long[parts.length];
        for(int i=0;i<iparts.length;i++) {
            iparts[i] = Long.parseLong(parts[i]);
        }
        return iparts[3] | iparts[2]<<8 | iparts[1]<<16 | iparts[0]<<24;
    }

    public static boolean isIPInSubnet(String ip, String subnet) {
        boolean result = true;
        // subnet in CIDR notation, e.g. 192.168.2.0/24

        final Pattern pattern = Pattern.compile("^([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})/([0-9]{1,2})$");
        final Matcher matcher = pattern.matcher(subnet);

        if(matcher.matches()) {
            final long ipCli = ipv4ToLong(ip);
            final long ipNet = ipv4ToLong(matcher.group(1));
            final int maskSize = Integer.parseInt(matcher.group(2));
            // Keeps the top maskSize bits. For /24, 0xFFFFFFFF >> 24 is 0xFF, and its negation
            // masked to 32 bits is 0xFFFFFF00.
            final long mask = ~(0xFFFFFFFFL >> maskSize) & 0xFFFFFFFFL;

            if(ipNet != (ipCli & mask )) {
                result = false;
            }
        }
        else {
            // A subnet string not in address/prefix form never matches.
            result = false;
        }
        return result;
    }
}
