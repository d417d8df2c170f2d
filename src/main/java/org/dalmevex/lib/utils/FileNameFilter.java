/*
 * Accepts file names that match one pattern, ignoring case, at the end, at the start, anywhere, or
 * as a whole-name regular expression.
 */
package org.dalmevex.lib.utils;

import java.io.File;
import java.io.FilenameFilter;

public class FileNameFilter implements FilenameFilter {
    public static final int ENDS_WITH = 0;
    public static final int STARTS_WITH = 1;
    public static final int CONTAINS = 2;
    public static final int REGEXP = 3;

    private final String pattern;
    private final int pos;

    /**
     * The pattern is lower-cased once here and each name is lower-cased in accept, so ".TXT"
     * accepts "a.txt".
     */
    public FileNameFilter(String pattern, int pos) {
        this.pattern = pattern.toLowerCase();
        this.pos = pos;
    }

    public FileNameFilter(String pattern) {
        this(pattern, ENDS_WITH);
    }

    public boolean accept(File dir, String name) {
        boolean accepted;
        switch(pos) {
            case ENDS_WITH : accepted = name.toLowerCase().endsWith(this.pattern); break;
            case STARTS_WITH : accepted = name.toLowerCase().startsWith(this.pattern); break;
            case CONTAINS : accepted = name.toLowerCase().contains(this.pattern); break;
            case REGEXP : accepted = name.toLowerCase().matches(this.pattern); break;

            // Any other pos value accepts every name.
            default: accepted = true;
        }
        return accepted;
    }
}
