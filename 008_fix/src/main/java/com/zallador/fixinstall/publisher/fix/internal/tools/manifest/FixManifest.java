package com.zallador.fixinstall.publisher.fix.internal.tools.manifest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;

import org.eclipse.osgi.framework.util.Headers;
import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.BundleException;

/**
 * Tools for reading fix manifests.
 * 
 */
public final class FixManifest {

	/**
	 * Default, private constructor to protect against outside instantiations.
	 */
	private FixManifest() {
		super();
	}

	/**
	 * Internal method for parsing manifests.
	 * 
	 * @param manifestStream
	 *            InputStream supplying manifest content
	 * @return Dictionary
	 * @throws IOException
	 * @throws BundleException
	 */
	private static Dictionary<String, String> parseManifest(
			InputStream manifestStream) throws IOException, BundleException {
		// The manifest is read into an Equinox Headers table, whose key lookups ignore case, with
		// an initial size of 10. The stream is passed as given.
		return (Headers<String, String>) ManifestElement.parseBundleManifest(manifestStream,
				new Headers<String, String>(10));
	}

	/**
	 * Parses manifest of the fix with specified directory location.
	 * 
	 * @param location
	 *            Fix directory location
	 * @return Manifest
	 * @throws IOException
	 * @throws BundleException
	 */
	public static Dictionary<String, String> parse(File location)
			throws IOException, BundleException {

		InputStream manifestStream = null;

		// Try to locate manifest file manually
		File manifestFile = new File(location, "META-INF/MANIFEST.MF");
		// Only the exploded layout is looked up: the manifest must be the file
		// META-INF/MANIFEST.MF under the location. For a location that is a zip file, this child
		// never exists, so the exception below is thrown.
		if (manifestFile.exists()) {
			manifestStream = new BufferedInputStream(new FileInputStream(
					manifestFile));
			return parseManifest(manifestStream);
		}

		// This is unchecked, so it passes through callers that catch only IOException and
		// BundleException.
		throw new InvalidFixManifestException(location.getAbsolutePath(),
				"Masnifest not found.");
	}
}
