package com.zallador.fixinstall.core.utils;

/** Utility class for String related operations */

public class StringUtility {

	private StringUtility() {

	}

	public static final boolean isNotBlank(String str) {
		boolean boo = false;

		// Whitespace-only text counts as blank.
		if (str != null && !"".equals(str.trim()))
			boo = true;

		return boo;
	}

	public static final boolean isBlank(String str) {
		boolean boo = false;

		if (str == null || "".equals(str.trim()))
			boo = true;

		return boo;
	}

	/**
	 *
	 * Utility method which returns the Last String After Delimiter.
	 *
	 * @param string the string on which the operation is performed on
	 * @param delimiter the string delimiter
	 * @return the Last String After Delimiter.
	 *
	 */
	public static final String getLastStringAfterDelimiter(String string, String delimiter) {
		// "a/b/c" with "/" gives "c". Text without the delimiter is returned unchanged, and a null
		// argument gives null.
		if (string != null && delimiter != null) {
			int lastIndexOf = string.lastIndexOf(delimiter);
			if (lastIndexOf != -1) {
				// Skips only one character, so for a longer delimiter its remaining characters
				// stay in the result.
				string = string.substring(lastIndexOf + 1);
			}
			return string;
		}
		return null;
	}

}
