/*
 * Works out which platform code the running system has and which platform groups it belongs to,
 * either by asking DistManUtils or from values passed in, and answers whether a comma-separated
 * platform list names either one. The directory passed to the first constructor is only checked
 * for null and is not used for detection.
 */
package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.installer.utils.DistManUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Provides information about the current environment.
 */
public class EnvironmentDetails {

	/**
	 * The platform that current system belongs to
	 */
	private String platform = null;

	/**
	 * The platform groups that current system belongs to
	 */
	private Collection<String> platformGroup = new ArrayList<String>();

	public EnvironmentDetails(File baseDirectory) {
		if (baseDirectory == null) {
			throw new IllegalArgumentException(
					"Error while initializing environment details, the base directory is null");
		}
		initialize();
	}

	/**
	 * Copies each group into this object's own list, so later changes to the caller's collection
	 * do not show up here. A null collection throws NullPointerException.
	 */
	public EnvironmentDetails(String platform, Collection<String> platformGroup) {
		this.platform = platform;
		for (String platformG : platformGroup) {
			this.platformGroup.add(platformG);
		}
	}

	public String getPlatform() {
		return platform;
	}

	public Collection<String> getPlatformGroup() {
		return platformGroup;
	}

	/**
	 * Initialize details
	 */
	private void initialize() {
		initializePlatform();
	}

	/**
	 * Initialize platform details
	 */
	private void initializePlatform() {
		// The checks run in this order and the first true one wins. If none matches, platform
		// stays null and the group list stays empty, so isPlatformMatch always returns false.
		if (DistManUtils.isWindows64()) {
			this.platform = "W64";
			this.platformGroup.add("WIN-ANY");
		} else if (DistManUtils.isWindows()) {
			this.platform = "WNT";
			this.platformGroup.add("WIN-ANY");
		} else if (DistManUtils.isSolaris()) {
			this.platform = "SOL";
			this.platformGroup.add("UNX-ANY");
		} else if (DistManUtils.isSolarisAMD64()) {
			this.platform = "SOLAMD64";
			this.platformGroup.add("UNX-ANY");
		} else if (DistManUtils.isHPUX()) {
			this.platform = "HP11";
			this.platformGroup.add("UNX-ANY");
		} else if (DistManUtils.isHPUXIT()) {
			this.platform = "HP11IT";
			this.platformGroup.add("UNX-ANY");
		} else if (DistManUtils.isAIX()) {
			this.platform = "AIX";
			this.platformGroup.add("UNX-ANY");
		} else if (DistManUtils.isLinux()) {
			// The three Linux codes also join LNX-ANY, which no other platform does.
			this.platform = "LNX";
			this.platformGroup.add("UNX-ANY");
			this.platformGroup.add("LNX-ANY");
		} else if (DistManUtils.isLinuxAMD64()) {
			this.platform = "LNXAMD64";
			this.platformGroup.add("UNX-ANY");
			this.platformGroup.add("LNX-ANY");
		} else if (DistManUtils.isLinuxS390X()) {
			this.platform = "LNXS390X";
			this.platformGroup.add("UNX-ANY");
			this.platformGroup.add("LNX-ANY");
		} else if (DistManUtils.isMacOSX()) {
			this.platform = "OSX";
			this.platformGroup.add("UNX-ANY");
		}
	}

	/**
	 * A method to query if the current platform is included in the list of
	 * platforms
	 * 
	 * @param in
	 *            comma separated list of platforms
	 * @return true if any of the platforms match
	 */
	public boolean isPlatformMatch(String in) {
		// Example with platform LNX: for "W64, LNX-ANY", "W64" fails, start becomes 4, and "
		// LNX-ANY" trims to a group match, so the result is true. Input with no commas is checked
		// once, as a whole.
		int index = 0;
		int start = 0;
		do {
			index = in.indexOf(',', start);
			String inPlatform = null;
			if (index >= 0) {
				inPlatform = in.substring(start, index);
			} else {
				inPlatform = in.substring(start);
			}

			inPlatform = inPlatform.trim();

			if (inPlatform.equals(this.platform)) {
				return true;
			}
			if (this.platformGroup.contains(inPlatform)) {
				return true;
			}

			start = index + 1;
		} while (index >= 0);

		return false;
	}
}
