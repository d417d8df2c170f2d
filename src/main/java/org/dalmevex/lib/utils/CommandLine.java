/*
 * Parses the arguments once, in the constructor, into a map from lower-cased option names to their
 * values. The other methods only read that map to look up single options, collect numbered series
 * and rebuild an option string.
 */
package org.dalmevex.lib.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandLine {

    static class SeriesParam {
        int number;
        String param;
    }

    /**
     * Maps each option name, lower-cased and without its leading dash, to the argument after it,
     * or to null when no value followed.
     */
    private final HashMap<String, String> cmd = new HashMap<String, String>();

    public CommandLine(String[] args) {
        for(int i=0;i<args.length;i++) {
            if(args[i].startsWith("-")) {
                String opt = args[i].substring(1);
                // The next argument is the value only if it exists and does not start with a dash,
                // so "-a -b x" gives a=null and b=x. A repeated option keeps its last value, and
                // words not after an option are skipped.
                if( ( i < args.length - 1 ) && (!args[i+1].startsWith("-")) ) {
                    cmd.put(opt.toLowerCase(), args[i+1]);
                    i++;
                }
                else
                    cmd.put(opt.toLowerCase(), null);
            }
        }
    }

    /**
     * Keys are looked up exactly as given, so callers must pass them in lower case.
     */
    public boolean isSet(String key) {
        return cmd.containsKey(key);
    }

    public String getString(String key) {
        return cmd.get(key);
    }

    /**
     * Throws NumberFormatException when the option is absent or has no value, because parseInt
     * then gets null.
     */
    public int getInt(String key) {
        return Integer.parseInt(getString(key));
    }

    /**
     * return series options with numeric to end. Order of returned array is
     * determined by numeric values.
     *
     * e.g.
     *
     * -t1 v1 -p2 v2 -p3 v3 getSeries("p") returns array with v2 and v3
     */
    public String[] getSeries(String prefix) {
        List<SeriesParam> params = new ArrayList<SeriesParam>();
        for(Map.Entry<String,String> item : cmd.entrySet()) {
            // The prefix is matched case-sensitively against lower-cased keys; keys with the
            // prefix that do not end in digits are not part of the series.
            if(item.getKey().startsWith(prefix) && item.getKey().substring(prefix.length()).matches("\\d+")) {
                SeriesParam param = new SeriesParam();
                param.param = item.getValue();
                param.number = Integer.parseInt(item.getKey().substring(prefix.length()));                
                params.add(param);
            }
        }
        
        // Sorts by the parsed number, not by the key text. For example, "-p10 a -p2 b -px c" with
        // prefix "p" gives [b, a].
        Collections.sort(params, new Comparator<SeriesParam>() {
            public int compare(SeriesParam o1, SeriesParam o2) {
                return o1.number > o2.number ? 1 : o1.number < o2.number ? -1 : 0;
            }
        });
        
        String[] res = new String[params.size()];
        for(int i=0;i<res.length; i++) {
            res[i] = params.get(i).param;
        }
        
        return res;
    }

    @Override
    public String toString() {
        final StringBuilder str = new StringBuilder();
        // Options come out in the map's iteration order, not in the order they were given.
        for(Map.Entry<String,String> entry : cmd.entrySet()) {
            if(str.length() > 0) str.append(" ");
            str.append("-" + entry.getKey());
            if(entry.getValue() != null) {
                str.append(" ");
                if(entry.getValue().contains(" ")) {
                    str.append("\"" + entry.getValue() + "\"");
                }
                else
                    str.append(entry.getValue());
            }
        }
        return str.toString();
    }
}
