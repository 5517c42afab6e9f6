/*
 * Maps the running OS, as reported by DistManUtils, to a Platform value. That value selects the
 * matching inner zip of a fix package and the broker control script in a directory.
 * getZipForPlatform lists every entry name of the package and passes the names with the detected
 * platform to getZipName, which returns the first name containing that platform's marker.
 * getAwBrokerScript returns the first aw_broker* file name after sorting with ReverseComparator,
 * or an empty string.
 */
package com.zallador.fixinstall.shared.actions.broker;

import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility class used by the Broker actions.
 */

public class BrokerUtils {

	/**
	 * The checks run in a fixed order and the first true one wins; for example, when isWindows is
	 * true, WIN64 is never returned. On Solaris, HP-UX and AIX, a bits value of '32' selects the
	 * 32-bit constant, and anything else, including null, selects the 64-bit one. Returns null
	 * when no check matches.
	 */
	public static Platform getPlatform() {

		Platform platform = null;

		if (DistManUtils.isWindows())
			platform = Platform.WIN32;

		else if (DistManUtils.isWindows64())
			platform = Platform.WIN64;

		else if (DistManUtils.isSolaris()) {

			String bits = DistManUtils.platformBits();
			if (bits != null) {

				if (bits.equals("32"))
					platform = Platform.SOL32;

				else
					platform = Platform.SOL64;

			} else
				platform = Platform.SOL64;
		} else if (DistManUtils.isSolarisAMD64())
			platform = Platform.SOLAMD64;

		else if (DistManUtils.isHPUX()) {

			String bits = DistManUtils.platformBits();

			if (bits != null) {

				if (bits.equals("32"))
					platform = Platform.HP32;

				else
					platform = Platform.HP64;

			} else
				platform = Platform.HP64;

		} else if (DistManUtils.isHPUXIT())
			platform = Platform.HPIT64;

		else if (DistManUtils.isAIX()) {

			String bits = DistManUtils.platformBits();

			if (bits != null) {

				if (bits.equals("32"))
					platform = Platform.AIX32;

				else
					platform = Platform.AIX64;

			} else
				platform = Platform.AIX64;

		} else if (DistManUtils.isLinux())
			platform = Platform.LNX32;

		else if (DistManUtils.isLinuxAMD64())
			platform = Platform.LNX64;

		return platform;

	}

	public static String getAwBrokerScript(String path) {

		File file = new File(path);
		
	    List<String> filenames = new ArrayList<String>();
		// A missing path or a plain file leaves the list empty, so the method returns the empty
		// string.
		if (file.isDirectory()) {
			File filearr[] = file.listFiles();
			if (filearr != null) {
				for (File f : filearr) {
					String name = f.getName();
					// A prefix match, so both 'aw_broker' and 'aw_broker75' qualify.
					if (name.startsWith(BrokerConstants.BROKERMON_UNIX))
						filenames.add(name);
				}
			}
		}

		if (!filenames.isEmpty()) {

			// The first name after sorting with ReverseComparator is taken. The empty string below
			// is the not-found value that callers test for.
			Collections.sort(filenames, new ReverseComparator());
			return filenames.get(0);

		}
		return "";

	}

	/**
	 * Get the zip file which we need to extract
	 */
	public static String getZipForPlatform(File sourceZip) {

		String brokerZip = null;
		try {
			FileInputStream is = new FileInputStream(sourceZip);
			ZipInputStream in = new ZipInputStream(new BufferedInputStream(is));

			try {

				// Get a list of all zipentryname and find the matching zip

				ZipEntry zipEntry = in.getNextEntry();
				// An archive with no entries raises an exception, which the catch below turns into
				// a null return.
				if (zipEntry != null) {

					List<String> list = new ArrayList<String>();

					while (zipEntry != null) {

						String name = zipEntry.getName();
						list.add(name);
						zipEntry = in.getNextEntry();

					}

					Platform platform = BrokerUtils.getPlatform();

					brokerZip = BrokerUtils.getZipName(list, platform);

					return brokerZip;

				} else {

					throw new Exception(
							Messages.IC_BrokerUtils_ZipEntryMissing);

				}

			}

			finally {
				is.close();
				in.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Scans names in list order and stops at the first that contains the platform's marker, so
	 * entry order decides between several hits. The markers overlap: 'SOL' also matches a
	 * 'SOLAMD64' name, 'LNX' a 'LNXAMD64' name, and 'HP11' an 'HP11IT' name. Returns null for a
	 * null platform or when nothing matches.
	 */
	public static String getZipName(List<String> list, Platform platform) {

		String zipName = null;

		for (String name : list) {

			if (platform == Platform.WIN32) {
				if (name.contains("W32")) {
					zipName = name;
					break;
				}
			} else if (platform == Platform.WIN64) {
				if (name.contains("W64")) {
					zipName = name;
					break;
				}
			} else if (platform == Platform.SOLAMD64) {
				if (name.contains("SOLAMD64")) {
					zipName = name;
					break;
				}
			} else if ((platform == Platform.SOL64)
					|| (platform == Platform.SOL32)) {
				if (name.contains("SOL")) {
					zipName = name;
					break;
				}
			} else if (platform == Platform.LNX32) {
				if (name.contains("LNX")) {
					zipName = name;
					break;
				}
			} else if (platform == Platform.LNX64) {
				if (name.contains("LNXAMD64")) {
					zipName = name;
					break;
				}
			} else if ((platform == Platform.AIX64)
					|| (platform == Platform.AIX32)) {
				if (name.contains("AIX")) {
					zipName = name;
					break;
				}
			} else if ((platform == Platform.HP64)
					|| (platform == Platform.HP32)) {
				if (name.contains("HP11")) {
					zipName = name;
					break;
				}
			} else if (platform == Platform.HPIT64) {
				if (name.contains("HP11IT")) {
					zipName = name;
					break;
				}
			}

		}

		return zipName;

	}

	/**
	 * Empty entry point; running the class does nothing.
	 */
	public static void main(String args[]) {

	}

}
