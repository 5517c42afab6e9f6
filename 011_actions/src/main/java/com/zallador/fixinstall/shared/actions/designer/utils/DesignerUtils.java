/*
 * Static path helpers for a Designer installation that uses either an <install>/eclipse layout or
 * an <install>/Designer layout. Most methods check whether <install>/eclipse exists and build
 * paths under it, optionally adding a version subfolder. When it does not exist, they fall back to
 * a path under <install>/Designer. Full paths pass through OSGiUtils.fixFileSeparators.
 */
package com.zallador.fixinstall.shared.actions.designer.utils;

import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;

import java.io.File;

public class DesignerUtils {

	public static final String UPDATES_DIR = "updates";
	public static final String FEATURES_DIR = "features";
	public static final String PLUGINS_DIR = "plugins";
	public static final String DESIGNER_BACKUP_DIR = "backup/Designer/repo";

	private static final String COMMON_PROFILE_DIR_PART1 = "p2/org.eclipse.equinox.p2.engine/profileRegistry/";
	private static final String PROFILE_NAME_V3 = "SDKProfile";
	private static final String PROFILE_NAME_V4 = "epp.package.jee";
	private static final String COMMON_PROFILE_DIR_PART2 = ".profile";
	public static final String COMMON_ECLIPSE_DIR = "eclipse";
	public static final String COMMON_DESIGNER_DIR = "Designer";

	public static final String CONFIG_DIR = "configuration";

	/**
	 * Retrieve the updates folder.
	 */
	public static String getCommonUpdates(String commonInstallDir, String product) {
		// With <dir>/eclipse present and product p, this gives <dir>/eclipse/updates/p.zip;
		// otherwise it gives <dir>/Designer/updates/p.zip. Unlike DesignerEnv.getCommonUpdates,
		// .zip is always appended.
		String strUpdatesDir = retreiveDesignerPath(commonInstallDir) + addFileSeparator(UPDATES_DIR) + product
				+ ".zip";

		strUpdatesDir = OSGiUtils.fixFileSeparators(strUpdatesDir);
		return strUpdatesDir;
	}

	/**
	 * Retrieve the folder.
	 */
	public static String getCommonFolder(String commonInstallDir, String version, String folder) {

		StringBuilder path = getEclipseBasePath(commonInstallDir);
		// The append changes path, so when <dir>/eclipse/<version> exists the folder follows it,
		// e.g. <dir>/eclipse/v43/features/. Otherwise, or when version is empty, the result is
		// <dir>/Designer/eclipse/<folder>/.
		if (!isStringEmpty(version) && checkPathExists(path.append(addFileSeparator(version)))) {
			path = path.append(addFileSeparator(folder));
		} else {
			path = getDesignerBasePath(commonInstallDir).append(addFileSeparator(COMMON_ECLIPSE_DIR)).append(addFileSeparator(folder));
		}
		String strFeaturesDir = path.toString();
		return OSGiUtils.fixFileSeparators(strFeaturesDir);
	}

	/**
	 * Retrieve the profile.
	 */
	public static String getCommonProfile(String commonInstallDir, String version) {
		String strProfileDir = retreiveDesignerPath(commonInstallDir, true, version)
				+ COMMON_PROFILE_DIR_PART1 + getProfileName(version) + COMMON_PROFILE_DIR_PART2;
		
		strProfileDir = OSGiUtils.fixFileSeparators(strProfileDir);
		return strProfileDir;
	}

	public static String getProfileName(String version) {
		// A null or empty version, or one starting with v4, maps to epp.package.jee; any other,
		// such as v36, maps to SDKProfile.
		return !isStringEmpty(version) && !version.startsWith("v4") ? PROFILE_NAME_V3 : PROFILE_NAME_V4;
	}

	public static final boolean isStringEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String addFileSeparator(String dirName) {
		return dirName + File.separator;
	}

	private static String retreiveDesignerPath(String commonInstallDir) {
		return retreiveDesignerPath(commonInstallDir, false, "");
	}

	/**
	 * With addEclipseFolderToPath true, the eclipse layout gets the version subfolder and the
	 * Designer layout gets its eclipse subfolder. Every result ends with a separator, so callers
	 * append names directly.
	 */
	public static String retreiveDesignerPath(String commonInstallDir, boolean addEclipseFolderToPath,
			String version) {

		StringBuilder path = getEclipseBasePath(commonInstallDir);
		if (checkPathExists(path)) {
			if (addEclipseFolderToPath && !isStringEmpty(version)) {
				path.append(addFileSeparator(version));
			}
			return path.toString();
		}

		path = getDesignerBasePath(commonInstallDir);
		if (addEclipseFolderToPath) {
			path.append(addFileSeparator(COMMON_ECLIPSE_DIR));
		}
		return path.toString();
	}

	/**
	 * Returns a path relative to the install dir, without a trailing separator: eclipse/<version>
	 * when <dir>/eclipse exists, else Designer/eclipse.
	 */
	public static String retrieveRepositoryPath(String commonInstallDir, String version) {
		StringBuilder path = getEclipseBasePath(commonInstallDir);
		if (checkPathExists(path)) {
			return addFileSeparator(COMMON_ECLIPSE_DIR) + version;
		}

		return addFileSeparator(COMMON_DESIGNER_DIR) + COMMON_ECLIPSE_DIR;
	}

	private static StringBuilder getDesignerBasePath(String path) {
		return new StringBuilder(addFileSeparator(path)).append(addFileSeparator(COMMON_DESIGNER_DIR));
	}

	private static StringBuilder getEclipseBasePath(String path) {
		return new StringBuilder(addFileSeparator(path)).append(addFileSeparator(COMMON_ECLIPSE_DIR));
	}

	private static boolean checkPathExists(StringBuilder path) {
		File sourceLoc = new File(path.toString());
		return sourceLoc.exists();
	}

	public static String spaceCorrectAndSurroundWithQuotes(File file) {
		return OSGiUtils.spaceCorrectAndSurroundWithQuotes(file.toURI().toString());
	}
}
