package com.zallador.fixinstall.core.utils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that keep the file they were loaded from: store writes the comments, blank lines and
 * entries back in their places, an unchanged entry as it was written, a changed one as
 * key=value, and leaves out removed keys; keys that are new go at the end.
 * <p>
 * With ignoreEscape a backslash is plain text, both when reading and when writing (e.g. Windows
 * paths as values); otherwise the usual properties escapes apply.
 */
public class CommentedProperties extends Properties {

	private static final long serialVersionUID = -6433906873463227215L;

	private final boolean ignoreEscape;

	/**
	 * The loaded file, one entry per comment line, blank line or (possibly continued) key line.
	 */
	private final List<Line> lines = new ArrayList<>();

	/**
	 * Keys in the order they were first put.
	 */
	private final Set<Object> keyOrder = Collections.synchronizedSet(new LinkedHashSet<>());

	/**
	 * Used until load sees a line break. An instance that was never loaded writes the system's
	 * line ends.
	 */
	private String lineSeparator = System.lineSeparator();

	public CommentedProperties(boolean ignoreEscape) {
		this.ignoreEscape = ignoreEscape;
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		// setProperty and load also come through here, so keyOrder holds the loaded keys too. A
		// removed key stays in keyOrder; store skips it through containsKey.
		keyOrder.add(key);
		return super.put(key, value);
	}

	@Override
	public synchronized void load(InputStream in) throws IOException {
		// ISO 8859-1 maps each byte to one char, so the raw text is kept byte for byte and written
		// back the same way.
		String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		// CRLF anywhere makes CRLF the separator for writing, else a bare LF does. A file with
		// only '\r' or with no line break keeps the system separator.
		if (text.contains("\r\n")) {
			lineSeparator = "\r\n";
		} else if (text.contains("\n")) {
			lineSeparator = "\n";
		}
		// The limit -1 keeps trailing empty strings, so blank lines at the end survive: "a=1\n\n"
		// splits into "a=1", "", "", and count 2 drops only the last.
		String[] physical = text.split("\r\n|\r|\n", -1);
		// the text after the last line break is empty for a file that ends with one
		int count = (physical.length > 0 && physical[physical.length - 1].isEmpty()) ? physical.length - 1 : physical.length;
		for (int i = 0; i < count; i++) {
			String first = physical[i];
			String trimmed = stripLeading(first);
			// Comment and blank lines are kept verbatim and hold no key. Both '#' and '!' start a
			// comment, as in Properties.
			if (trimmed.isEmpty() || trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!') {
				lines.add(new Line(Collections.singletonList(first), null, null));
				continue;
			}
			List<String> raw = new ArrayList<>();
			raw.add(first);
			// With ignoreEscape a trailing backslash is plain text, so lines never continue. A
			// continuation on the last line has nothing to join.
			while (!ignoreEscape && endsWithContinuation(physical[i]) && i + 1 < count) {
				i++;
				raw.add(physical[i]);
			}
			// parsePlain gets the line with its leading blanks stripped; Properties strips them
			// itself for the escaped form.
			String[] keyValue = ignoreEscape ? parsePlain(trimmed) : parseEscaped(raw);
			// No key found, e.g. a lone '\' followed by a blank line. The lines are kept as raw
			// text.
			if (keyValue == null) {
				lines.add(new Line(raw, null, null));
				continue;
			}
			// For a duplicate key the map holds the last value. On store both lines are written,
			// the earlier one rewritten with that value.
			put(keyValue[0], keyValue[1]);
			lines.add(new Line(raw, keyValue[0], keyValue[1]));
		}
	}

	@Override
	public void store(OutputStream out, String comments) throws IOException {
		store(out, comments, null);
	}

	/**
	 * Writes the properties as described for the class; the line of removedKey is left out even if
	 * the key is still set.
	 */
	public synchronized void store(OutputStream out, String comments, String removedKey) throws IOException {
		// Only flushed, never closed, so the caller's stream stays open. ISO 8859-1 matches load.
		Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.ISO_8859_1));
		if (comments != null) {
			writer.write('#' + comments + lineSeparator);
		}
		Set<Object> written = new HashSet<>();
		for (Line line : lines) {
			if (line.key == null) {
				writeRaw(writer, line.raw);
				continue;
			}
			// A key removed from the map, or named as removedKey, drops its whole line,
			// continuation lines included.
			if (line.key.equals(removedKey) || !containsKey(line.key)) {
				continue;
			}
			String value = getProperty(line.key);
			// Compared with the value read at load, not with the raw text, so an unchanged value
			// keeps its original spacing and escapes.
			if (value != null && value.equals(line.value)) {
				writeRaw(writer, line.raw);
			} else {
				writer.write(format(line.key, value) + lineSeparator);
			}
			written.add(line.key);
		}
		List<Object> keys;
		// keyOrder is a synchronized set; iterating it needs its lock, so it is copied under the
		// lock first.
		synchronized (keyOrder) {
			keys = new ArrayList<>(keyOrder);
		}
		for (Object key : keys) {
			// What is left are keys put after loading, in the order they were first put.
			if (written.contains(key) || key.equals(removedKey) || !containsKey(key)) {
				continue;
			}
			// get rather than getProperty, so a value that is not a String is still written,
			// through String.valueOf.
			writer.write(format(String.valueOf(key), String.valueOf(get(key))) + lineSeparator);
			written.add(key);
		}
		writer.flush();
	}

	private void writeRaw(Writer writer, List<String> raw) throws IOException {
		for (String text : raw) {
			writer.write(text + lineSeparator);
		}
	}

	private String format(String key, String value) throws IOException {
		if (ignoreEscape) {
			return key + '=' + value;
		}
		// Properties' own escaping, without the date comment it writes first
		Properties single = new Properties();
		single.setProperty(key, value);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		single.store(buffer, null);
		StringBuilder result = new StringBuilder();
		// Splitting drops the line end that store appends. A value never spans lines, as store
		// escapes line breaks in it.
		for (String text : buffer.toString(StandardCharsets.ISO_8859_1).split("\r\n|\r|\n")) {
			if (!text.startsWith("#")) {
				result.append(text);
			}
		}
		return result.toString();
	}

	/**
	 * Key and value of a key line read with the properties escapes; null if it holds none.
	 */
	private static String[] parseEscaped(List<String> raw) throws IOException {
		Properties single = new Properties();
		// Joined with '\n', so Properties sees the continuation lines again. One key line can give
		// at most one entry.
		single.load(new StringReader(String.join("\n", raw)));
		for (Map.Entry<Object, Object> entry : single.entrySet()) {
			// The first and only entry.
			return new String[] { (String) entry.getKey(), (String) entry.getValue() };
		}
		return null;
	}

	/**
	 * Key and value of a key line read without escapes: the key ends at the first '=', ':' or
	 * white space.
	 */
	private static String[] parsePlain(String line) {
		int keyEnd = 0;
		// E.g. "path = C:\dir\x" gives the key path and the value C:\dir\x, backslashes kept.
		while (keyEnd < line.length() && "=: \t\f".indexOf(line.charAt(keyEnd)) < 0) {
			keyEnd++;
		}
		int valueStart = keyEnd;
		while (valueStart < line.length() && " \t\f".indexOf(line.charAt(valueStart)) >= 0) {
			valueStart++;
		}
		// One '=' or ':' after the key is skipped, with the blanks around it; a second one belongs
		// to the value: "a==b" gives the value "=b".
		if (valueStart < line.length() && "=:".indexOf(line.charAt(valueStart)) >= 0) {
			valueStart++;
			while (valueStart < line.length() && " \t\f".indexOf(line.charAt(valueStart)) >= 0) {
				valueStart++;
			}
		}
		return new String[] { line.substring(0, keyEnd), line.substring(valueStart) };
	}

	private static boolean endsWithContinuation(String line) {
		int backslashes = 0;
		// An odd number of trailing backslashes continues the line: "a\" does, while "a\\" ends in
		// an escaped backslash and does not.
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
			backslashes++;
		}
		return backslashes % 2 == 1;
	}

	private static String stripLeading(String line) {
		int start = 0;
		// Only space, tab and form feed count, as in Properties; other whitespace is kept.
		while (start < line.length() && " \t\f".indexOf(line.charAt(start)) >= 0) {
			start++;
		}
		return line.substring(start);
	}

	private static final class Line {
		final List<String> raw;
		final String key;
		final String value;

		Line(List<String> raw, String key, String value) {
			this.raw = raw;
			this.key = key;
			this.value = value;
		}
	}
}
