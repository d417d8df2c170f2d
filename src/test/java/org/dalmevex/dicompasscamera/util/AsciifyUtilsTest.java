package org.dalmevex.dicompasscamera.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The ASCII form of names and descriptions that SendService sends when asciify is on.
 */
public class AsciifyUtilsTest {

    @Test
    public void gWithMacronBecomesG() {
        // The macron is dropped and the letter case kept.
        assertEquals("Gg", AsciifyUtils.asciify("\u1E20\u1E21"));
    }
}
