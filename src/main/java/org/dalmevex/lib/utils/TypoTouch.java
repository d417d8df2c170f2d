package org.dalmevex.lib.utils;

import java.util.regex.Pattern;

/**
 * One typographic replacement: every match of the regular expression is replaced, "$1" in the
 * replacement standing for a group.
 */
public class TypoTouch {

	private final Pattern pattern;

	private final String replacement;

	public TypoTouch(String regex, String replacement) {
		// Compiled once, so a bad expression throws PatternSyntaxException here rather than in
		// apply.
		this.pattern = Pattern.compile(regex);
		this.replacement = replacement;
	}

	public String apply(String text) {
		// A literal "$" or backslash in the replacement must be escaped with a backslash.
		return pattern.matcher(text).replaceAll(replacement);
	}
}
