package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.installer.utils.DistManUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Provides information about the current environment.
 */
public class EnvironmentUtil implements IUsPropertiesConstants {

	/**
	 * These sets collect every platform code and group from the enum once at class load. Duplicate
	 * groups such as UNX-ANY are stored once.
	 */
	private static Collection<String> ALL_PLATFORMS = new HashSet<>();
	private static Collection<String> ALL_PLATFORM_GROUP = new HashSet<>();
	/**
	 * The platform that current system belongs to
	 */
	private static Platform currPlatform;

	static {
		// Order matters: the first matching check picks the platform, so W64 is tested before WNT.
		if (DistManUtils.isWindows64()) {
			currPlatform = Platform.W64;
		} else if (DistManUtils.isWindows()) {
			currPlatform = Platform.WNT;
		} else if (DistManUtils.isSolaris()) {
			currPlatform = Platform.SOL;
		} else if (DistManUtils.isSolarisAMD64()) {
			currPlatform = Platform.SOLAMD64;
		} else if (DistManUtils.isHPUX()) {
			currPlatform = Platform.HP11;
		} else if (DistManUtils.isHPUXIT()) {
			currPlatform = Platform.HP11IT;
		} else if (DistManUtils.isAIX()) {
			currPlatform = Platform.AIX;
		} else if (DistManUtils.isLinux()) {
			currPlatform = Platform.LNX;
		} else if (DistManUtils.isLinuxAMD64()) {
			currPlatform = Platform.LNXAMD64;
		} else if (DistManUtils.isLinuxS390X()) {
			currPlatform = Platform.LNXS390X;
		} else if (DistManUtils.isMacOSX()) {
			currPlatform = Platform.OSX;
		}

		// initialise supported platform and platform group
		Arrays.stream(Platform.values()).forEach(pl -> {
			ALL_PLATFORMS.add(pl.getPlatform());
			ALL_PLATFORM_GROUP.addAll(pl.getPlatformGroups());
		});
	}

	enum Platform {
		WNT("WNT", "WIN-ANY"),
		W64("W64", "WIN-ANY"),
		SOL("SOL", "UNX-ANY"),
		SOLAMD64("SOLAMD64", "UNX-ANY"),
		HP11("HP11", "UNX-ANY"),
		HP11IT("HP11IT", "UNX-ANY"),
		AIX("AIX", "UNX-ANY"),
		LNX("LNX", "UNX-ANY", "LNX-ANY"),
		LNXAMD64("LNXAMD64", "UNX-ANY", "LNX-ANY"),
		LNXS390X("LNXS390X", "UNX-ANY", "LNX-ANY"),
		OSX("OSX", "UNX-ANY");

		private String platform;
		private Collection<String> platformGroups;

		Platform(String platform, String... platformGroups) {
			this.platform = platform;
			this.platformGroups = Arrays.asList(platformGroups);
		}

		public String getPlatform() {
			return platform;
		}

		public Collection<String> getPlatformGroups() {
			return platformGroups;
		}
	}

	/**
	 * return true if any one of the comma separated platforms match current
	 * machine platform or platform-group
	 * 
	 * @param in
	 *            comma separated list of platforms
	 * @return true if any of the platforms match
	 */
	public static boolean isPlatformMatch(String in) {
		// Entries are split but not trimmed, so " LNX" does not match "LNX". Empty pieces, for
		// example from "AIX,,OSX", are dropped.
		return isPlatformMatch(
				Arrays.stream(in.split(",")).filter(input -> !input.isEmpty()).collect(Collectors.toSet()));
	}

	/**
	 * A method to determine if the given fix platforms are compatible with the
	 * requested platforms. For normal usage, use {@link #isPlatformMatch(String)}
	 * or {@link #isPlatformMatch(Collection)} which checks against the current
	 * machine's platform
	 * 
	 * @param fixPlatforms
	 *            platform of the fix (as configured in palette)
	 * @param requestedPlatforms
	 *            platforms to check against, or null to use the current machine's
	 *            platform
	 * 
	 * @return true if any fix platform matches, the requested collection is empty
	 *         or the fix platforms are empty
	 */
	public static boolean isPlatformMatch(Collection<String> fixPlatforms, Collection<String> requestedPlatforms) {
		// verify fix platform against single/multiple target platforms
		boolean result = false;
		Predicate<String> predicate = iu -> false;
		// A fix with no platforms, or only empty strings, matches everything, and the predicate
		// then stays always-false. With a requested collection, an empty one accepts any fix.
		if (!fixPlatforms.isEmpty() && !fixPlatforms.stream().allMatch(input -> input.isEmpty())) {

			if (requestedPlatforms == null) {
				// With null requested platforms, this throws NullPointerException when
				// currPlatform is null, that is, when none of the OS checks matched in the static
				// block.
				predicate = (fixPlt) -> fixPlt.isEmpty() || fixPlt.equals(currPlatform.getPlatform())
						|| currPlatform.getPlatformGroups().contains(fixPlt);
			} else {
				predicate = (fixPlt) -> requestedPlatforms.isEmpty() || requestedPlatforms.contains(fixPlt);
			}

		} else {
			// if array is empty or all elements are empty, it means the fix is available
			// for all platforms
			result = true;
		}
		// OR-ing keeps the wildcard result true even though the default predicate matches nothing.
		result |= fixPlatforms.stream().anyMatch(predicate);

		return result;
	}

	/**
	 * A method to determine if the current machine is compatible with the given
	 * platform.
	 * 
	 * @param targetPlatform
	 *            platforms to check
	 * @return true if current platform available in the provided collection or
	 *         current platform's platform-group is in the provided collection or
	 *         provided collection is empty
	 */
	public static boolean isPlatformMatch(Collection<String> targetPlatform) {
		return EnvironmentUtil.isPlatformMatch(targetPlatform, null);
	}

	public static boolean isWindows() {
		return DistManUtils.isAnyWindows();
	}

	/**
	 * The method verifies whether the fix's target platform is suitable for the
	 * image platform.
	 * 
	 * @param dependant
	 *            installable unit of the fix
	 * @param imagePlatform
	 *            platform of the image
	 * @return true if the unit has no target platform or it includes the image
	 *         platform
	 */
	public static final boolean isPlatformSuitable(IInstallableUnit dependant, String imagePlatform) {
		boolean isSuitable = false;

		if (dependant == null) {
			return isSuitable;
		}

		String targetPlatform = dependant.getProperty("com.zallador.wm.fix.targetPlatform");
		// A null or blank property is a wildcard. A null dependant is never suitable.
		if (targetPlatform == null || targetPlatform.trim().isEmpty()) {
			// An empty target platform is taken as a wild card.
			isSuitable = true;
		} else {
			isSuitable = isPlatformSuitable(targetPlatform, imagePlatform);
		}

		return isSuitable;
	}

	/**
	 * Only exact platform codes are compared, after trimming each comma-separated entry. Group
	 * names such as UNX-ANY are not expanded. A null fixPlatformStr throws an exception.
	 */
	public static final boolean isPlatformSuitable(final String fixPlatformStr, final String targetPlatformStr) {
		boolean isSuitable = false;

		int index = 0;
		int start = 0;
		do {
			index = fixPlatformStr.indexOf(',', start);
			String inPlatform = null;
			if (index >= 0) {
				inPlatform = fixPlatformStr.substring(start, index);
			} else {
				inPlatform = fixPlatformStr.substring(start);
			}

			inPlatform = inPlatform.trim();

			if (inPlatform.equals(targetPlatformStr)) {
				isSuitable = true;
				break;
			}

			start = index + 1;
		} while (index >= 0);

		return isSuitable;
	}

}
