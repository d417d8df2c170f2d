/*
 * Covers edge cases of several utility classes: CollectionUtils with a mixed-type array, a leading
 * null and a condition that accepts null; DateUtils week truncation under a Sunday-first locale;
 * CommandLine option series; DayScheduleExpression lists; and IOUtils closing files when a copy or
 * sync fails. The two IOUtils tests read /proc/self/fd and write /dev/full, so they need a Linux
 * host.
 */
package org.dalmevex.lib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void addToArrayOfOtherTypeOrNull() {
        Object[] arr = { "a" };
        // The array holds a String, yet an Integer and a null must still be appended.
        assertArrayEquals(new Object[] { "a", 1 }, CollectionUtils.addToArray(arr, 1));
        assertArrayEquals(new Object[] { "a", null }, CollectionUtils.addToArray(arr, null));
    }

    @Test
    public void concatSkipsLeadingNull() {
        // The null is skipped entirely, so no separator leads the result.
        assertEquals("a,b", CollectionUtils.concat(Arrays.asList(null, "a", "b"), ","));
    }

    @Test
    public void whereGoesOnPastAcceptedNull() {
        Condition<String> all = new Condition<String>() {
            public boolean condition(String s) {
                return true;
            }
        };
        // The condition accepts every element, null included, and the result must still reach b
        // after it.
        assertEquals(Arrays.asList("a", null, "b"), CollectionUtils.toList(CollectionUtils.where(new String[] { "a", null, "b" }, all)));
    }

    @Test
    public void weekTruncOfSundayInSundayFirstLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Locale.US starts weeks on Sunday; the finally block restores the default so later tests
        // keep their locale.
        Locale.setDefault(Locale.US);
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            // 2024-01-07 is a Sunday and 2024-01-01 the Monday before it, so truncation must go
            // back to Monday, not stay on the Sunday a US week would start with.
            assertEquals(f.parse("2024-01-01"), DateUtils.dateTrunc(DateUtils.WEEK, f.parse("2024-01-07")));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void seriesIgnoresPrefixedOptionWithoutNumber() {
        // -p2 and -p1 are ordered by their number, giving a then b; -port starts with p but has no
        // number, so 80 must stay out.
        CommandLine cmd = new CommandLine(new String[] { "-p2", "b", "-p1", "a", "-port", "80" });
        assertArrayEquals(new String[] { "a", "b" }, cmd.getSeries("p"));
    }

    @Test
    public void scheduleListWithSpaces() {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JANUARY, 5);
        // The space after the comma must be accepted; 5 January matches dayOfMonth 5.
        assertEquals(true, DayScheduleExpression.parse("dayOfMonth=1, 5").matches(c.getTime()));
    }

    @Test
    public void renameClosesSourceWhenCopyCannotOpenDestination() throws Exception {
        File src = tmp.newFile("src.txt");
        try {
            IOUtils.rename(src, new File(tmp.getRoot(), "missing/dst.txt"));
            fail();
        } catch (IOException e) {
            // no such folder
        }
        // Each entry in /proc/self/fd links to a file this process holds open; after the failed
        // rename none may point at src.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> src.toPath().equals(readLink(fd))));
        }
    }

    /**
     * An entry may close between listing and reading it; null then simply fails to match.
     */
    private static Path readLink(Path fd) {
        try {
            return Files.readSymbolicLink(fd);
        } catch (IOException e) {
            return null;
        }
    }

    @Test
    public void failedSyncStillCloses() throws Exception {
        // Opening /dev/full succeeds but writing to it fails for lack of space, so the copy
        // throws; the descriptor must still end up invalid, that is closed.
        FileOutputStream fos = new FileOutputStream("/dev/full");
        try {
            IOUtils.copyToFileOutputStream(new ByteArrayInputStream(new byte[] { 1 }), fos);
            fail();
        } catch (IOException e) {
            // disk full
        }
        assertFalse(fos.getFD().valid());
    }
}
