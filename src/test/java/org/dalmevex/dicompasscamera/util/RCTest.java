package org.dalmevex.dicompasscamera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

/**
 * Birth-number rules that PatientManualFragment relies on to fill sex and birth date.
 */
public class RCTest {

    /**
     * Each assertion carries the digits as its message, so a failure names the number.
     */
    private static void assertRC(String digits, String sex, String birthDate) {
        RC rc = new RC(digits);
        assertTrue(digits, rc.isValid());
        assertEquals(digits, sex, rc.getSex());
        assertEquals(digits, birthDate, new SimpleDateFormat("yyyy-MM-dd").format(rc.getBirthDate()));
    }

    @Test
    public void decodesValidNumbers() {
        // The check digit is the first nine digits mod 11: 785101123 mod 11 = 4.
        assertRC("7851011234", "F", "1978-01-01");   // women +50
        assertRC("7801011230", "M", "1978-01-01");   // first nine digits leave 10: check digit 0
        assertRC("8002291231", "M", "1980-02-29");   // leap day
        assertRC("0421011239", "M", "2004-01-01");   // overflow series +20 from 2004
        assertRC("0452011230", "F", "2004-02-01");   // ten digits below 54 are 2000s
        assertRC("536231123", "F", "1953-12-31");    // nine digits, no check digit
    }

    @Test
    public void rejectsInvalidNumbers() {
        for (String digits : new String[]{
                "7851011235",   // wrong check digit
                "7802291233",   // 29 February 1978
                "7813011239",   // month 13
                "0371011234",   // overflow series before 2004
                "541231123",    // nine digits after 1953
                "78510112",     // too short
                "", null}) {
            // String.valueOf lets a failure on the null entry read "null".
            assertFalse(String.valueOf(digits), new RC(digits).isValid());
        }
    }
}
