package com.zallador.fixinstall.publisher.fix.internal;

import com.zallador.fixinstall.publisher.fix.internal.tools.manifest.FixManifestHeaders;
import com.zallador.fixinstall.publisher.fix.internal.tools.manifest.FixManifestParserException;

import java.io.File;
import java.util.Dictionary;

import org.eclipse.equinox.p2.metadata.Version;
import org.osgi.framework.BundleException;

/**
 * Tools for creating various objects related to the fixes.
 * 
 */
public final class DescriptionFactory {

	/**
	 * Default, private constructor to protect against outside instantiations.
	 */
	private DescriptionFactory() {
		super();
	}

	/**
	 * Create FixDescription from a fix manifest.
	 * 
	 * @param manifest
	 *            the fix manifest.
	 * @param file
	 *            the fix installation directory.
	 * @return the FixDescription.
	 */
	public static FixDescription createFixDescription(
			Dictionary<String, String> manifest, File file)
			throws BundleException {
		// Headers are checked in the order display name, name, version. The first one missing
		// throws the unchecked FixManifestParserException, naming only the fix folder, not its
		// full path.
		FixDescription fix = new FixDescription();
		String displayName = manifest.get(FixManifestHeaders.DISPLAY_FIX_NAME);
		if (displayName == null) {
			throw new FixManifestParserException(file.getName(),
					"Display-Fix-Name must be defined in manifest");
		}

		fix.setDisplayName(displayName);

		String fixName = manifest.get(FixManifestHeaders.FIX_NAME);
		if (fixName == null) {
			throw new FixManifestParserException(file.getName(),
					"No Fix-Name found in manifest");
		}
        fix.setName(fixName);

		String fixVersion = manifest.get(FixManifestHeaders.FIX_VERSION);
		if (fixVersion == null) {
			throw new FixManifestParserException(file.getName(),
					"No Fix-Version found in manifest");
		}
        // Version.create parses the header text, so a malformed version fails here, before any IU
        // is built.
        fix.setVersion(Version.create(fixVersion));

		// An absolute path is stored so that reopening the fix later does not depend on the
		// working directory.
		fix.setLocation(file.getAbsolutePath());

		return fix;
	}
}
