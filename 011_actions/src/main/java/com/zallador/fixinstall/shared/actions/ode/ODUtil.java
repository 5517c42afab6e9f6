package com.zallador.fixinstall.shared.actions.ode;

import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.installer.utils.DistManUtils;

import java.io.File;
import java.io.IOException;

/**
 * ODE utility class
 */
public final class ODUtil {

	private ODUtil() {
	}

	/**
	 * Stops ODE by running its 'shutdown' command.
	 * 
	 * @throws IOException
	 */
	public static void stopCommonRuntime(IFixActionContext context) throws IOException {

		executeServerCommand(context, ODEConstants.OD_STOP);
	}

	/**
	 * Starts ODE by running its 'startup' command.
	 * 
	 * @throws IOException
	 */
	public static void startCommonRuntime(IFixActionContext context) throws IOException {

		executeServerCommand(context, ODEConstants.OD_START);

	}

	/**
	 * Executes the ODE 'startup' or 'shutdown' command
	 * 
	 * @param commandFile
	 *            the name of the ODE 'startup' or 'shutdown' command, without
	 *            extension
	 */
	private static void executeServerCommand(IFixActionContext context, String commandFile) throws IOException {

		// Example: base /opt/sag on UNIX gives /opt/sag/profiles/ODE/bin/shutdown.sh.
		String homeDirectory = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
		boolean isUnix = DistManUtils.isUNIX();
		StringBuilder cmd = new StringBuilder(homeDirectory);
		cmd.append(File.separatorChar).append("profiles").append(File.separatorChar).append("ODE")
				.append(File.separatorChar).append("bin").append(File.separatorChar).append(commandFile)
				.append(isUnix ? ".sh" : ".bat");
		// The whole path is a single argument, so a path with spaces is passed intact and no shell
		// parsing applies.
		ProcessBuilder builder = new ProcessBuilder(cmd.toString());
		// The process output is discarded. Only the stop command is awaited, as the started runtime
		// may keep running in the start command; the exit code is ignored, so failures after launch
		// go unnoticed.
		builder.redirectErrorStream(true);
		builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		Process process = builder.start();
		process.getOutputStream().close();
		if (ODEConstants.OD_STOP.equals(commandFile)) {
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while waiting for " + cmd, e);
			}
		}
	}

	/**
	 * Returns true if a string is null or zero length
	 * 
	 * @param string
	 * @return boolean
	 */
	public static boolean isEmptyString(String string) {
		// Equivalent to string == null || string.isEmpty().
		return (string == null || string.length() == 0) ? true : false;

	}

}
