package com.zallador.fixinstall.spm.internal.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ImageUtils {

	/**
	 * Gets the platform of the image placed at <code>imageLocation</code>
	 *
	 * @param imageLocation The location of the image
	 * @return The platform (arch code) of the image
	 * @throws IOException If the image file does not exist or if it can't be read
	 */
	public static String getImagePlatform(File imageLocation) throws IOException {
		try (ZipFile zipFile = new ZipFile(imageLocation)) {
			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

			while (zipEntries.hasMoreElements()) {
				ZipEntry entry = zipEntries.nextElement();

				String entryName = entry.getName();

				// Handles both "/" and "\\" separators, so "img/response.json" matches. The first
				// entry named response.json at any depth wins.
				int idx = entryName.lastIndexOf('/');
				idx = idx != -1 ? idx : entryName.lastIndexOf('\\');

				if ("response.json".equals(entryName.substring(idx + 1))) {
					return getImagePlatform(zipFile.getInputStream(entry));
				}
			}
		}
		// An image without response.json yields "", not an exception.
		return "";
	}

	/**
	 * Gets the platform of the image from the provided input stream
	 *
	 * @param is The input stream to be read
	 * @return The platform (arch code) of the image
	 * @throws IOException If the input stream can't be read or closed
	 */
	public static String getImagePlatform(InputStream is) throws IOException {
		String platform = "";

		StringBuilder sb = new StringBuilder();

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {

			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Lines are joined without newlines, so a pattern spanning lines still matches.
				sb.append(line);
			}
		}

		// The value ends at its closing quote, so a "platform" that is the last member of its
		// object is found as well.
		Pattern pattern = Pattern.compile("\"platform\"\\s*:\\s*\"(.*?)\"");
		Matcher matcher = pattern.matcher(sb.toString());

		if (matcher.find()) {
			platform = matcher.group(1);
		}

		return platform;
	}
}
