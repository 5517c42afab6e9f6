/*
 * Restarts OSGi profiles of the target installation by running each profile's restart script
 * through StartScript. During install it first records an uninstall instruction for this same
 * action with the same profile argument, so that uninstalling restarts the same profiles. Profiles
 * come from the "|"-separated profile argument, or from all installed profiles when that argument
 * is absent or empty. The first script that fails ends the action with CANCEL_STATUS.
 */
package com.zallador.fixinstall.shared.actions.exx.actions;

import com.zallador.fixinstall.core.actions.StartScript;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.osgi.products.OSGiProduct;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;
import com.zallador.fixinstall.shared.actions.shared.util.SharedUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Status;

public class OSGiRestart implements IFixAction {

	public static final String ARG_PROFILE = "profile";
	public static final String OSGI_RESTART_ACTION_NAME = "exx.osgiRestart";

	public IFixActionResponse execute(IFixActionContext context,
			Map<String, String> parameters) throws Exception {

		// get name of profile from args
		String profileParam = parameters.get(ARG_PROFILE);
		IFixActionResponse response = FixFrameworkUtil
				.createFixActionResponse();

		// The uninstall instruction is added before any check, so it is recorded even when there
		// is nothing to restart or a restart fails.
		if (context.isInstall()) {
			// we need the setup process to be reversible so this will
			// be the action that undoes us
			IInstruction instruction = FixFrameworkUtil
					.createInstruction(OSGI_RESTART_ACTION_NAME);

			if (null != profileParam && !profileParam.isEmpty()) {
				instruction.addArg(ARG_PROFILE, profileParam);
			}
			response.addUnInstallInstruction(instruction);
		}

		// no profiles no need to do anything
		if (!OSGiProduct.hasInstalledProfiles(context)) {
			// With no installed profiles the action succeeds without doing anything, even when
			// specific profiles were named.
			context.getLogger().warn(
					"Skipping restart as there are no OSGi profiles available.");
			response.setStatus(Status.OK_STATUS);
			return response;
		}

		// now take care of the restart
		StartScript scriptStarter = new StartScript();

		// This timeout is passed to StartScript, as a string, for every script.
		String timeout = "10";
		IFixActionResponse scriptResult = null;
		File baseDir = context.getTargetInstallation().getBaseDirectory();
		File profilesDir = new File(baseDir, "profiles");
		List<File> profilesToRestart = null;

		/*
		 * if the caller wants us to restart specific OSGi profiles; if one
		 * is not available just warn
		 */
		if (null != profileParam && !profileParam.isEmpty()) {
			List<File> profilesList = new ArrayList<File>();
			// "a|b" gives profiles/a and profiles/b under the base directory. A name without a
			// directory only produces a warning, and a directory is kept only when
			// OSGiProduct.assertProfileIsUninstallable returns true.
			StringTokenizer tokenizer = new StringTokenizer(profileParam, "|");
			while (tokenizer.hasMoreTokens()) {
				String cProfileName = tokenizer.nextToken();
				File profileDir = new File(profilesDir, cProfileName);
				if (profileDir.isDirectory()) {
					if (OSGiProduct.assertProfileIsUninstallable(profileDir)) {
						profilesList.add(profileDir);
					}
				} else {
					context.getLogger().warn("Trying to restart a not existing profile with name " + cProfileName);
				}
			}
			profilesToRestart = profilesList;
		} else {
			profilesToRestart = OSGiProduct.getInstalledProfiles(context);
		}

		boolean isWindows = SharedUtils.isWindows();
		for (File cFile : profilesToRestart) {
			// Entries of the installed-profile list that are not directories are skipped.
			if (!cFile.isDirectory()) {
				continue;
			}

			// A fresh argument map is built for each profile. The script path is relative:
			// "profiles/<name>/bin/restart.bat" on Windows and restart.sh elsewhere.
			if (isWindows) {
				// execute profile restart script
				parameters = new LinkedHashMap<String, String>();
				parameters.put("script", "profiles/"+cFile.getName()+"/bin/restart.bat");
				parameters.put("windows", Boolean.valueOf(isWindows).toString());
				parameters.put("timeout", timeout);
				scriptResult = scriptStarter.execute(context, parameters);				
			} else {
				// execute profile restart script
				parameters = new LinkedHashMap<String, String>();
				parameters.put("script", "profiles/"+cFile.getName()+"/bin/restart.sh");
				parameters.put("windows", Boolean.valueOf(isWindows).toString());
				parameters.put("timeout", timeout);
				scriptResult = scriptStarter.execute(context, parameters);
			}

			// A failure ends the loop, so later profiles are not restarted.
			if (!scriptResult.getStatus().isOK()) {
				OSGiUtils.printWarning(OSGiRestart.class,
						"Could not restart service for '" + cFile.getName() + "' profile.",
						context);
				response.setStatus(Status.CANCEL_STATUS);
				return response;
			}
		}
		OSGiUtils.printInfo(OSGiRestart.class,
				"All profiles '" + profileParam
						+ "' successfully stopped.", context);
		response.setStatus(Status.OK_STATUS);

		return response;
	}

	@Override
	public String getName() {
		return OSGI_RESTART_ACTION_NAME;
	}

	public boolean isSingleton() {
		return false;
	}

	/**
	 * Returns null, so this action supplies no message.
	 */
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}
}
