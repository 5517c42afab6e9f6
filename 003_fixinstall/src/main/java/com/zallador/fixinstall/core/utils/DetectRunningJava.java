package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.core.resources.Messages;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.installer.utils.DistManUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * DetectRunningJava implements facility for listing of all running java
 * processes, which is entirely OS specific. <br>
 * For more information check different options in javadoc of
 * {@link OS_SPECIFIC_COMMANDS} enum.
 */
public class DetectRunningJava {
	/**
	 * Java HOME as a token to be replaced with real java location.
	 */
	private static final String JAVA_HOME_TOKEN = "{suite_java}";

	/**
	 * Std output command result index in result object array.
	 */
	private static final int STDOUT_RESULT_IDX = 0;
	/**
	 * std error command result index in result object array.
	 */
	private static final int STDERR_RESULT_IDX = 1;
	/**
	 * Exit code command result index in result object array.
	 */
	private static final int EXITCODE_RESULT_IDX = 2;

	/**
	 * Each constant maps platform codes to a shell command in which JAVA_HOME_TOKEN marks where
	 * the Java location is inserted. Only WINDOWS runs its script through cmd, and only its output
	 * is filtered afterwards.
	 */
	enum OS_SPECIFIC_COMMANDS {
		/**
		 * Data for Windows operating system family.
		 */
		WINDOWS(true, new String[] { "WNT",
				"W64" }, "wmic process get executablepath | find /i \"" + JAVA_HOME_TOKEN + "\""),
		/**
		 * Data for AIX/OSX operating system family.
		 */
		AIX_OSX(false, new String[] { "AIX", "OSX" },
				"ps -ef -o pid,args | grep \"" + JAVA_HOME_TOKEN + "\" | grep -v grep"),
		/**
		 * Data for LINUX/SOLARIS/HPUX operating system family.
		 */
		LINUX_SOL_HPUX(false, new String[] { "LNX", "LNXAMD64", "LNXS390X", "SOL", "SOLAMD64", "HP11IT",
				"HP11" }, "pgrep -f \"" + JAVA_HOME_TOKEN + "\" | grep -v pgrep");

		/**
		 * Command parameters.
		 */
		private String cmdParams;

		/**
		 * Determines if specified command can execute batch file (*.bat and *.cmd
		 * files).
		 */
		private boolean isWindows;
		/**
		 * Platform arrays
		 */
		private String[] platforms;

		OS_SPECIFIC_COMMANDS(boolean isWindows, String[] platform, String cmdParams) {
			this.cmdParams = cmdParams;
			this.isWindows = isWindows;
			this.platforms = platform.clone();
		}

		/**
		 * Write specified command to file which is used later for execution.
		 *
		 * @param command
		 *            command to write
		 * @return file with command
		 * @throws IOException
		 *             if there is a problem with file operations
		 */
		File storeCommandToFile(String command) throws IOException {
			String scriptExt = this.isWindows ? ".bat" : ".sh";
			// A new temp script is written on every call and removed only when the JVM exits.
			File tempScriptFile = File.createTempFile("detectRuntime", scriptExt);
			tempScriptFile.deleteOnExit();

			BufferedWriter writer = null;
			FileOutputStream fos = null;
			try {

				fos = new FileOutputStream(tempScriptFile);
				writer = new BufferedWriter(new OutputStreamWriter(fos, Charset.availableCharsets().get("UTF-8")));
				// The first line must be the shebang on Unix, or "@echo off" on Windows so cmd
				// does not echo the command into stdout and mix it with the process list.
				if (!this.isWindows) {
					writer.write("#!/bin/sh");
					writer.newLine();
				} else {
					writer.write("@echo off");
					writer.newLine();
				}
				writer.write(command);
				writer.flush();
			} finally {
				// The writer is closed first so its buffer reaches fos. Closing fos afterwards is
				// a second close of the same stream.
				CoreUtil.safeClose(writer);
				CoreUtil.safeClose(fos);
			}
			return tempScriptFile;
		}

		/**
		 * Get parsed command with applied parameters.
		 *
		 * @param javaLocation
		 *            java location
		 * @return command
		 */
		public String getParsedCommand(String javaLocation) {
			// Every occurrence of the token is replaced as plain text. The command templates put the
			// token inside double quotes, so a location containing spaces stays one argument.
			return this.cmdParams.replace(JAVA_HOME_TOKEN, javaLocation);
		}

		/**
		 * Get command line (file) for execution
		 *
		 * @param javaLocation
		 *            Java location
		 * @return resulting file
		 * @throws IOException
		 *             if there is a problem with file operations
		 */
		public File getScript(String javaLocation) throws IOException {
			return storeCommandToFile(getParsedCommand(javaLocation));
		}

		public static OS_SPECIFIC_COMMANDS getOSCommand(String platform) {
			OS_SPECIFIC_COMMANDS osCommands = null;
			OS_SPECIFIC_COMMANDS[] entries = OS_SPECIFIC_COMMANDS.values();
			// The inner break leaves only the platform loop, so the scan goes on through later
			// entries. Platform codes are unique across the constants, so at most one entry
			// matches. An unknown or null platform returns null.
			for (OS_SPECIFIC_COMMANDS entry : entries) {
				for (String entryPlatform : entry.platforms) {
					if (entryPlatform.equals(platform)) {
						osCommands = entry;
						break;
					}
				}
			}
			return osCommands;
		}

	}

	/**
	 * Check for running java process
	 *
	 * @param javaHome
	 *            java home to be checked for
	 * @param platform
	 *            platform in use for the execution
	 * @param logger
	 *            {@link IFixLogger} to be used for logging messages
	 * @return non empty string containing content of processes, otherwise empty
	 *         string
	 */
	public static String checkRunningJava(File javaHome, String platform, IFixLogger logger) {
		logger.debug("-> checkRunningJava");
		String javaPath = javaHome.getAbsolutePath();
		String resultOperation = "";

		OS_SPECIFIC_COMMANDS commandHelper = OS_SPECIFIC_COMMANDS.getOSCommand(platform);
		if (commandHelper == null) {
			logger.info(String.format("Cannot find script for platform '%s'", platform));
		} else {
			try {
				File scriptToExecute = commandHelper.getScript(javaPath);
				List<String> command = new ArrayList<String>();
				// Windows scripts are passed to "cmd /c" so the .bat file is interpreted. Unix
				// scripts are launched directly and rely on the shebang plus the executable bit
				// set below.
				if (commandHelper.isWindows) {
					command.add("cmd");
					command.add("/c");
				}
				logger.debug("Set executable on " + scriptToExecute.toString() + ": "
						+ scriptToExecute.setExecutable(true));
				command.add(scriptToExecute.getAbsolutePath());
				logger.debug("Executing command: " + command);
				// The executeCommand result is read by position: stdout at 0, stderr at 1, exit
				// code at 2. The exit code is only logged, so a failing command is reported
				// through whatever it printed to stdout.
				Object[] result = DistManUtils.executeCommand(command.toArray(new String[command.size()]), null, true);
				Object exitCode = result[EXITCODE_RESULT_IDX];
				Object stdOut = result[STDOUT_RESULT_IDX];
				Object stdErr = result[STDERR_RESULT_IDX];

				logger.debug("Stdout from command: " + stdOut);
				logger.debug("Stderr from command: " + stdErr);
				logger.debug("Exit code from command: " + exitCode);

				// This cast assumes index 0 holds a String. A null stdout would make the later
				// filter or trim throw.
				resultOperation = (String) stdOut;
				if (commandHelper.isWindows) {
					resultOperation = filterWindowsOutput(resultOperation, javaPath);
				}
			} catch (IOException e) {
				logger.err(DetectRunningJava.class, "Error while detecting running java", e);
			}
		}
		logger.debug("<- checkRunningJava");
		// The result is trimmed, so output made only of whitespace or blank lines becomes empty
		// and is treated as "no running java". If no entry matches the platform, or the script
		// fails with an IOException, the result is also empty.
		return resultOperation.trim();

	}

	/**
	 * Check for running java process
	 *
	 * @param context
	 *            {@link AppContext} containing all needed information for target
	 *            runtime where java should be executable.
	 * @param logger
	 *            {@link IFixLogger} used for logging messages
	 * @return {@link IStatus} object, ERROR if running java is detected, OK
	 *         otherwise
	 */
	public static IStatus checkRunningJava(AppContext context, IFixLogger logger) {
		IStatus status = Status.OK_STATUS;
		try {
			File javaLocation = CoreUtil.getJavaLocation(context.getInstallDirectory(), logger);
			String runningProcess = checkRunningJava(javaLocation, DistManUtils.pkgString(), logger);
			// Any non-empty output counts as a running Java and becomes an ERROR status. If the
			// Java location cannot be found, the method still returns OK.
			if (!runningProcess.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				sb.append(Messages.Core_RunningJavaProcess).append(runningProcess);
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", sb.toString());
				logger.err(DetectRunningJava.class, status.getMessage());
			}
		} catch (FileNotFoundException e) {
			logger.err(DetectRunningJava.class, "Error while detecting running java", e);
		}
		return status;
	}

	/**
	 * Remove from output entries containing this java.exe.
	 *
	 * @param output
	 *            raw output from the command
	 * @param javaHome
	 *            java instance which is checked (this one will be excluded)
	 * @return filtered output, one entry per line
	 */
	static String filterWindowsOutput(String output, String javaHome) {
		StringBuilder result = new StringBuilder();
		Scanner scanner = new Scanner(output);
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine().trim();
			// The find command's own line in the wmic output contains the quoted Java home, so
			// lines starting with "find " that contain it are dropped. Other lines are kept,
			// including blank ones.
			if (line.startsWith("find ") && line.contains("\"" + javaHome + "\"")) {
				continue;
			} else {
				result.append(line);
				// A separator is added only when another line follows, so the result has no
				// trailing line break.
				if (scanner.hasNextLine()) {
					result.append(System.lineSeparator());
				}
			}
		}
		scanner.close();
		return result.toString();
	}

}
