package com.zallador.fixinstall.core.utils;

import java.io.File;
import java.util.Vector;

import org.apache.tools.ant.types.selectors.SelectorUtils;

/**
 * Ant's file selector matching for paths split into their names: '*' and '?' match within one
 * name, "**" matches any number of directories.
 */
public class FileSelectorUtil {

	/**
	 * Static helpers over Ant's SelectorUtils only.
	 */
	private FileSelectorUtil() {
	}

	/**
	 * @param patDirs
	 *            the pattern, split at '/'
	 * @param strDirs
	 *            the path, split at '/'
	 * @param isCaseSensitive
	 *            whether names must match in case
	 * @return true if the whole path matches the pattern
	 */
	public static boolean matchPath(String[] patDirs, String[] strDirs, boolean isCaseSensitive) {
		// Ant tokenizes both again at the platform's separator
		return SelectorUtils.matchPath(String.join(File.separator, patDirs), String.join(File.separator, strDirs),
				isCaseSensitive);
	}

	/**
	 * @return the names in the path between separator characters (an absolute path's root first), as
	 *         Ant's SelectorUtils gives them
	 */
	public static Vector<String> tokenizePath(String path, String separator) {
		// The Vector is the one SelectorUtils returns. Names are split at any character of the
		// separator string.
		return SelectorUtils.tokenizePath(path, separator);
	}
}
