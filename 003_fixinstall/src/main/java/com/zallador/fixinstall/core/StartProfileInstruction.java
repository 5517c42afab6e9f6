/*
 * Builds a "startScript" instruction that starts a named profile from the install directory. The
 * constructor stores the profile name and directory, then adds the arguments the script
 * instruction reads: the OS-specific script path under profiles/<name>/bin, a Windows flag, a
 * timeout and several start flags.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.installer.utils.DistManUtils;

import java.io.File;

public class StartProfileInstruction extends InstructionImpl {

	String profileName;
	File installDir;

	public StartProfileInstruction(String strProfileName, File installDir) {
		super("startScript");
		profileName = strProfileName;
		this.installDir = installDir;
		// init needs profileName and installDir, so it runs only after both fields are assigned.
		init();

	}

	private void init() {
		// add the args required by the start script instruction

		File profileStartScript = null;

		File profileScriptDir = new File(installDir, "profiles"
				+ File.separator + profileName + File.separator + "bin");
		// Either Windows check picks startup.bat and sets windows to true; every other OS gets
		// startup.sh and false.
		if (DistManUtils.isWindows() || DistManUtils.isWindows64()) {
			profileStartScript = new File(profileScriptDir, "startup.bat");
			addArg("windows", "true");

		} else {
			profileStartScript = new File(profileScriptDir, "startup.sh");
			addArg("windows", "false");

		}

		// The absolute path is stored, so the instruction does not depend on the working directory
		// when it runs.
		addArg("scriptAbsPath", profileStartScript.getAbsolutePath());
		addArg("timeout", "30");
		addArg("strStartsProfile", profileName);
		addArg("enableOnRepatch", "true");
		addArg("isStartItNoMatterWhat", "true");
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
