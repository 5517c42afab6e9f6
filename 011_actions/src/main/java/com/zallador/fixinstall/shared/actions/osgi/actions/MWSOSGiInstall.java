package com.zallador.fixinstall.shared.actions.osgi.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Action for updating OSGi bundles used by MWS in the Equinox framework.
 * 
 * See <code>OSGiInstall</code>
 * 
 */
public class MWSOSGiInstall extends OSGiInstall implements IFixAction {
	public final static String MWS_PROFILE_PATH_PREFIX = "profiles/MWS_";

	public final static String ARG_PROFILE_REPO = "profileRepo";
	public final static String ARG_PROFILE = "profile";

	/**
	 * Indicates this action is not a singleton, and can be executed multiple times.
	 */
	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}

	/**
	 * The signature of the action, how it should be called in the descriptor.txt file of the fix This is
	 * the signature that the user will enter in the descriptor file so it better be user friendly
	 */
	@Override
	public String getName() {
		return "mwsOSGiInstall";
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
		IFixLogger logger = context.getLogger();

		String installDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
		List<String> instances = findMWSInstances(installDir, logger);
		StringBuffer profileRepoList = new StringBuffer();
		// change the profiles arg to the name of an MWS instance
		if (instances.size() > 0) {
			for (String instance : instances) {
				profileRepoList.append(MWS_PROFILE_PATH_PREFIX + instance + "|");
			}
			// Drops the trailing '|' left by the loop, for example
			// "profiles/MWS_default|profiles/MWS_a|" becomes
			// "profiles/MWS_default|profiles/MWS_a".
			profileRepoList.deleteCharAt(profileRepoList.length() - 1);

			// The detected instances replace any profile repository and profile arguments passed
			// in, before the base install runs.
			args.put(ARG_PROFILE_REPO, profileRepoList.toString());
			args.put(ARG_PROFILE, "minimal");

			return super.execute(context, args);
		} else {
			logger.info("No MWS instances found in target installation: " + installDir);
			logger.console("No MWS instances found in target installation: " + installDir);
			// No instance found is not an error: the action reports OK and changes nothing.
			IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
			response.setStatus(Status.OK_STATUS);
			return response;
		}
	}

	/**
	 * Method that determines which MWS instances are installed.
	 * 
	 * @param installDir
	 *            - the target installation directory
	 * @param logger
	 *            - the logger to report found instances to
	 * @return the MWS instance names, the default instance first
	 */
	private List<String> findMWSInstances(String installDir, IFixLogger logger) {
		// create a list for all detected MWS instances
		List<String> mwsInstanceNames = new ArrayList<String>();
		String mwsInstallDir = createPath(installDir, "MWS", "server");

		logger.info("MWS install directory: " + mwsInstallDir);

		File dir = new File(mwsInstallDir);
		// now list all MWS instance directories in the MWS server directory
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File dir) {
				// check all subdirectories — MWS instances — for the existence of a portal.war file
				File portalwar = new File(dir, "deploy/portal.war/WEB-INF/web.xml");
				return dir.isDirectory() && portalwar.exists();
			}
		});

		// listFiles returns null when the server directory is missing or unreadable, handled the
		// same as an empty result.
		if (files != null && files.length > 0) {
			for (File file : files) {
				// extract MWS instance name from path to MWS instance
				String instanceName = file.toString().substring(mwsInstallDir.length() + 1);
				logger.console("Found MWS instance: " + instanceName);
				logger.info("Found MWS instance: " + instanceName);
				// the default instance should always be the first in the list.
				if ("default".equals(instanceName)) {
					// "default" goes to index 0 whatever order listFiles returns, so it is always
					// processed first.
					mwsInstanceNames.add(0, instanceName);
				} else {
					mwsInstanceNames.add(instanceName);
				}
			}
		} else {
			logger.console("No MWS instances found");
			logger.info("No MWS instances found");
		}

		return mwsInstanceNames;
	}

	private String createPath(String... args) {
		StringBuilder newPathSB = new StringBuilder();
		if (args != null) {
			for (String arg : args) {
				if (arg != null && arg.length() > 0) {
					arg = arg.trim();
					// The replace results are discarded, so the separators inside an argument stay
					// as given.
					arg.replace("\\", File.separator);
					arg.replace("/", File.separator);
					newPathSB.append(arg);
					if (!arg.endsWith(File.separator)) {
						newPathSB.append(File.separator);
					}
				}
			}
		}
		// Only one trailing separator is removed, so "a", "b" gives "a/b" on Unix.
		if (newPathSB.length() > 0 && newPathSB.charAt(newPathSB.length() - 1) == File.separatorChar) {
			newPathSB.deleteCharAt(newPathSB.length() - 1);
		}
		return newPathSB.toString();
	}
}
