/*
 * Static string helpers: transliteration of Czech diacritics to ASCII through a lookup table, and
 * filename escaping built on it. Also integer formatting in Arabic, Roman, letter, hex or binary
 * form, chosen by the INT_ constants, and regex-based typographic fixes. It also formats byte
 * sizes, durations and numeral declension forms. filename chains utf2ascii and pathEscape, and
 * intToStr dispatches to intToLetter and intToRoman.
 */
package org.dalmevex.lib.utils;

import java.text.NumberFormat;
import java.util.Random;

/**
 * String utils.
 * 
 */
public class StringUtils {
	
	/**
	 * Codes accepted by intToStr; any other value makes it throw IllegalArgumentException.
	 */
	public static final int INT_ARABIC = 0;
	public static final int INT_ROMAN = 1;
	public static final int INT_LETTER_UC = 2;
	public static final int INT_LETTER_LC = 3;
	public static final int INT_HEX = 4;
	public static final int INT_BIN = 5;

	/**
	 * Typographic touches
	 */
	private static TypoTouch[] typographicReplacements = { 
		// space after a punctuation
        new TypoTouch("([^0-9 .]{1})([.,]{1})([^ .)]{1})", "$1$2 $3"),
        // non breakable space for single letter words
        new TypoTouch(" (\\p{L}) ", " $1\u00A0")
    };

	/**
	 * Table for diacritics replacement, mainly Czech. Not complete table.
	 */
	private static final String[] cs2ascii_TABLE = { "\u00E1a", "\u00E4a",
			"\u00E2a", "\u010Dc", "\u010Fd", "\u011Be", "\u00E9e", "\u00EAe",
			"\u00EDi", "\u00EFi", "\u00EEi", "\u013El", "\u0148n", "\u00F3o",
			"\u00F6o", "\u00F4o", "\u00F2o", "\u0151o", "\u0159r", "\u0155r",
			"\u0161s", "\u0165t", "\u016Fu", "\u00FAu", "\u00FCu", "\u00F9u",
			"\u00FBu", "\u00FDy", "\u017Ez", "\u00C1A", "\u00C4A", "\u010CC",
			"\u010ED", "\u011AE", "\u00C9E", "\u00CDI", "\u00CFI", "\u013DL",
			"\u0147N", "\u00D3O", "\u00D6O", "\u0150O", "\u0158R", "\u0154R",
			"\u0160S", "\u0164T", "\u016EU", "\u00DAU", "\u00DCU", "\u00DDY",
			"\u017DZ" };

	/**
	 * Escape for path.
	 * 
	 * @param path
	 *            Path string.
	 * @return Escaped string.
	 */
	public static String pathEscape(String path) {
		// Replaces each disallowed character one for one, so "a b.txt" gives "a_b_txt"; runs of
		// '_' are collapsed only by filename.
		return path.replaceAll("[^A-Za-z0-9_-]", "_");
	}

	/**
	 * Each table entry is a two-character pair of an accented character and its replacement, found
	 * by linear scan; characters not in the table come back unchanged.
	 */
	public static char utf2ascii(char ch) {
		for (String element : cs2ascii_TABLE) {
			if (ch == element.charAt(0)) {
				return element.charAt(1);
			}
		}
		return ch;
	}

	/**
	 * Convert UTF-8 string to ASCII string, works mainly for Czech language.
	 * 
	 * @param text
	 *            Text with diacritic.
	 * @return ASCII text.
	 */
	public static String utf2ascii(String text) {
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			res.append(utf2ascii(text.charAt(i)));
		}

		return res.toString();
	}

	/**
	 * Convert first character to uppercase and others to lowercase.
	 * @param text Input text.
	 * @return Output text.
	 */
	public static String ucFirst(String text) {
		// Strings of length 0 or 1 are only lower-cased, so "A" gives "a", not "A"; a null text
		// throws.
		if (text.length() <= 1) {
			return text.toLowerCase();
        }
		return text.substring(0, 1).toUpperCase()
				+ text.substring(1).toLowerCase();
	}

	/**
	 * Word first character to uppercase and others to lowercase.
	 * @param text Input text.
	 * @return Output text.
	 */
	public static String ucWordFirst(String text) {
		// Splitting on single spaces keeps empty pieces between repeated spaces, and ucFirst("")
		// is "", so inner spacing survives the rejoin; trailing spaces are dropped by split.
		String[] words = text.split(" ");
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < words.length; i++) {
			if (i > 0) {
                res.append(" ");
            }
			res.append(ucFirst(words[i]));
		}
		return res.toString();
	}
	
	/**
	 * Bijective base-26 column naming for values from 1: 1 is A, 26 is Z, 27 is AA. For 28: 27 %
	 * 26 = 1 gives B and 27 / 26 = 1; then 0 gives A, leaving "AB".
	 */
	public static String intToLetter(int value) {
		String res = "";
		final int ABC_LEN = 'Z' - 'A' + 1;
		do {
			// Decrementing before each digit is what lets Z be followed by AA with no zero digit.
			value--;
			res = Character.toString((char) (value % ABC_LEN + 'A')) + res;
			value /= ABC_LEN;
		} while (value > 0);
		return res;
	}

	/**
	 * Builds the numeral one decimal digit at a time from the lowest. roman[d-1] is a pattern over
	 * 0, 1 and 2, replaced by the one, five and ten symbols of the current order. For 49, 9 gives
	 * "02" then "IX" and 4 gives "01" then "XL", so "XLIX"; zero gives "".
	 */
	public static String intToRoman(int value) {
		// digit patterns: 0 = one, 1 = five, 2 = ten of the current order
		String[] roman = { "0", "00", "000", "01", "1", "10", "100", "1000",
				"02" };
		// Only units, tens and hundreds have symbols, so a nonzero thousands digit indexes past
		// this array and throws ArrayIndexOutOfBoundsException.
		String[] roman_num = { "IVX", "XLC", "CDM" };
		String res = "";
		int pow = 0;
		do {
			int val = value % 10;
			if (val > 0) {
				String el = roman[val - 1];
				// The substituted letters are never digits, so the three passes cannot disturb
				// each other.
				for (int i = 0; i <= 2; i++) {
					el = el.replaceAll(
							Integer.toString(i),
							Character.toString(roman_num[pow].charAt(i)));
				}
				res = el + res;
			}
			pow++;
			value /= 10;
		} while (value > 0);
		return res;
	}

	public static String intToStr(int value, int encoding) {
		String s;
		switch (encoding) {
		case INT_ARABIC:
			s = Integer.toString(value);
			break;
		case INT_ROMAN:
			s = intToRoman(value);
			break;
		case INT_LETTER_UC:
			s = intToLetter(value);
			break;
		case INT_LETTER_LC:
			s = intToLetter(value).toLowerCase();
			break;
		case INT_HEX:
			s = Integer.toHexString(value);
			break;
		case INT_BIN:
			s = Integer.toBinaryString(value);
			break;
		default:
			throw new IllegalArgumentException(
					"Unsupported integer encoding");
		}
		return s;
	}
	
	/**
	 * Apply automatic typographic touches, enhance text readability.
	 * 
	 * @param text
	 * 			String to process.
	 * @return transformed String.
	 */
	public static String applyTypographicTouches(String text) {
		for (TypoTouch typoTouch : typographicReplacements) {
			text = typoTouch.apply(text);
		}
		return text;
	}

	/**
	 * Get word declination of numerals.
	 * @param value Int value 
	 * @return 1 is single, 234 is multiple, 5 is many
	 */
	public static String declination(int value) {
		// 1 maps to "1", 2 to 4 to "234", and 0 and 5 or more to "5"; the sign is ignored, so -3
		// gives "234".
		int abs = Math.abs(value);
		return ( (abs < 5) && (abs != 0) ) ? ( abs == 1 ? "1" : "234") : "5";
	}

	public static String bytes(long size) {
		return bytes(size, false);
	}
	
	public static String bytes(long size, boolean value1024) {
		return bytes(size, value1024, NumberFormat.getInstance());
	}
	
	/**
	 * Thresholds are strict, so exactly 1024 in binary mode prints as B; 1536 gives 1.5 kB in
	 * binary mode and 1500 gives 1.5 kB in decimal mode. Number style comes from f, which the
	 * shorter overloads take from the default locale.
	 */
	public static String bytes(long size, boolean value1024, NumberFormat f) {
		if (value1024) {
			if (size > 1073741824d)
				return f.format(size / 1073741824d) + " GB";
			if (size > 1048576)
				return f.format(size / 1048576d) + " MB";
			if (size > 1024)
				return f.format(size / 1024d) + " kB";
			return f.format(size) + " B";
		} else {
			if (size > 1e9)
				return f.format(size / 1e9) + " GB";
			if (size > 1e6)
				return f.format(size / 1e6) + " MB";
			if (size > 1000)
				return f.format(size / 1e3) + " kB";
			return f.format(size) + " B";
		}
	}

	public static String seconds(long secs) {
		StringBuilder str = new StringBuilder();
		// Days appear only strictly above one day, so 86400 gives "24:00:00" while 90061 gives "1d
		// 01:01:01".
		if (secs > 60 * 60 * 24) {
			str.append(secs / (60 * 60 * 24));
			str.append("d ");
			secs %= (60 * 60 * 24);
		}
		long h = secs / (60 * 60);
		secs %= (60 * 60);
		long m = secs / 60;
		secs %= 60;
		str.append(String.format("%02d:%02d:%02d", h, m, secs));
		return str.toString();
	}
	
	/**
	 * Escapes the five markup characters; '&' in existing entities is escaped again, so "&lt;"
	 * becomes "&amp;lt;".
	 */
	public static String escapeHTML(String str) {
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < str.length(); i++) {
	        char c = str.charAt(i);
	        switch(c){
	            case '<': sb.append("&lt;"); break;
	            case '>': sb.append("&gt;"); break;
	            case '\'': sb.append("&apos;"); break;
	            case '"': sb.append("&quot;"); break;
	            case '&': sb.append("&amp;"); break;
	            default: sb.append(c);
	        }
	    }
	    return sb.toString(); 
	}

	/**
	 * Joins with ';' using Double's string form, which stringToDoubles parses back; an empty array
	 * gives "".
	 */
	public static String doublesToString(double[] values) {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				str.append(";");
			}
			str.append(values[i]);
		}
		return str.toString();
	}

	public static double[] stringToDoubles(String val) {
		// An empty string splits into one empty piece, which parseDouble rejects with
		// NumberFormatException.
		String[] values = val.split(";");
		double[] res = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			res[i] = Double.parseDouble(values[i]);
		}
		return res;
	}

	/**
	 * A count of zero or less yields "".
	 */
	public static String repeat(String str, int count) {
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < count; i++) {
			res.append(str);
		}
		return res.toString();
	}

	/**
	 * Transliterates, turns disallowed characters into '_', then collapses runs of '_' to one, so
	 * "Žluťoučký kůň.txt" gives "Zlutoucky_kun_txt".
	 */
	public static String filename(String str) {
		String res = pathEscape(utf2ascii(str));
		while (res.contains("__"))
			res = res.replace("__", "_");
		return res;
	}

	public static String time(double time) {
		// Works in tenths of a second so rounding happens once: 75.25 becomes 753 tenths; a zero
		// tenth is left out, so 12.0 gives "12s".
		long sec10 = Math.round(10 * time);
		long ss = sec10 % 10;
		String res = ss == 0 ? "" : ("." + ss);
		String s;
		// Only more than 60 s switches to m:ss, so 60.0 gives "60s" and 75.25 gives "1:15.3".
		if (sec10 > 10 * 60) {
			long mins = sec10 / (10 * 60);
			sec10 %= 10 * 60;
			s = String.format("%d:%02d", mins, sec10 / 10) + res;
		} else {
			s = sec10 / 10 + res + "s";
		}
		return s;
	}
	
	public static String[] sepSplit(String str, char sep) {
		int idx = str.indexOf(sep);
		// Splits at the first sep only; returns null when sep is absent or is the first character,
		// so the left part is never empty, though the right part may be.
		return idx > 0 ? new String[] { str.substring(0, idx), str.substring(idx + 1) } : null;
	}

	/**
	 * Tries prefixes of strings[0] from the shortest string's length downward and returns the
	 * first shared by all, e.g. {"flower","flow","flight"} gives "fl". Returns "" if there is
	 * none; an empty array throws when strings[0] is read.
	 */
	public static String getLongestCommonPrefix(String[] strings) {
		if (strings.length == 1)
			return strings[0];
		int minLength = Integer.MAX_VALUE;
		for (String str : strings)
			if (str.length() < minLength)
				minLength = str.length();
		for (int len = minLength; len > 0; len--) {
			boolean same = true;
			String s = strings[0].substring(0, len);
			for (int i = 1; i < strings.length; i++)
				if (!strings[i].startsWith(s)) {
					same = false;
					break;
				}
			if (same)
				return s;
		}
		return "";
	}
	
	public static String random(int len, String charset) {
		// A new Random is made per call; with len above zero, an empty charset makes nextInt(0)
		// throw IllegalArgumentException.
		Random rand = new Random();
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < len; i++) {
			res.append(charset.charAt(rand.nextInt(charset.length())));
		}
		return res.toString();
	}

	public static String random(int len) {
		return random(len, "abcdefghijklmnopqrstuvwxyz01234567989");
	}

	/**
	 * Strip HTML tags from text.
	 *  
	 */
	public static String stripHTML(String str) {
		// Removes each span from '<' to the next '>'; a '<' with no later '>' is kept, and
		// entities are not decoded.
		return str.replaceAll("<[^>]+>", "");
	}

}
