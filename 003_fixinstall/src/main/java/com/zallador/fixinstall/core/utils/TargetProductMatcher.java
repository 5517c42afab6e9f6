package com.zallador.fixinstall.core.utils;

import java.util.regex.Pattern;

/**
 * Matches installed product versions against a target product's version pattern, in which '*'
 * stands for any text and '?' for one character, e.g. "10.*". A pattern also matches the versions
 * it is the leading part of, up to a '.': "10.5" matches "10.5" and "10.5.0", not "10.50".
 */
public class TargetProductMatcher {

	private final Pattern pattern;

	public TargetProductMatcher(String versionPattern) {
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : versionPattern.toCharArray()) {
			if (c == '*' || c == '?') {
				// Literal runs are quoted so '.' and other regex characters match themselves. For
				// example, "10.*" becomes the quoted "10." followed by ".*".
				regex.append(Pattern.quote(literal.toString())).append(c == '*' ? ".*" : ".");
				literal.setLength(0);
			} else {
				literal.append(c);
			}
		}
		// The optional "(\..*)?" lets "10.5" match "10.5.0" but not "10.50". matches() needs the
		// whole version.
		regex.append(Pattern.quote(literal.toString())).append("(\\..*)?");
		this.pattern = Pattern.compile(regex.toString());
	}

	/**
	 * @return true if the version matches the pattern; a null version never does
	 */
	public boolean hasMatch(String version) {
		// A null version is answered here instead of reaching the matcher.
		return version != null && pattern.matcher(version).matches();
	}
}
