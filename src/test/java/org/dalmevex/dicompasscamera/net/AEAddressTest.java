package org.dalmevex.dicompasscamera.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The stored form of a remote AE (settings archive / worklist) reads back as the same address,
 * and what is no address is refused as the callers expect.
 */
public class AEAddressTest {

    @Test
    public void storedFormReadsBack() {
        // The AE title itself contains '@', so parsing must not end the title at the first '@' if
        // the address is to read back unchanged.
        AEAddress ae = new AEAddress("PACS@1", "10.0.0.1", 104);
        AEAddress read = AEAddress.parse(ae.toString());
        assertEquals(ae, read);
        assertEquals("PACS@1", read.getAet());
        assertEquals("10.0.0.1", read.getHost());
        assertEquals(104, read.getPort());
        assertNotEquals(ae, new AEAddress("PACS@1", "10.0.0.1", 105));
        // The inputs cover an empty string, a missing title, a missing host, a missing port and a
        // non-numeric port. Each must throw IllegalArgumentException.
        for (String bad : new String[] { "", "@host:104", "PACS@:104", "PACS@host", "PACS@host:x" }) {
            try {
                AEAddress.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
