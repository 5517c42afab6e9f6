package com.zallador.fixinstall.core.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FileSelectorUtilTest {

	/** As the extract actions call it: pattern and zip entry name split at '/'. */
	private static boolean matches(String pattern, String name, boolean caseSensitive) {
		return FileSelectorUtil.matchPath(pattern.split("/"), name.split("/"), caseSensitive);
	}

	@Test
	void wildcardsMatchWithinOrAcrossDirectories() {
		assertTrue(matches("**/*.jar", "IntegrationServer/lib/a.jar", true));
		assertTrue(matches("**", "a/b/c.txt", true));
		assertTrue(matches("lib/**", "lib/x/y.jar", true));
		assertTrue(matches("lib/?.jar", "lib/a.jar", true));
		assertFalse(matches("lib/*.jar", "lib/x/y.jar", true));
		assertFalse(matches("lib/?.jar", "lib/ab.jar", true));
		assertFalse(matches("lib/a.jar", "lib/a.jar.bak", true));
	}

	@Test
	void caseSensitivityIsTheCallersChoice() {
		assertFalse(matches("LIB/*.jar", "lib/a.jar", true));
		assertTrue(matches("LIB/*.jar", "lib/a.jar", false));
	}
}
