package org.dalmevex.lib.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar Utils
 */
public class DateUtils {
    public static final int MILLISECOND = 1;
    public static final int SECOND = 2;
    public static final int MINUTE = 4;
    public static final int HOUR = 8;
    public static final int DAY = 16;
    public static final int WEEK = 32;
    public static final int MONTH = 64;
    public static final int YEAR = 128;

    /**
     * Mutable and static: changing it affects every later truncation to WEEK.
     */
    public static int FIRST_WEEK_DAY = Calendar.MONDAY; 
            
    public static Calendar calendarTrunc(int field, Date date) {
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(FIRST_WEEK_DAY);
        if(date != null)
            c.setTime(date);

        // The constants are increasing powers of two, so ">=" clears every field finer than the
        // one asked for; e.g. DAY clears hour, minute, second and millisecond.
        if(field >= SECOND)      c.set(Calendar.MILLISECOND, 0);
        if(field >= MINUTE)      c.set(Calendar.SECOND, 0);
        if(field >= HOUR)        c.set(Calendar.MINUTE, 0);
        if(field >= DAY)         c.set(Calendar.HOUR_OF_DAY, 0);
        // WEEK moves the date to FIRST_WEEK_DAY within the current Calendar week, which starts on
        // FIRST_WEEK_DAY.
        if(field >= WEEK)        c.set(Calendar.DAY_OF_WEEK, FIRST_WEEK_DAY);
        // MONTH and YEAR also set DAY_OF_WEEK first; the later DAY_OF_MONTH set takes precedence.
        if(field >= MONTH)       c.set(Calendar.DAY_OF_MONTH, 1);
        if(field >= YEAR)        c.set(Calendar.MONTH, Calendar.JANUARY);

        return c;
    }
    
    /*
     * Return date truncated to the given field
     *
     */
    public static Date dateTrunc(int field, Date date) {
        return calendarTrunc(field, date).getTime();
    }

    /*
     * Current date truncated to the given field
     *
     */
    public static Date dateTrunc(int field) {
        return dateTrunc(field, null);
    }

    /**
     * Returns date now + value days.
     * @param value value to append to current time. if value < 0 returns past date
     */
    public static Date nowPlus(int value) {
        return nowPlus(value, Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns date now + value x fieldType.
     * @param fieldType one of constants Calendar.DAY_OF_MONTH, Calendar.MONTH etc.
     * @param value value to append to current time. if value < 0 returns past date
     */
    public static Date nowPlus(int value, int fieldType) {
        Calendar c = Calendar.getInstance();
        c.add(fieldType, value);
        return c.getTime();
    }
}
