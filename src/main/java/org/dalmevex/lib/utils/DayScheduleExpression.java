/*
 * Holds a day-level schedule as one text expression per calendar field and tests whether a date
 * satisfies all of them. Expressions are set through chained setters or through parse, which calls
 * the setter named in each "name=value" item by reflection. toString writes that same format back.
 * matches(Date) passes each field's value, with the field's actual minimum and maximum for that
 * date, to the private matches, which resolves comma alternatives, braced arithmetic through eval,
 * ranges and single numbers.
 */
package org.dalmevex.lib.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DayScheduleExpression {
    
    /**
     * Finds braced sub-expressions such as {max-6}; group 1 is the text inside the braces.
     */
    private final Pattern paramPattern = Pattern.compile("\\{([^}]+)\\}", Pattern.CASE_INSENSITIVE);
    
    /**
     * A value of "*" leaves that field unchecked by matches(Date).
     */
    private String dayOfWeek = "*";
    private String dayOfMonth = "*";
    private String month = "*";
    private String weekOfMonth = "*";
    private String weekOfYear = "*";
    
    public DayScheduleExpression() {
        super();
    }

    public DayScheduleExpression dayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
        return this;
    }

    public DayScheduleExpression dayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
        return this;
    }

    public DayScheduleExpression month(String month) {
        this.month = month;
        return this;
    }

    public DayScheduleExpression weekOfMonth(String weekOfMonth) {
        this.weekOfMonth = weekOfMonth;
        return this;
    }

    public DayScheduleExpression weekOfYear(String weekOfYear) {
        this.weekOfYear = weekOfYear;
        return this;
    }

    public String dayOfWeek() {
        return dayOfWeek;
    }

    public String dayOfMonth() {
        return dayOfMonth;
    }

    public String month() {
        return month;
    }

    public String weekOfMonth() {
        return weekOfMonth;
    }

    public String weekOfYear() {
        return weekOfYear;
    }

    /**
     * expr is expression +,-,min,max
     */
    private int eval(String expr, final int min, final int max) {
        // Substitutes the field's bounds, then sums the numbers, each taking the sign of the token
        // before it. With max 31, "max-6" becomes "31-6", giving tokens 31, -, 6 and the result
        // 25. Non-numeric tokens add nothing, and input without digits yields 0.
        expr = expr.toLowerCase().replace("min", Integer.toString(min)).replace("max", Integer.toString(max));
        StringTokenizer tok = new StringTokenizer(expr, "+-", true);
        int val;
        int res = 0;
        String prevTok = null;
        while(tok.hasMoreTokens()) {
            String token = tok.nextToken().trim();
            if(token.matches("^[0-9]+$")) {
                val = Integer.parseInt(token);
                if(prevTok == null || ("+".equals(prevTok)))
                {
                    res +=val;
                }
                else if ("-".equals(prevTok)) {
                    res -= val;
                }
            }
            prevTok = token;
        }
        
        return res;        
    }
    
    private boolean matches(String expr, final int value, int min, int max) {
        boolean result = true;

        // Each comma-separated part is tested on its own and any match wins, so "1,15" accepts
        // only 1 and 15.
        if(expr.contains(",")) {
            String[] subexprs = expr.split(",");
            for(String subexpr : subexprs) {
                if(matches(subexpr, value, min, max)) return true;
            }
            result = false;            
        }
        else {
            List<String[]> replacements = new LinkedList<String[]>();
            Matcher matcher = paramPattern.matcher(expr);
            while(matcher.find()) {
                String[] pair = new String[2];
                pair[0] = "{"+matcher.group(1)+"}";
                pair[1] = Integer.toString(eval(matcher.group(1), min, max));
                replacements.add(pair);                
            }
            // Braces are resolved before the dash test below, because a dash inside them is
            // arithmetic, not a range.
            for(String[] replacement : replacements) {
                expr = expr.replace(replacement[0], replacement[1]);                
            }

            // A range includes both ends. For day of month in a 31-day month, "{max-6}-{max}"
            // becomes "25-31" and matches days 25 to 31. More than one dash, as in "1-2-3", is
            // rejected, and a non-number throws NumberFormatException.
            if(expr.contains("-")) {
                String[] limits = expr.split("-");
                if(limits.length == 2) {
                    if(value < Integer.parseInt(limits[0].trim()))
                        result = false;
                    else if(value > Integer.parseInt(limits[1].trim()))
                        result = false;
                }
                else {
                    throw new IllegalArgumentException("Invalid interval value " + expr);
                }
            }
            else {
                if(value != Integer.parseInt(expr.trim())) result = false;
            }
        }
        
        return result;
    }
    
    public boolean matches(Date date) {
        Object[][] tests = {
            { dayOfWeek, Calendar.DAY_OF_WEEK },
            { dayOfMonth, Calendar.DAY_OF_MONTH },
            { month, Calendar.MONTH },
            { weekOfMonth, Calendar.WEEK_OF_MONTH },
            { weekOfYear, Calendar.WEEK_OF_YEAR }
        };
        
        // Values follow Calendar conventions: months count from 0, and days of week run from
        // Sunday as 1 to Saturday as 7. The default time zone and locale decide the week fields.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        
        for(Object[] test : tests) {
            int field = ((Integer)test[1]).intValue();
            String expr = (String)test[0];
            if(!expr.equals("*")) {
                // The bounds depend on the date, e.g. the maximum day of month is 28 in February
                // of a non-leap year. The first failing field ends the test with false.
                if(!matches(expr, c.get(field), c.getActualMinimum(field), c.getActualMaximum(field))) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    @Override
    public String toString() {
        return new StringBuilder()
            .append("dayOfWeek=").append(dayOfWeek)
            .append(";dayOfMonth=").append(dayOfMonth)
            .append(";weekOfMonth=").append(weekOfMonth)
            .append(";weekOfYear=").append(weekOfYear)
            .append(";month=").append(month).toString();
    }
        
    public static DayScheduleExpression parse(String expr) {
        final DayScheduleExpression res = new DayScheduleExpression();
        // Items without '=' or with an empty name are ignored. For example,
        // "dayOfWeek=2-6;month=0,11" sets two fields and leaves the rest at "*".
        final String[] items = expr.split(";");
        for(String item : items) {
            int seppos = item.indexOf('=');
            if(seppos > 0) {
                String name = item.substring(0, seppos);
                String value = item.substring(seppos + 1);
                try {
                    // The name must match a public one-argument String method exactly, with case
                    // and spaces kept. Any failure to find or call it becomes
                    // IllegalArgumentException.
                    res.getClass().getMethod(name, String.class).invoke(res, value);
                }
                catch(Exception e) {
                    throw new IllegalArgumentException("Unknown item " + name);
                }
            }
        }
        return res;
    }
}
