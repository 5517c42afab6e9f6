/*
 * Reads the platform name of an image archive. It finds a "response.json" entry in the zip and
 * pulls its "platform" field out with a regex, returning "" when either step finds nothing.
 */
package com.zallador.fixinstall.core.utils;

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

	public static String getImagePlatform(File imageLocation) throws IOException {

		try(ZipFile zipFile = new ZipFile(imageLocation)) {
			final Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
			while (zipEntries.hasMoreElements()) {
				final ZipEntry zipEntry = zipEntries.nextElement();
				final String entryName = zipEntry.getName();
				// Takes the name after the last "/", or after the last "\" when there is no "/". A
				// matching file in any folder counts, and the first match in entry order is used.
				int idx = entryName.lastIndexOf('/');
				if (idx == -1) {
					idx = entryName.lastIndexOf('\\');
				}
				String fileName = entryName.substring(idx+1);
				if ("response.json".equals(fileName)) {
					// The entry stream is closed by the inner try-with-resources before the zip
					// file closes.
					return getImagePlatform(zipFile.getInputStream(zipEntry));
				}
			}
		}

		return "";
	}

	public static String getImagePlatform(InputStream input) throws IOException {
		String platform = "";

		StringBuilder sb = new StringBuilder();
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"))) {
			String readLine = reader.readLine();
			while (readLine != null) {
				// Lines are joined without newlines, so the regex sees the whole document as a
				// single line.
				sb.append(readLine);
				readLine = reader.readLine();
			}
		}

		// Matches only when the value is followed by a comma; a "platform" field written last in
		// its object gives "".
		Pattern pattern = Pattern.compile("\"platform\"\\s*:\\s*\"(.*?)\",");
		Matcher matcher = pattern.matcher(sb.toString());
		if (matcher.find()) {
			platform = matcher.group(1);
		}

		return platform;
	}
}
