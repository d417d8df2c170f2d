package org.dalmevex.dicompasscamera.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for asciify string conversion.
 *
 */
public class AsciifyUtils {

	/**
	 * Used to replace a character that cannot be asciified
	 */
	public static final String FALLBACK = "?";

	private static final Logger log = LoggerFactory.getLogger(AsciifyUtils.class);

	/**
	 * Holds chars replaced by exactly one ASCII char. Its entries reach asciify only through
	 * oneToAll. An entry added here after init() has no effect until init() runs again.
	 */
	public static final Map<Character, String> oneToOne = new HashMap<>();
	/**
	 * Holds chars replaced by an ASCII string of two or more chars. Like oneToOne, it is read only
	 * through oneToAll, which is refreshed by init().
	 */
	public static final Map<Character, String> oneToMany = new HashMap<>();
	/**
	 * This merged map is the one asciify consults. After init() it holds every key of oneToOne and
	 * oneToMany. Changes made here directly take effect on the next conversion.
	 */
	public static final Map<Character, String> oneToAll = new HashMap<>();

	/**
	 * Converts each UTF-16 char of the input on its own. A char with an entry in oneToAll becomes
	 * that entry's text. Any other char up to 127 is copied unchanged, and anything else becomes
	 * FALLBACK. A null or empty input is returned as it is, so null in gives null out. The output
	 * can be longer than the input, because a oneToMany entry adds several chars. For example,
	 * "Œuvre" gives "OEuvre" and "Ærø" gives "AEro".
	 */
	public static String asciify(String original) {

		// The tables are filled lazily on the first conversion. init() is public and can also be
		// called up front so that this first call doesn't pay for filling them.
		if (!init) {
			init();
		}

		// Both null and "" skip the loop and are returned as given.
		if (original != null && !original.isEmpty()) {

			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < original.length(); i++) {

				Character ch = original.charAt(i);
				// The char is boxed as a Character so it matches the Character keys of the maps. A
				// char with no entry returns null here and falls through to the range test.
				String replacement = oneToAll.get(ch);

				if (replacement != null) {
					sb.append(replacement);
				} else {
					// The lookup in oneToAll runs before this range test. That ordering lets a
					// table entry override any char, including one up to 127. Char 127 itself
					// passes the test because the comparison is inclusive. Control chars 0 to 31
					// are also copied unchanged.
					if (ch.compareTo((char) 127) <= 0) { // plain ASCII characters are kept as they are
						sb.append(ch);
					} else {
						// A char outside the tables and above 127 becomes a single FALLBACK. A
						// supplementary code point is stored as two surrogate chars, and both are
						// above 127, so it comes out as "??".
						sb.append(FALLBACK);
					}
				}
			}

			// The input parameter is reused to carry the result, so the single return below covers
			// both the converted case and the unchanged null or empty case.
			original = sb.toString();
		}

		return original;
	}

	/**
	 * Starts false, so the first asciify call fills the tables.
	 */
	private static boolean init = false;
	public static boolean useCZVariant = false;

	/**
	 * Fills oneToOne and oneToMany and then merges them into oneToAll, which is the only map
	 * asciify reads. Calling this again puts the same entries again. HashMap.put replaces equal
	 * keys, so the map contents come out the same.
	 */
	public static void init() {
		// Both fill methods must run before the putAll calls below. If they ran later, oneToAll
		// would stay empty and every char above 127 would become FALLBACK.
		initOneToOneCZ();
		initOneToManyCZ();

		// oneToMany is copied after oneToOne, so a key present in both ends up with the oneToMany
		// text. The two fill methods currently use disjoint keys, so this order only matters if an
		// entry is added to both.
		oneToAll.putAll(oneToOne);
		oneToAll.putAll(oneToMany);

		// Set only after oneToAll is fully merged. asciify skips init() once this flag is true.
		init = true;
	}

	/**
	 * Latin letters that are replaced by a single ASCII character.
	 */
	private static void initOneToOneCZ() {
		// Keys run from U+00C0 up to U+1EF9. Entries are listed in ascending code order. Codes are
		// skipped where the char is in oneToMany or has no entry. For example, U+00C6 is skipped
		// here and appears in oneToMany as "AE".
		oneToOne.put('\u00C0', "A"); // Latin Capital Letter A With Grave
		oneToOne.put('\u00C1', "A"); // Latin Capital Letter A With Acute
		oneToOne.put('\u00C2', "A"); // Latin Capital Letter A With Circumflex
		oneToOne.put('\u00C3', "A"); // Latin Capital Letter A With Tilde
		oneToOne.put('\u00C4', "A"); // Latin Capital Letter A With Diaeresis
		oneToOne.put('\u00C5', "A"); // Latin Capital Letter A With Ring Above
		oneToOne.put('\u00C7', "C"); // Latin Capital Letter C With Cedilla
		oneToOne.put('\u00C8', "E"); // Latin Capital Letter E With Grave
		oneToOne.put('\u00C9', "E"); // Latin Capital Letter E With Acute
		oneToOne.put('\u00CA', "E"); // Latin Capital Letter E With Circumflex
		oneToOne.put('\u00CB', "E"); // Latin Capital Letter E With Diaeresis
		oneToOne.put('\u00CC', "I"); // Latin Capital Letter I With Grave
		oneToOne.put('\u00CD', "I"); // Latin Capital Letter I With Acute
		oneToOne.put('\u00CE', "I"); // Latin Capital Letter I With Circumflex
		oneToOne.put('\u00CF', "I"); // Latin Capital Letter I With Diaeresis

		oneToOne.put('\u00D0', "D"); // Latin Capital Letter Eth
		oneToOne.put('\u00D1', "N"); // Latin Capital Letter N With Tilde
		oneToOne.put('\u00D2', "O"); // Latin Capital Letter O With Grave
		oneToOne.put('\u00D3', "O"); // Latin Capital Letter O With Acute
		oneToOne.put('\u00D4', "O"); // Latin Capital Letter O With Circumflex
		oneToOne.put('\u00D5', "O"); // Latin Capital Letter O With Tilde
		oneToOne.put('\u00D6', "O"); // Latin Capital Letter O With Diaeresis
		oneToOne.put('\u00D8', "O"); // Latin Capital Letter O With Stroke
		oneToOne.put('\u00D9', "U"); // Latin Capital Letter U With Grave
		oneToOne.put('\u00DA', "U"); // Latin Capital Letter U With Acute
		oneToOne.put('\u00DB', "U"); // Latin Capital Letter U With Circumflex
		oneToOne.put('\u00DC', "U"); // Latin Capital Letter U With Diaeresis
		oneToOne.put('\u00DD', "Y"); // Latin Capital Letter Y With Acute
		oneToOne.put('\u00DE', "D"); // Latin Capital Letter Thorn
		// The sharp s maps to a single "s", so the output is one char shorter than a two-char
		// spelling would be. For example, "Straße" gives "Strase".
		oneToOne.put('\u00DF', "s"); // Latin Small Letter Sharp S - Eszett
		oneToOne.put('\u00E0', "a"); // Latin Small Letter A With Grave
		oneToOne.put('\u00E1', "a"); // Latin Small Letter A With Acute
		oneToOne.put('\u00E2', "a"); // Latin Small Letter A With Circumflex
		oneToOne.put('\u00E3', "a"); // Latin Small Letter A With Tilde
		oneToOne.put('\u00E4', "a"); // Latin Small Letter A With Diaeresis
		oneToOne.put('\u00E5', "a"); // Latin Small Letter A With Ring Above
		oneToOne.put('\u00E7', "c"); // Latin Small Letter C With Cedilla
		oneToOne.put('\u00E8', "e"); // Latin Small Letter E With Grave
		oneToOne.put('\u00E9', "e"); // Latin Small Letter E With Acute
		oneToOne.put('\u00EA', "e"); // Latin Small Letter E With Circumflex
		oneToOne.put('\u00EB', "e"); // Latin Small Letter E With Diaeresis
		oneToOne.put('\u00EC', "i"); // Latin Small Letter I With Grave
		oneToOne.put('\u00ED', "i"); // Latin Small Letter I With Acute
		oneToOne.put('\u00EE', "i"); // Latin Small Letter I With Circumflex
		oneToOne.put('\u00EF', "i"); // Latin Small Letter I With Diaeresis

		oneToOne.put('\u00F0', "d"); // Latin Small Letter Eth
		oneToOne.put('\u00F1', "n"); // Latin Small Letter N With Tilde
		oneToOne.put('\u00F2', "o"); // Latin Small Letter O With Grave
		oneToOne.put('\u00F3', "o"); // Latin Small Letter O With Acute
		oneToOne.put('\u00F4', "o"); // Latin Small Letter O With Circumflex
		oneToOne.put('\u00F5', "o"); // Latin Small Letter O With Tilde
		oneToOne.put('\u00F6', "o"); // Latin Small Letter O With Diaeresis
		oneToOne.put('\u00F8', "o"); // Latin Small Letter O With Stroke
		oneToOne.put('\u00F9', "u"); // Latin Small Letter U With Grave
		oneToOne.put('\u00FA', "u"); // Latin Small Letter U With Acute
		oneToOne.put('\u00FB', "u"); // Latin Small Letter U With Circumflex
		oneToOne.put('\u00FC', "u"); // Latin Small Letter U With Diaeresis
		oneToOne.put('\u00FD', "y"); // Latin Small Letter Y With Acute
		oneToOne.put('\u00FE', "d"); // Latin Small Letter Thorn
		oneToOne.put('\u00FF', "y"); // Latin Small Letter Y With Diaeresis
		oneToOne.put('\u0100', "A"); // Latin Capital Letter A With Macron
		oneToOne.put('\u0101', "a"); // Latin Small Letter A With Macron
		oneToOne.put('\u0102', "A"); // Latin Capital Letter A With Breve
		oneToOne.put('\u0103', "a"); // Latin Small Letter A With Breve
		oneToOne.put('\u0104', "A"); // Latin Capital Letter A With Ogonek
		oneToOne.put('\u0105', "a"); // Latin Small Letter A With Ogonek
		oneToOne.put('\u0106', "C"); // Latin Capital Letter C With Acute
		oneToOne.put('\u0107', "c"); // Latin Small Letter C With Acute
		oneToOne.put('\u0108', "C"); // Latin Capital Letter C With Circumflex
		oneToOne.put('\u0109', "c"); // Latin Small Letter C With Circumflex
		oneToOne.put('\u010A', "C"); // Latin Capital Letter C With Dot Above
		oneToOne.put('\u010B', "c"); // Latin Small Letter C With Dot Above
		oneToOne.put('\u010C', "C"); // Latin Capital Letter C With Caron
		oneToOne.put('\u010D', "c"); // Latin Small Letter C With Caron
		oneToOne.put('\u010E', "D"); // Latin Capital Letter D With Caron
		oneToOne.put('\u010F', "d"); // Latin Small Letter D With Caron
		oneToOne.put('\u0110', "D"); // Latin Capital Letter D With Stroke
		oneToOne.put('\u0111', "d"); // Latin Small Letter D With Stroke
		oneToOne.put('\u0112', "E"); // Latin Capital Letter E With Macron
		oneToOne.put('\u0113', "e"); // Latin Small Letter E With Macron
		oneToOne.put('\u0114', "E"); // Latin Capital Letter E With Breve
		oneToOne.put('\u0115', "e"); // Latin Small Letter E With Breve
		oneToOne.put('\u0116', "E"); // Latin Capital Letter E With Dot Above
		oneToOne.put('\u0117', "e"); // Latin Small Letter E With Dot Above
		oneToOne.put('\u0118', "E"); // Latin Capital Letter E With Ogonek
		oneToOne.put('\u0119', "e"); // Latin Small Letter E With Ogonek
		oneToOne.put('\u011A', "E"); // Latin Capital Letter E With Caron
		oneToOne.put('\u011B', "e"); // Latin Small Letter E With Caron
		oneToOne.put('\u011C', "G"); // Latin Capital Letter G With Circumflex
		oneToOne.put('\u011D', "g"); // Latin Small Letter G With Circumflex
		oneToOne.put('\u011E', "G"); // Latin Capital Letter G With Breve
		oneToOne.put('\u011F', "g"); // Latin Small Letter G With Breve
		oneToOne.put('\u0120', "G"); // Latin Capital Letter G With Dot Above
		oneToOne.put('\u0121', "g"); // Latin Small Letter G With Dot Above
		oneToOne.put('\u0122', "G"); // Latin Capital Letter G With Cedilla
		oneToOne.put('\u0123', "g"); // Latin Small Letter G With Cedilla
		oneToOne.put('\u0124', "H"); // Latin Capital Letter H With Circumflex
		oneToOne.put('\u0125', "h"); // Latin Small Letter H With Circumflex
		oneToOne.put('\u0126', "H"); // Latin Capital Letter H With Stroke
		oneToOne.put('\u0127', "h"); // Latin Small Letter H With Stroke

		oneToOne.put('\u0128', "I"); // Latin Capital Letter I With Tilde
		oneToOne.put('\u0129', "i"); // Latin Small Letter I With Tilde
		oneToOne.put('\u012A', "I"); // Latin Capital Letter I With Macron
		oneToOne.put('\u012B', "i"); // Latin Small Letter I With Macron
		oneToOne.put('\u012C', "I"); // Latin Capital Letter I With Breve
		oneToOne.put('\u012D', "i"); // Latin Small Letter I With Breve
		oneToOne.put('\u012E', "I"); // Latin Capital Letter I With Ogonek
		oneToOne.put('\u012F', "i"); // Latin Small Letter I With Ogonek
		oneToOne.put('\u0130', "I"); // Latin Capital Letter I With Dot Above
		oneToOne.put('\u0131', "i"); // Latin Small Letter Dotless I
		oneToOne.put('\u0134', "J"); // Latin Capital Letter J With Circumflex
		oneToOne.put('\u0135', "j"); // Latin Small Letter J With Circumflex
		oneToOne.put('\u0136', "K"); // Latin Capital Letter K With Cedilla
		oneToOne.put('\u0137', "k"); // Latin Small Letter K With Cedilla
		oneToOne.put('\u0138', "k"); // Latin Small Letter Kra
		oneToOne.put('\u0139', "L"); // Latin Capital Letter L With Acute
		oneToOne.put('\u013A', "l"); // Latin Small Letter L With Acute
		oneToOne.put('\u013B', "L"); // Latin Capital Letter L With Cedilla
		oneToOne.put('\u013C', "l"); // Latin Small Letter L With Cedilla
		oneToOne.put('\u013D', "L"); // Latin Capital Letter L With Caron
		oneToOne.put('\u013E', "l"); // Latin Small Letter L With Caron
		oneToOne.put('\u013F', "L"); // Latin Capital Letter L With Middle Dot
		oneToOne.put('\u0140', "l"); // Latin Small Letter L With Middle Dot
		oneToOne.put('\u0141', "L"); // Latin Capital Letter L With Stroke
		oneToOne.put('\u0142', "l"); // Latin Small Letter L With Stroke
		oneToOne.put('\u0143', "N"); // Latin Capital Letter N With Acute
		oneToOne.put('\u0144', "n"); // Latin Small Letter N With Acute
		oneToOne.put('\u0145', "N"); // Latin Capital Letter N With Cedilla
		oneToOne.put('\u0146', "n"); // Latin Small Letter N With Cedilla
		oneToOne.put('\u0147', "N"); // Latin Capital Letter N With Caron
		oneToOne.put('\u0148', "n"); // Latin Small Letter N With Caron
		oneToOne.put('\u0149', "n"); // Latin Small Letter N Preceded By Apostrophe
		oneToOne.put('\u014A', "N"); // Latin Capital Letter Eng
		oneToOne.put('\u014B', "n"); // Latin Small Letter Eng
		oneToOne.put('\u014C', "O"); // Latin Capital Letter O With Macron
		oneToOne.put('\u014D', "o"); // Latin Small Letter O With Macron
		oneToOne.put('\u014E', "O"); // Latin Capital Letter O With Breve
		oneToOne.put('\u014F', "o"); // Latin Small Letter O With Breve
		oneToOne.put('\u0150', "O"); // Latin Capital Letter O With Double Acute
		oneToOne.put('\u0151', "o"); // Latin Small Letter O With Double Acute
		oneToOne.put('\u0154', "R"); // Latin Capital Letter R With Acute
		oneToOne.put('\u0155', "r"); // Latin Small Letter R With Acute
		oneToOne.put('\u0156', "R"); // Latin Capital Letter R With Cedilla
		oneToOne.put('\u0157', "r"); // Latin Small Letter R With Cedilla
		oneToOne.put('\u0158', "R"); // Latin Capital Letter R With Caron
		oneToOne.put('\u0159', "r"); // Latin Small Letter R With Caron
		oneToOne.put('\u015A', "S"); // Latin Capital Letter S With Acute
		oneToOne.put('\u015B', "s"); // Latin Small Letter S With Acute
		oneToOne.put('\u015C', "S"); // Latin Capital Letter S With Circumflex
		oneToOne.put('\u015D', "s"); // Latin Small Letter S With Circumflex
		oneToOne.put('\u015E', "S"); // Latin Capital Letter S With Cedilla
		oneToOne.put('\u015F', "s"); // Latin Small Letter S With Cedilla
		oneToOne.put('\u0160', "S"); // Latin Capital Letter S With Caron
		oneToOne.put('\u0161', "s"); // Latin Small Letter S With Caron
		oneToOne.put('\u0162', "T"); // Latin Capital Letter T With Cedilla
		oneToOne.put('\u0163', "t"); // Latin Small Letter T With Cedilla
		oneToOne.put('\u0164', "T"); // Latin Capital Letter T With Caron
		oneToOne.put('\u0165', "t"); // Latin Small Letter T With Caron
		oneToOne.put('\u0166', "T"); // Latin Capital Letter T With Stroke
		oneToOne.put('\u0167', "t"); // Latin Small Letter T With Stroke
		oneToOne.put('\u0168', "U"); // Latin Capital Letter U With Tilde
		oneToOne.put('\u0169', "u"); // Latin Small Letter U With Tilde
		oneToOne.put('\u016A', "U"); // Latin Capital Letter U With Macron
		oneToOne.put('\u016B', "u"); // Latin Small Letter U With Macron
		oneToOne.put('\u016C', "U"); // Latin Capital Letter U With Breve
		oneToOne.put('\u016D', "u"); // Latin Small Letter U With Breve
		oneToOne.put('\u016E', "U"); // Latin Capital Letter U With Ring Above
		oneToOne.put('\u016F', "u"); // Latin Small Letter U With Ring Above
		oneToOne.put('\u0170', "U"); // Latin Capital Letter U With Double Acute
		oneToOne.put('\u0171', "u"); // Latin Small Letter U With Double Acute
		oneToOne.put('\u0172', "U"); // Latin Capital Letter U With Ogonek
		oneToOne.put('\u0173', "u"); // Latin Small Letter U With Ogonek
		oneToOne.put('\u0174', "W"); // Latin Capital Letter W With Circumflex
		oneToOne.put('\u0175', "w"); // Latin Small Letter W With Circumflex
		oneToOne.put('\u0176', "Y"); // Latin Capital Letter Y With Circumflex
		oneToOne.put('\u0177', "y"); // Latin Small Letter Y With Circumflex
		oneToOne.put('\u0178', "Y"); // Latin Capital Letter Y With Diaeresis
		oneToOne.put('\u0179', "Z"); // Latin Capital Letter Z With Acute
		oneToOne.put('\u017A', "z"); // Latin Small Letter Z With Acute
		oneToOne.put('\u017B', "Z"); // Latin Capital Letter Z With Dot Above
		oneToOne.put('\u017C', "z"); // Latin Small Letter Z With Dot Above
		oneToOne.put('\u017D', "Z"); // Latin Capital Letter Z With Caron
		oneToOne.put('\u017E', "z"); // Latin Small Letter Z With Caron
		oneToOne.put('\u017F', "s"); // Latin Small Letter Long S
		oneToOne.put('\u0180', "b"); // Latin Small Letter B With Stroke
		oneToOne.put('\u0181', "B"); // Latin Capital Letter B With Hook
		oneToOne.put('\u0182', "B"); // Latin Capital Letter B With Topbar
		oneToOne.put('\u0183', "b"); // Latin Small Letter B With Topbar
		oneToOne.put('\u0184', "B"); // Latin Capital Letter Tone Six
		oneToOne.put('\u0185', "b"); // Latin Small Letter Tone Six
		oneToOne.put('\u0186', "O"); // Latin Capital Letter Open O
		oneToOne.put('\u0187', "C"); // Latin Capital Letter C With Hook
		oneToOne.put('\u0188', "c"); // Latin Small Letter C With Hook
		oneToOne.put('\u0189', "D"); // Latin Capital Letter African D
		oneToOne.put('\u018A', "D"); // Latin Capital Letter D With Hook
		oneToOne.put('\u018B', "D"); // Latin Capital Letter D With Topbar
		oneToOne.put('\u018C', "d"); // Latin Small Letter D With Topbar
		oneToOne.put('\u018D', "d"); // Latin Small Letter Turned Delta
		oneToOne.put('\u018E', "E"); // Latin Capital Letter Reversed E
		// Schwa maps to "@". That is a printable ASCII char up to 127, so it is never replaced by
		// FALLBACK afterwards.
		oneToOne.put('\u018F', "@"); // Latin Capital Letter Schwa
		oneToOne.put('\u0190', "E"); // Latin Capital Letter Open E
		oneToOne.put('\u0191', "F"); // Latin Capital Letter F With Hook
		oneToOne.put('\u0192', "f"); // Latin Small Letter F With Hook
		oneToOne.put('\u0193', "G"); // Latin Capital Letter G With Hook
		oneToOne.put('\u0194', "G"); // Latin Capital Letter Gamma
		oneToOne.put('\u0196', "L"); // Latin Capital Letter Iota
		oneToOne.put('\u0197', "I"); // Latin Capital Letter I With Stroke
		oneToOne.put('\u0198', "K"); // Latin Capital Letter K With Hook
		oneToOne.put('\u0199', "k"); // Latin Small Letter K With Hook
		oneToOne.put('\u019A', "k"); // Latin Small Letter L With Bar
		oneToOne.put('\u019B', "k"); // Latin Small Letter Lambda With Stroke
		oneToOne.put('\u019C', "M"); // Latin Capital Letter Turned M
		oneToOne.put('\u019D', "N"); // Latin Capital Letter N With Left Hook
		oneToOne.put('\u019E', "n"); // Latin Small Letter N With Long Right Leg
		oneToOne.put('\u019F', "O"); // Latin Capital Letter O With Middle Tilde
		oneToOne.put('\u01A0', "O"); // Latin Capital Letter O With Horn
		oneToOne.put('\u01A1', "o"); // Latin Small Letter O With Horn
		oneToOne.put('\u01A4', "P"); // Latin Capital Letter P With Hook
		oneToOne.put('\u01A5', "p"); // Latin Small Letter P With Hook
		oneToOne.put('\u01A7', "S"); // Latin Capital Letter Tone Two
		oneToOne.put('\u01A8', "s"); // Latin Small Letter Tone Two
		oneToOne.put('\u01A9', "E"); // Latin Capital Letter Esh
		oneToOne.put('\u01AA', "E"); // Latin Letter Reversed Esh Loop
		oneToOne.put('\u01AB', "t"); // Latin Small Letter T With Palatal Hook
		oneToOne.put('\u01AC', "T"); // Latin Capital Letter T With Hook
		oneToOne.put('\u01AD', "t"); // Latin Small Letter T With Hook
		oneToOne.put('\u01AE', "T"); // Latin Capital Letter T With Retroflex Hook
		oneToOne.put('\u01AF', "U"); // Latin Capital Letter U With Horn
		oneToOne.put('\u01B0', "u"); // Latin Small Letter U With Horn
		oneToOne.put('\u01B1', "Y"); // Latin Capital Letter Upsilon
		oneToOne.put('\u01B2', "V"); // Latin Capital Letter V With Hook
		oneToOne.put('\u01B3', "Y"); // Latin Capital Letter Y With Hook
		oneToOne.put('\u01B4', "y"); // Latin Small Letter Y With Hook
		oneToOne.put('\u01B5', "Z"); // Latin Capital Letter Z With Stroke
		oneToOne.put('\u01B6', "z"); // Latin Small Letter Z With Stroke
		oneToOne.put('\u01B7', "E"); // Latin Capital Letter Ezh
		oneToOne.put('\u01B8', "E"); // Latin Capital Letter Ezh Reversed
		oneToOne.put('\u01B9', "e"); // Latin Small Letter Ezh Reversed
		oneToOne.put('\u01BA', "e"); // Latin Small Letter Ezh With Tail
		oneToOne.put('\u01BB', "s"); // Latin Letter Two With Stroke
		// Both tone-five letters map to the digit "5".
		oneToOne.put('\u01BC', "5"); // Latin Capital Letter Tone Five
		oneToOne.put('\u01BD', "5"); // Latin Small Letter Tone Five
		// This entry maps to "?", the same text as FALLBACK. The output is therefore identical to
		// leaving the char unmapped, but the entry still takes the table path.
		oneToOne.put('\u01BE', "?"); // Latin Letter Inverted Glottal Stop With Stroke
		oneToOne.put('\u01BF', "?"); // Latin Letter Wynn
		oneToOne.put('\u01C0', "I"); // Latin Letter Dental Click
		oneToOne.put('\u01C1', "?"); // Latin Letter Lateral Click
		oneToOne.put('\u01C2', "?"); // Latin Letter Alveolar Click
		// This entry maps to "!" rather than to a letter.
		oneToOne.put('\u01C3', "!"); // Latin Letter Retroflex Click
		oneToOne.put('\u01C5', "D"); // Latin Capital Letter D With Small Letter Z With Caron
		oneToOne.put('\u01CD', "A"); // Latin Capital Letter A With Caron
		oneToOne.put('\u01CE', "a"); // Latin Small Letter A With Caron
		oneToOne.put('\u01CF', "I"); // Latin Capital Letter I With Caron
		oneToOne.put('\u01D0', "i"); // Latin Small Letter I With Caron
		oneToOne.put('\u01D1', "O"); // Latin Capital Letter O With Caron
		oneToOne.put('\u01D2', "o"); // Latin Small Letter O With Caron
		oneToOne.put('\u01D3', "U"); // Latin Capital Letter U With Caron
		oneToOne.put('\u01D4', "u"); // Latin Small Letter U With Caron
		oneToOne.put('\u01D5', "U"); // Latin Capital Letter U With Diaeresis And Macron
		oneToOne.put('\u01D6', "u"); // Latin Small Letter U With Diaeresis And Macron
		oneToOne.put('\u01D7', "U"); // Latin Capital Letter U With Diaeresis And Acute
		oneToOne.put('\u01D8', "u"); // Latin Small Letter U With Diaeresis And Acute
		oneToOne.put('\u01D9', "U"); // Latin Capital Letter U With Diaeresis And Caron
		oneToOne.put('\u01DA', "u"); // Latin Small Letter U With Diaeresis And Caron
		oneToOne.put('\u01DB', "U"); // Latin Capital Letter U With Diaeresis And Grave
		oneToOne.put('\u01DC', "u"); // Latin Small Letter U With Diaeresis And Grave
		oneToOne.put('\u01DD', "e"); // Latin Small Letter Turned E
		oneToOne.put('\u01DE', "A"); // Latin Capital Letter A With Diaeresis And Macron
		oneToOne.put('\u01DF', "a"); // Latin Small Letter A With Diaeresis And Macron
		oneToOne.put('\u01E0', "A"); // Latin Capital Letter A With Dot Above And Macron
		oneToOne.put('\u01E1', "a"); // Latin Small Letter A With Dot Above And Macron
		oneToOne.put('\u01E4', "G"); // Latin Capital Letter G With Stroke
		oneToOne.put('\u01E5', "g"); // Latin Small Letter G With Stroke
		oneToOne.put('\u01E6', "G"); // Latin Capital Letter G With Caron
		oneToOne.put('\u01E7', "g"); // Latin Small Letter G With Caron
		oneToOne.put('\u01E8', "K"); // Latin Capital Letter K With Caron
		oneToOne.put('\u01E9', "k"); // Latin Small Letter K With Caron
		oneToOne.put('\u01EA', "O"); // Latin Capital Letter O With Ogonek
		oneToOne.put('\u01EB', "o"); // Latin Small Letter O With Ogonek
		oneToOne.put('\u01EC', "O"); // Latin Capital Letter O With Ogonek And Macron
		oneToOne.put('\u01ED', "o"); // Latin Small Letter O With Ogonek And Macron
		oneToOne.put('\u01EE', "O"); // Latin Capital Letter Ezh With Caron
		oneToOne.put('\u01EF', "e"); // Latin Small Letter Ezh With Caron
		oneToOne.put('\u01F0', "j"); // Latin Small Letter J With Caron
		oneToOne.put('\u01F2', "D"); // Latin Capital Letter D With Small Letter Z
		oneToOne.put('\u01F4', "G"); // Latin Capital Letter G With Acute
		oneToOne.put('\u01F5', "g"); // Latin Small Letter G With Acute
		oneToOne.put('\u01F6', "H"); // Latin Capital Letter Hwair
		oneToOne.put('\u01F7', "P"); // Latin Capital Letter Wynn
		oneToOne.put('\u01F8', "N"); // Latin Capital Letter N With Grave
		oneToOne.put('\u01F9', "n"); // Latin Small Letter N With Grave
		oneToOne.put('\u01FA', "A"); // Latin Capital Letter A With Ring Above And Acute
		oneToOne.put('\u01FB', "a"); // Latin Small Letter A With Ring Above And Acute
		oneToOne.put('\u01FE', "O"); // Latin Capital Letter O With Stroke And Acute
		oneToOne.put('\u01FF', "o"); // Latin Small Letter O With Stroke And Acute
		oneToOne.put('\u0200', "A"); // Latin Capital Letter A With Double Grave
		oneToOne.put('\u0201', "a"); // Latin Small Letter A With Double Grave
		oneToOne.put('\u0202', "A"); // Latin Capital Letter A With Inverted Breve
		oneToOne.put('\u0203', "a"); // Latin Small Letter A With Inverted Breve
		oneToOne.put('\u0204', "E"); // Latin Capital Letter E With Double Grave
		oneToOne.put('\u0205', "e"); // Latin Small Letter E With Double Grave
		oneToOne.put('\u0206', "E"); // Latin Capital Letter E With Inverted Breve
		oneToOne.put('\u0207', "e"); // Latin Small Letter E With Inverted Breve
		oneToOne.put('\u0208', "I"); // Latin Capital Letter I With Double Grave
		oneToOne.put('\u0209', "i"); // Latin Small Letter I With Double Grave
		oneToOne.put('\u020A', "I"); // Latin Capital Letter I With Inverted Breve
		oneToOne.put('\u020B', "i"); // Latin Small Letter I With Inverted Breve
		oneToOne.put('\u020C', "O"); // Latin Capital Letter O With Double Grave
		oneToOne.put('\u020D', "o"); // Latin Small Letter O With Double Grave
		oneToOne.put('\u020E', "O"); // Latin Capital Letter O With Inverted Breve
		oneToOne.put('\u020F', "o"); // Latin Small Letter O With Inverted Breve
		oneToOne.put('\u0210', "R"); // Latin Capital Letter R With Double Grave
		oneToOne.put('\u0211', "r"); // Latin Small Letter R With Double Grave
		oneToOne.put('\u0212', "R"); // Latin Capital Letter R With Inverted Breve
		oneToOne.put('\u0213', "r"); // Latin Small Letter R With Inverted Breve
		oneToOne.put('\u0214', "U"); // Latin Capital Letter U With Double Grave
		oneToOne.put('\u0215', "u"); // Latin Small Letter U With Double Grave
		oneToOne.put('\u0216', "U"); // Latin Capital Letter U With Inverted Breve
		oneToOne.put('\u0217', "u"); // Latin Small Letter U With Inverted Breve
		oneToOne.put('\u0218', "S"); // Latin Capital Letter S With Comma Below
		oneToOne.put('\u0219', "s"); // Latin Small Letter S With Comma Below
		oneToOne.put('\u021A', "T"); // Latin Capital Letter T With Comma Below
		oneToOne.put('\u021B', "t"); // Latin Small Letter T With Comma Below
		// Both yogh forms map to the digit "3".
		oneToOne.put('\u021C', "3"); // Latin Capital Letter Yogh
		oneToOne.put('\u021D', "3"); // Latin Small Letter Yogh
		oneToOne.put('\u021E', "H"); // Latin Capital Letter H With Caron
		oneToOne.put('\u021F', "h"); // Latin Small Letter H With Caron
		oneToOne.put('\u0220', "N"); // Latin Capital Letter N With Long Right Leg
		oneToOne.put('\u0221', "d"); // Latin Small Letter D With Curl
		oneToOne.put('\u0224', "Z"); // Latin Capital Letter Z With Hook
		oneToOne.put('\u0225', "z"); // Latin Small Letter Z With Hook
		oneToOne.put('\u0226', "A"); // Latin Capital Letter A With Dot Above
		oneToOne.put('\u0227', "a"); // Latin Small Letter A With Dot Above
		oneToOne.put('\u0228', "E"); // Latin Capital Letter E With Cedilla
		oneToOne.put('\u0229', "e"); // Latin Small Letter E With Cedilla
		oneToOne.put('\u022A', "O"); // Latin Capital Letter O With Diaeresis And Macron
		oneToOne.put('\u022B', "o"); // Latin Small Letter O With Diaeresis And Macron
		oneToOne.put('\u022C', "O"); // Latin Capital Letter O With Tilde And Macron
		oneToOne.put('\u022D', "o"); // Latin Small Letter O With Tilde And Macron
		oneToOne.put('\u022E', "O"); // Latin Capital Letter O With Dot Above
		oneToOne.put('\u022F', "o"); // Latin Small Letter O With Dot Above
		oneToOne.put('\u0230', "O"); // Latin Capital Letter O With Dot Above And Macron
		oneToOne.put('\u0231', "o"); // Latin Small Letter O With Dot Above And Macron
		oneToOne.put('\u0232', "Y"); // Latin Capital Letter Y With Macron
		oneToOne.put('\u0233', "y"); // Latin Small Letter Y With Macron
		oneToOne.put('\u0234', "l"); // Latin Small Letter L With Curl
		oneToOne.put('\u0235', "n"); // Latin Small Letter N With Curl
		oneToOne.put('\u0236', "t"); // Latin Small Letter T With Curl
		oneToOne.put('\u0237', "j"); // Latin Small Letter Dotless J
		oneToOne.put('\u0238', "?"); // Latin Small Letter DB Digraph
		oneToOne.put('\u0239', "?"); // Latin Small Letter QP Digraph
		oneToOne.put('\u023A', "A"); // Latin Capital Letter A With Stroke
		oneToOne.put('\u023B', "C"); // Latin Capital Letter C With Stroke
		oneToOne.put('\u023C', "c"); // Latin Small Letter C With Stroke
		oneToOne.put('\u023D', "L"); // Latin Capital Letter L With Bar
		oneToOne.put('\u023E', "T"); // Latin Capital Letter T With Diagonal Stroke
		oneToOne.put('\u023F', "s"); // Latin Small Letter S With Swash Tail
		oneToOne.put('\u0240', "z"); // Latin Small Letter Z With Swash Tail
		oneToOne.put('\u0241', "?"); // Latin Capital Letter Glottal Stop
		oneToOne.put('\u1E00', "A"); // Latin Capital Letter A With Ring Below
		oneToOne.put('\u1E01', "a"); // Latin Small Letter A With Ring Below
		oneToOne.put('\u1E02', "B"); // Latin Capital Letter B With Dot Above
		oneToOne.put('\u1E03', "b"); // Latin Small Letter B With Dot Above
		oneToOne.put('\u1E04', "B"); // Latin Capital Letter B With Dot Below
		oneToOne.put('\u1E05', "b"); // Latin Small Letter B With Dot Below
		oneToOne.put('\u1E06', "B"); // Latin Capital Letter B With Line Below
		oneToOne.put('\u1E07', "b"); // Latin Small Letter B With Line Below
		oneToOne.put('\u1E08', "C"); // Latin Capital Letter C With Cedilla And Acute
		oneToOne.put('\u1E09', "c"); // Latin Small Letter C With Cedilla And Acute
		oneToOne.put('\u1E0A', "D"); // Latin Capital Letter D With Dot Above
		oneToOne.put('\u1E0B', "d"); // Latin Small Letter D With Dot Above
		oneToOne.put('\u1E0C', "D"); // Latin Capital Letter D With Dot Below
		oneToOne.put('\u1E0D', "d"); // Latin Small Letter D With Dot Below
		oneToOne.put('\u1E0E', "D"); // Latin Capital Letter D With Line Below
		oneToOne.put('\u1E0F', "d"); // Latin Small Letter D With Line Below
		oneToOne.put('\u1E10', "D"); // Latin Capital Letter D With Cedilla
		oneToOne.put('\u1E11', "d"); // Latin Small Letter D With Cedilla
		oneToOne.put('\u1E12', "D"); // Latin Capital Letter D With Circumflex Below
		oneToOne.put('\u1E13', "d"); // Latin Small Letter D With Circumflex Below
		oneToOne.put('\u1E14', "E"); // Latin Capital Letter E With Macron And Grave
		oneToOne.put('\u1E15', "e"); // Latin Small Letter E With Macron And Grave
		oneToOne.put('\u1E16', "E"); // Latin Capital Letter E With Macron And Acute
		oneToOne.put('\u1E17', "e"); // Latin Small Letter E With Macron And Acute
		oneToOne.put('\u1E18', "E"); // Latin Capital Letter E With Circumflex Below
		oneToOne.put('\u1E19', "e"); // Latin Small Letter E With Circumflex Below
		oneToOne.put('\u1E1A', "E"); // Latin Capital Letter E With Tilde Below
		oneToOne.put('\u1E1B', "e"); // Latin Small Letter E With Tilde Below
		oneToOne.put('\u1E1C', "E"); // Latin Capital Letter E With Cedilla And Breve
		oneToOne.put('\u1E1D', "e"); // Latin Small Letter E With Cedilla And Breve
		oneToOne.put('\u1E1E', "F"); // Latin Capital Letter F With Dot Above
		oneToOne.put('\u1E1F', "f"); // Latin Small Letter F With Dot Above
		oneToOne.put('\u1E20', "G"); // Latin Capital Letter G With Macron
		oneToOne.put('\u1E21', "g"); // Latin Small Letter G With Macron
		oneToOne.put('\u1E22', "H"); // Latin Capital Letter H With Dot Above
		oneToOne.put('\u1E23', "h"); // Latin Small Letter H With Dot Above
		oneToOne.put('\u1E24', "H"); // Latin Capital Letter H With Dot Below
		oneToOne.put('\u1E25', "h"); // Latin Small Letter H With Dot Below
		oneToOne.put('\u1E26', "H"); // Latin Capital Letter H With Diaeresis
		oneToOne.put('\u1E27', "h"); // Latin Small Letter H With Diaeresis
		oneToOne.put('\u1E28', "H"); // Latin Capital Letter H With Cedilla
		oneToOne.put('\u1E29', "h"); // Latin Small Letter H With Cedilla
		oneToOne.put('\u1E2A', "H"); // Latin Capital Letter H With Breve Below
		oneToOne.put('\u1E2B', "h"); // Latin Small Letter H With Breve Below
		oneToOne.put('\u1E2C', "I"); // Latin Capital Letter I With Tilde Below
		oneToOne.put('\u1E2D', "i"); // Latin Small Letter I With Tilde Below
		oneToOne.put('\u1E2E', "I"); // Latin Capital Letter I With Diaeresis And Acute
		oneToOne.put('\u1E2F', "i"); // Latin Small Letter I With Diaeresis And Acute
		oneToOne.put('\u1E30', "K"); // Latin Capital Letter K With Acute
		oneToOne.put('\u1E31', "k"); // Latin Small Letter K With Acute
		oneToOne.put('\u1E32', "K"); // Latin Capital Letter K With Dot Below
		oneToOne.put('\u1E33', "k"); // Latin Small Letter K With Dot Below
		oneToOne.put('\u1E34', "K"); // Latin Capital Letter K With Line Below
		oneToOne.put('\u1E35', "k"); // Latin Small Letter K With Line Below
		oneToOne.put('\u1E36', "L"); // Latin Capital Letter L With Dot Below
		oneToOne.put('\u1E37', "l"); // Latin Small Letter L With Dot Below
		oneToOne.put('\u1E38', "L"); // Latin Capital Letter L With Dot Below And Macron
		oneToOne.put('\u1E39', "l"); // Latin Small Letter L With Dot Below And Macron
		oneToOne.put('\u1E3A', "L"); // Latin Capital Letter L With Line Below
		oneToOne.put('\u1E3B', "l"); // Latin Small Letter L With Line Below
		oneToOne.put('\u1E3C', "L"); // Latin Capital Letter L With Circumflex Below
		oneToOne.put('\u1E3D', "l"); // Latin Small Letter L With Circumflex Below
		oneToOne.put('\u1E3E', "M"); // Latin Capital Letter M With Acute
		oneToOne.put('\u1E3F', "m"); // Latin Small Letter M With Acute
		oneToOne.put('\u1E40', "M"); // Latin Capital Letter M With Dot Above
		oneToOne.put('\u1E41', "m"); // Latin Small Letter M With Dot Above
		oneToOne.put('\u1E42', "M"); // Latin Capital Letter M With Dot Below
		oneToOne.put('\u1E43', "m"); // Latin Small Letter M With Dot Below
		oneToOne.put('\u1E44', "N"); // Latin Capital Letter N With Dot Above
		oneToOne.put('\u1E45', "n"); // Latin Small Letter N With Dot Above
		oneToOne.put('\u1E46', "N"); // Latin Capital Letter N With Dot Below
		oneToOne.put('\u1E47', "n"); // Latin Small Letter N With Dot Below
		oneToOne.put('\u1E48', "N"); // Latin Capital Letter N With Line Below
		oneToOne.put('\u1E49', "n"); // Latin Small Letter N With Line Below
		oneToOne.put('\u1E4A', "N"); // Latin Capital Letter N With Circumflex Below
		oneToOne.put('\u1E4B', "n"); // Latin Small Letter N With Circumflex Below
		oneToOne.put('\u1E4C', "O"); // Latin Capital Letter O With Tilde And Acute
		oneToOne.put('\u1E4D', "o"); // Latin Small Letter O With Tilde And Acute
		oneToOne.put('\u1E4E', "O"); // Latin Capital Letter O With Tilde And Diaeresis
		oneToOne.put('\u1E4F', "o"); // Latin Small Letter O With Tilde And Diaeresis
		oneToOne.put('\u1E50', "O"); // Latin Capital Letter O With Macron And Grave
		oneToOne.put('\u1E51', "o"); // Latin Small Letter O With Macron And Grave
		oneToOne.put('\u1E52', "O"); // Latin Capital Letter O With Macron And Acute
		oneToOne.put('\u1E53', "o"); // Latin Small Letter O With Macron And Acute
		oneToOne.put('\u1E54', "P"); // Latin Capital Letter P With Acute
		oneToOne.put('\u1E55', "p"); // Latin Small Letter P With Acute
		oneToOne.put('\u1E56', "P"); // Latin Capital Letter P With Dot Above
		oneToOne.put('\u1E57', "p"); // Latin Small Letter P With Dot Above
		oneToOne.put('\u1E58', "R"); // Latin Capital Letter R With Dot Above
		oneToOne.put('\u1E59', "r"); // Latin Small Letter R With Dot Above
		oneToOne.put('\u1E5A', "R"); // Latin Capital Letter R With Dot Below
		oneToOne.put('\u1E5B', "r"); // Latin Small Letter R With Dot Below
		oneToOne.put('\u1E5C', "R"); // Latin Capital Letter R With Dot Below And Macron
		oneToOne.put('\u1E5D', "r"); // Latin Small Letter R With Dot Below And Macron
		oneToOne.put('\u1E5E', "R"); // Latin Capital Letter R With Line Below
		oneToOne.put('\u1E5F', "r"); // Latin Small Letter R With Line Below
		oneToOne.put('\u1E60', "S"); // Latin Capital Letter S With Dot Above
		oneToOne.put('\u1E61', "s"); // Latin Small Letter S With Dot Above
		oneToOne.put('\u1E62', "S"); // Latin Capital Letter S With Dot Below
		oneToOne.put('\u1E63', "s"); // Latin Small Letter S With Dot Below
		oneToOne.put('\u1E64', "S"); // Latin Capital Letter S With Acute And Dot Above
		oneToOne.put('\u1E65', "s"); // Latin Small Letter S With Acute And Dot Above
		oneToOne.put('\u1E66', "S"); // Latin Capital Letter S With Caron And Dot Above
		oneToOne.put('\u1E67', "s"); // Latin Small Letter S With Caron And Dot Above
		oneToOne.put('\u1E68', "S"); // Latin Capital Letter S With Dot Below And Dot Above
		oneToOne.put('\u1E69', "s"); // Latin Small Letter S With Dot Below And Dot Above
		oneToOne.put('\u1E6A', "T"); // Latin Capital Letter T With Dot Above
		oneToOne.put('\u1E6B', "t"); // Latin Small Letter T With Dot Above
		oneToOne.put('\u1E6C', "T"); // Latin Capital Letter T With Dot Below
		oneToOne.put('\u1E6D', "t"); // Latin Small Letter T With Dot Below
		oneToOne.put('\u1E6E', "T"); // Latin Capital Letter T With Line Below
		oneToOne.put('\u1E6F', "t"); // Latin Small Letter T With Line Below
		oneToOne.put('\u1E70', "T"); // Latin Capital Letter T With Circumflex Below
		oneToOne.put('\u1E71', "t"); // Latin Small Letter T With Circumflex Below
		oneToOne.put('\u1E72', "U"); // Latin Capital Letter U With Diaeresis Below
		oneToOne.put('\u1E73', "u"); // Latin Small Letter U With Diaeresis Below
		oneToOne.put('\u1E74', "U"); // Latin Capital Letter U With Tilde Below
		oneToOne.put('\u1E75', "u"); // Latin Small Letter U With Tilde Below
		oneToOne.put('\u1E76', "U"); // Latin Capital Letter U With Circumflex Below
		oneToOne.put('\u1E77', "u"); // Latin Small Letter U With Circumflex Below
		oneToOne.put('\u1E78', "U"); // Latin Capital Letter U With Tilde And Acute
		oneToOne.put('\u1E79', "u"); // Latin Small Letter U With Tilde And Acute
		oneToOne.put('\u1E7A', "U"); // Latin Capital Letter U With Macron And Diaeresis
		oneToOne.put('\u1E7B', "u"); // Latin Small Letter U With Macron And Diaeresis
		oneToOne.put('\u1E7C', "V"); // Latin Capital Letter V With Tilde
		oneToOne.put('\u1E7D', "v"); // Latin Small Letter V With Tilde
		oneToOne.put('\u1E7E', "V"); // Latin Capital Letter V With Dot Below
		oneToOne.put('\u1E7F', "v"); // Latin Small Letter V With Dot Below
		oneToOne.put('\u1E80', "W"); // Latin Capital Letter W With Grave
		oneToOne.put('\u1E81', "w"); // Latin Small Letter W With Grave
		oneToOne.put('\u1E82', "W"); // Latin Capital Letter W With Acute
		oneToOne.put('\u1E83', "w"); // Latin Small Letter W With Acute
		oneToOne.put('\u1E84', "W"); // Latin Capital Letter W With Diaeresis
		oneToOne.put('\u1E85', "w"); // Latin Small Letter W With Diaeresis
		oneToOne.put('\u1E86', "W"); // Latin Capital Letter W With Dot Above
		oneToOne.put('\u1E87', "w"); // Latin Small Letter W With Dot Above
		oneToOne.put('\u1E88', "W"); // Latin Capital Letter W With Dot Below
		oneToOne.put('\u1E89', "w"); // Latin Small Letter W With Dot Below
		oneToOne.put('\u1E8A', "X"); // Latin Capital Letter X With Dot Above
		oneToOne.put('\u1E8B', "x"); // Latin Small Letter X With Dot Above
		oneToOne.put('\u1E8C', "X"); // Latin Capital Letter X With Diaeresis
		oneToOne.put('\u1E8D', "x"); // Latin Small Letter X With Diaeresis
		oneToOne.put('\u1E8E', "Y"); // Latin Capital Letter Y With Dot Above
		oneToOne.put('\u1E8F', "y"); // Latin Small Letter Y With Dot Above
		oneToOne.put('\u1E90', "Z"); // Latin Capital Letter Z With Circumflex
		oneToOne.put('\u1E91', "z"); // Latin Small Letter Z With Circumflex
		oneToOne.put('\u1E92', "Z"); // Latin Capital Letter Z With Dot Below
		oneToOne.put('\u1E93', "z"); // Latin Small Letter Z With Dot Below
		oneToOne.put('\u1E94', "Z"); // Latin Capital Letter Z With Line Below
		oneToOne.put('\u1E95', "z"); // Latin Small Letter Z With Line Below
		oneToOne.put('\u1E96', "h"); // Latin Small Letter H With Line Below
		oneToOne.put('\u1E97', "t"); // Latin Small Letter T With Diaeresis
		oneToOne.put('\u1E98', "w"); // Latin Small Letter W With Ring Above
		oneToOne.put('\u1E99', "y"); // Latin Small Letter Y With Ring Above
		oneToOne.put('\u1E9A', "a"); // Latin Small Letter A With Right Half Ring
		oneToOne.put('\u1E9B', "s"); // Latin Small Letter Long S With Dot Above
		oneToOne.put('\u1EA0', "A"); // Latin Capital Letter A With Dot Below
		oneToOne.put('\u1EA1', "a"); // Latin Small Letter A With Dot Below
		oneToOne.put('\u1EA2', "A"); // Latin Capital Letter A With Hook Above
		oneToOne.put('\u1EA3', "a"); // Latin Small Letter A With Hook Above
		oneToOne.put('\u1EA4', "A"); // Latin Capital Letter A With Circumflex And Acute
		oneToOne.put('\u1EA5', "a"); // Latin Small Letter A With Circumflex And Acute
		oneToOne.put('\u1EA6', "A"); // Latin Capital Letter A With Circumflex And Grave
		oneToOne.put('\u1EA7', "a"); // Latin Small Letter A With Circumflex And Grave
		oneToOne.put('\u1EA8', "A"); // Latin Capital Letter A With Circumflex And Hook Above
		oneToOne.put('\u1EA9', "a"); // Latin Small Letter A With Circumflex And Hook Above
		oneToOne.put('\u1EAA', "A"); // Latin Capital Letter A With Circumflex And Tilde
		oneToOne.put('\u1EAB', "a"); // Latin Small Letter A With Circumflex And Tilde
		oneToOne.put('\u1EAC', "A"); // Latin Capital Letter A With Circumflex And Dot Below
		oneToOne.put('\u1EAD', "a"); // Latin Small Letter A With Circumflex And Dot Below
		oneToOne.put('\u1EAE', "A"); // Latin Capital Letter A With Breve And Acute
		oneToOne.put('\u1EAF', "a"); // Latin Small Letter A With Breve And Acute
		oneToOne.put('\u1EB0', "A"); // Latin Capital Letter A With Breve And Grave
		oneToOne.put('\u1EB1', "a"); // Latin Small Letter A With Breve And Grave
		oneToOne.put('\u1EB2', "A"); // Latin Capital Letter A With Breve And Hook Above
		oneToOne.put('\u1EB3', "a"); // Latin Small Letter A With Breve And Hook Above
		oneToOne.put('\u1EB4', "A"); // Latin Capital Letter A With Breve And Tilde
		oneToOne.put('\u1EB5', "a"); // Latin Small Letter A With Breve And Tilde
		oneToOne.put('\u1EB6', "A"); // Latin Capital Letter A With Breve And Dot Below
		oneToOne.put('\u1EB7', "a"); // Latin Small Letter A With Breve And Dot Below
		oneToOne.put('\u1EB8', "E"); // Latin Capital Letter E With Dot Below
		oneToOne.put('\u1EB9', "e"); // Latin Small Letter E With Dot Below
		oneToOne.put('\u1EBA', "E"); // Latin Capital Letter E With Hook Above
		oneToOne.put('\u1EBB', "e"); // Latin Small Letter E With Hook Above
		oneToOne.put('\u1EBC', "E"); // Latin Capital Letter E With Tilde
		oneToOne.put('\u1EBD', "e"); // Latin Small Letter E With Tilde
		oneToOne.put('\u1EBE', "E"); // Latin Capital Letter E With Circumflex And Acute
		oneToOne.put('\u1EBF', "e"); // Latin Small Letter E With Circumflex And Acute
		oneToOne.put('\u1EC0', "E"); // Latin Capital Letter E With Circumflex And Grave
		oneToOne.put('\u1EC1', "e"); // Latin Small Letter E With Circumflex And Grave
		oneToOne.put('\u1EC2', "E"); // Latin Capital Letter E With Circumflex And Hook Above
		oneToOne.put('\u1EC3', "e"); // Latin Small Letter E With Circumflex And Hook Above
		oneToOne.put('\u1EC4', "E"); // Latin Capital Letter E With Circumflex And Tilde
		oneToOne.put('\u1EC5', "e"); // Latin Small Letter E With Circumflex And Tilde
		oneToOne.put('\u1EC6', "E"); // Latin Capital Letter E With Circumflex And Dot Below
		oneToOne.put('\u1EC7', "e"); // Latin Small Letter E With Circumflex And Dot Below
		oneToOne.put('\u1EC8', "I"); // Latin Capital Letter I With Hook Above
		oneToOne.put('\u1EC9', "i"); // Latin Small Letter I With Hook Above
		oneToOne.put('\u1ECA', "I"); // Latin Capital Letter I With Dot Below
		oneToOne.put('\u1ECB', "i"); // Latin Small Letter I With Dot Below
		oneToOne.put('\u1ECC', "O"); // Latin Capital Letter O With Dot Below
		oneToOne.put('\u1ECD', "o"); // Latin Small Letter O With Dot Below
		oneToOne.put('\u1ECE', "O"); // Latin Capital Letter O With Hook Above
		oneToOne.put('\u1ECF', "o"); // Latin Small Letter O With Hook Above
		oneToOne.put('\u1ED0', "O"); // Latin Capital Letter O With Circumflex And Acute
		oneToOne.put('\u1ED1', "o"); // Latin Small Letter O With Circumflex And Acute
		oneToOne.put('\u1ED2', "O"); // Latin Capital Letter O With Circumflex And Grave
		oneToOne.put('\u1ED3', "o"); // Latin Small Letter O With Circumflex And Grave
		oneToOne.put('\u1ED4', "O"); // Latin Capital Letter O With Circumflex And Hook Above
		oneToOne.put('\u1ED5', "o"); // Latin Small Letter O With Circumflex And Hook Above
		oneToOne.put('\u1ED6', "O"); // Latin Capital Letter O With Circumflex And Tilde
		oneToOne.put('\u1ED7', "o"); // Latin Small Letter O With Circumflex And Tilde
		oneToOne.put('\u1ED8', "O"); // Latin Capital Letter O With Circumflex And Dot Below
		oneToOne.put('\u1ED9', "o"); // Latin Small Letter O With Circumflex And Dot Below
		oneToOne.put('\u1EDA', "O"); // Latin Capital Letter O With Horn And Acute
		oneToOne.put('\u1EDB', "o"); // Latin Small Letter O With Horn And Acute
		oneToOne.put('\u1EDC', "O"); // Latin Capital Letter O With Horn And Grave
		oneToOne.put('\u1EDD', "o"); // Latin Small Letter O With Horn And Grave
		oneToOne.put('\u1EDE', "O"); // Latin Capital Letter O With Horn And Hook Above
		oneToOne.put('\u1EDF', "o"); // Latin Small Letter O With Horn And Hook Above
		oneToOne.put('\u1EE0', "O"); // Latin Capital Letter O With Horn And Tilde
		oneToOne.put('\u1EE1', "o"); // Latin Small Letter O With Horn And Tilde
		oneToOne.put('\u1EE2', "O"); // Latin Capital Letter O With Horn And Dot Below
		oneToOne.put('\u1EE3', "o"); // Latin Small Letter O With Horn And Dot Below
		oneToOne.put('\u1EE4', "U"); // Latin Capital Letter U With Dot Below
		oneToOne.put('\u1EE5', "u"); // Latin Small Letter U With Dot Below
		oneToOne.put('\u1EE6', "U"); // Latin Capital Letter U With Hook Above
		oneToOne.put('\u1EE7', "u"); // Latin Small Letter U With Hook Above
		oneToOne.put('\u1EE8', "U"); // Latin Capital Letter U With Horn And Acute
		oneToOne.put('\u1EE9', "u"); // Latin Small Letter U With Horn And Acute
		oneToOne.put('\u1EEA', "U"); // Latin Capital Letter U With Horn And Grave
		oneToOne.put('\u1EEB', "u"); // Latin Small Letter U With Horn And Grave
		oneToOne.put('\u1EEC', "U"); // Latin Capital Letter U With Horn And Hook Above
		oneToOne.put('\u1EED', "u"); // Latin Small Letter U With Horn And Hook Above
		oneToOne.put('\u1EEE', "U"); // Latin Capital Letter U With Horn And Tilde
		oneToOne.put('\u1EEF', "u"); // Latin Small Letter U With Horn And Tilde
		oneToOne.put('\u1EF0', "U"); // Latin Capital Letter U With Horn And Dot Below
		oneToOne.put('\u1EF1', "u"); // Latin Small Letter U With Horn And Dot Below
		oneToOne.put('\u1EF2', "Y"); // Latin Capital Letter Y With Grave
		oneToOne.put('\u1EF3', "y"); // Latin Small Letter Y With Grave
		oneToOne.put('\u1EF4', "Y"); // Latin Capital Letter Y With Dot Below
		oneToOne.put('\u1EF5', "y"); // Latin Small Letter Y With Dot Below
		oneToOne.put('\u1EF6', "Y"); // Latin Capital Letter Y With Hook Above
		oneToOne.put('\u1EF7', "y"); // Latin Small Letter Y With Hook Above
		oneToOne.put('\u1EF8', "Y"); // Latin Capital Letter Y With Tilde
		oneToOne.put('\u1EF9', "y"); // Latin Small Letter Y With Tilde
	}

	/**
	 * Characters that are replaced by several ASCII characters.
	 */
	private static void initOneToManyCZ() {

		// This is the only non-letter in the tables. It expands to three chars, so "©" gives
		// "(c)".
		oneToMany.put('\u00A9', "(c)"); // Copyright Sign
		oneToMany.put('\u00C6', "AE"); // Latin capital ligature Ae
		oneToMany.put('\u00E6', "ae"); // Latin small ligature Ae
		oneToMany.put('\u0132', "IJ"); // Ligature IJ
		oneToMany.put('\u0133', "ij"); // Ligature ij
		oneToMany.put('\u0152', "OE"); // Latin capital ligature Oe
		oneToMany.put('\u0153', "oe"); // Latin small ligature Oe
		oneToMany.put('\u0195', "hv"); // Latin small letter hv
		oneToMany.put('\u01A2', "OI"); // Latin capital letter oi
		oneToMany.put('\u01A3', "oi"); // Latin small letter oi
		oneToMany.put('\u01A6', "YR"); // Latin letter yr
		oneToMany.put('\u01C4', "DZ"); // Latin capital letter dz with caron
		oneToMany.put('\u01C6', "dz"); // Latin small letter dz with caron
		oneToMany.put('\u01C7', "LJ"); // Latin capital letter lj
		// The three case forms of each digraph map to different strings: all capitals, capital
		// plus small, and all small. For example, U+01C7, U+01C8 and U+01C9 give "LJ", "Lj" and
		// "lj". A title-case word therefore keeps its case pattern.
		oneToMany.put('\u01C8', "Lj"); // Latin capital letter l with small letter j
		oneToMany.put('\u01C9', "lj"); // Latin small letter lj
		oneToMany.put('\u01CA', "NJ"); // Latin capital letter nj
		oneToMany.put('\u01CB', "Nj"); // Latin capital letter n with small letter j
		oneToMany.put('\u01CC', "nj"); // Latin small letter nj
		// The ae ligature with macron and the one with acute both give plain "AE" or "ae", the
		// same as U+00C6 and U+00E6. The diacritic is dropped.
		oneToMany.put('\u01E2', "AE"); // Latin capital letter ae with macron
		oneToMany.put('\u01E3', "ae"); // Latin small letter ae with macron
		// U+01F1 gives the same "DZ" as U+01C4, and U+01F3 gives the same "dz" as U+01C6. Two
		// different source chars thus produce identical output.
		oneToMany.put('\u01F1', "DZ"); // DZ Latin Capital Letter DZ
		oneToMany.put('\u01F3', "dz"); // dz Latin small letter dz
		oneToMany.put('\u01FC', "AE"); // Latin capital letter ae with acute
		oneToMany.put('\u01FD', "ae"); // Latin small letter ae with acute
		oneToMany.put('\u0222', "OU"); // Latin capital letter ou
		oneToMany.put('\u0223', "ou"); // Latin small letter ou
	}

}
