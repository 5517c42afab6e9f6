package com.zallador.fixinstall.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CommentedPropertiesTest {

	private static CommentedProperties load(boolean ignoreEscape, String text) throws IOException {
		CommentedProperties props = new CommentedProperties(ignoreEscape);
		props.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
		return props;
	}

	private static String store(CommentedProperties props, String removedKey) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.store(out, null, removedKey);
		return out.toString(StandardCharsets.ISO_8859_1);
	}

	@Test
	void storeKeepsCommentsAndUnchangedLinesInPlace() throws IOException {
		CommentedProperties props = load(false,
				"# header\r\n\r\n! note\r\nkept : a\\\r\n   b\r\nchanged=1\r\nremoved=x\r\n# tail\r\n");
		assertEquals("ab", props.getProperty("kept"));

		props.setProperty("changed", "2");
		props.remove("removed");
		props.setProperty("added", "c:d");

		assertEquals("# header\r\n\r\n! note\r\nkept : a\\\r\n   b\r\nchanged=2\r\n# tail\r\nadded=c\\:d\r\n",
				store(props, "removed"));
	}

	@Test
	void ignoreEscapeKeepsBackslashes() throws IOException {
		CommentedProperties props = load(true, "# paths\nhome=C:\\dir\\\nx : y\n");
		assertEquals("C:\\dir\\", props.getProperty("home"));
		assertEquals("y", props.getProperty("x"));

		props.setProperty("x", "D:\\tmp");
		assertEquals("# paths\nhome=C:\\dir\\\nx=D:\\tmp\n", store(props, null));
	}
}
