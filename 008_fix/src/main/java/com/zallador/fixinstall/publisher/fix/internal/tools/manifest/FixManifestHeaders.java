/*
 * Holds the header names of a fix manifest as string constants, used as keys into the dictionary
 * that FixManifest builds from META-INF/MANIFEST.MF. Of these, DescriptionFactory reads
 * Display-Fix-Name, Fix-Name and Fix-Version, and throws FixManifestParserException naming the fix
 * folder when any of them is absent. The Fix-Version value is turned into a p2 Version, and
 * together with Fix-Name it becomes both the installable unit's id and version and the binary
 * artifact key that FixesAction publishes.
 */
package com.zallador.fixinstall.publisher.fix.internal.tools.manifest;

/**
 * Constant class with the list of available manifest headers for a fix.
 * 
 * 
 */
public final class FixManifestHeaders {

	/** FIX_VERSION="Fix-Version" */
	public static final String FIX_VERSION = "Fix-Version";

	/** FIX_NAME="Fix-Name" */
	public static final String FIX_NAME = "Fix-Name";

	/** DISPLAY_FIX_NAME="Display-Fix-Name" */
	public static final String DISPLAY_FIX_NAME = "Display-Fix-Name";

	/** DISPLAY_GROUP_NAME="Display-Group-Name" */
	public static final String DISPLAY_GROUP_NAME = "Display-Group-Name";

	/** REQUIRE_SUM="Require-SUM-Build" */
	public static final String REQUIRE_SUM = "Require-SUM-Build";

	/** REQUIRE_PRODUCT="Require-Product" */
	public static final String REQUIRE_PRODUCT = "Require-Product";

	/** REQUIRE_PLATFORM="Require-Platform" */
	public static final String REQUIRE_PLATFORM = "Require-Platform";

	/** REQUIRE_FIX="Require-Fix" */
	public static final String REQUIRE_FIX = "Require-Fix";

	/** AFFECTED_PRODUCTS="Affected-Products". */
	public static final String AFFECTED_PRODUCTS = "Affected-Products";

	/** SUB_FIX_NAME="Sub-Fix-Name". */
	public static final String SUB_FIX_NAME = "Sub-Fix-Name";

	/** SUB_FIX_VERSION="Sub-Fix-Version". */
	public static final String SUB_FIX_VERSION = "Sub-Fix-Version";

	/** SUPER_FIX_NAME="Super-Fix-Name". */
	public static final String SUPER_FIX_NAME = "Super-Fix-Name";

	/** SUPER_FIX_VERSION="Super-Fix-Version". */
	public static final String SUPER_FIX_VERSION = "Super-Fix-Version";

	/** MANUAL_PHASES="Fix-ManualPhases". */
	public static final String MANUAL_PHASES = "Fix-ManualPhases";

	/** PRECEDES_ALL="Fix-PrecedesAll". */
	public static final String PRECEDES_ALL = "Fix-PrecedesAll";

	/** NON_UNINSTALLABLE="Fix-NotUninstallable". */
	public static final String NON_UNINSTALLABLE = "Fix-NotUninstallable";

	/** UNINSTALLABLE="Fix-Uninstallable". */
	public static final String UNINSTALLABLE = "Fix-Uninstallable";

	/** EM_PHASE="EM-Phase". */
	public static final String EM_PHASE = "EM-Phase";

	/** INPUT_PANELS="Input-Panels". */
	public static final String INPUT_PANELS = "Input-Panels";

	/**
	 * Private constructor to prevent instantiation.
	 */
	private FixManifestHeaders() {
		// The constructor is private and is not called inside the class, so the constants are only
		// reached statically; super() just runs Object's constructor.
		super();
	}
}
