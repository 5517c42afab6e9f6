package com.zallador.fixinstall.shared.actions.sjp.actions;

import com.zallador.fixinstall.actions.utils.ProcessOutputConsumer;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.ActionDialog;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.shared.actions.shared.util.ScriptExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Rename of the SJP directory with retries, a "mv" fallback inside Docker on Linux, and backup
 * cleanup after a successful install.
 */
public class RenameSJPAction implements IFixAction {
	protected IFixLogger logger;
	protected static final String CGROUP_FILE = "/proc/1/cgroup";
	/**
	 * Instance field so the cgroup path can be replaced, for example by a subclass.
	 */
	protected String pathCgroup = CGROUP_FILE;

	@Override
	public String getName() {
		return "renameSJP";
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	/*
	 * Action to rename fileFrom to fileTo. If fileFrom does not exist the action fails;
	 * if fileTo already exists the action succeeds without renaming.
	 * 
	 * In addition this specific implementation will also cleanup on successful installation eventual
	 * other sjp backup files, which exist in the Fix Update Manager backup directory, 
	 * AND make uninstallable all other sjp fixes for the same, current fixId
	 * 
	 * If the rename fails, additional messages may be reported. This is supported by evaluating
	 * arguments 'xtraMsg' and 'xtraSameSUMMsg'
	 */
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		logger = context.getLogger();
		
		try {
			final String fromParameter = args.get("from");
			final String toParameter = args.get("to");
			final String argXtraMessage = args.get("xtraMsg");			// additional message argument for error message
			final String argXtraSameSum = args.get("xtraSameSUMMsg");	// additional message only if SUM_DIR_LOCATION equals the installation location 
			if (fromParameter == null || fromParameter.trim().isEmpty() || toParameter == null || toParameter.trim().isEmpty()) {
				logger.error("Wrong arguments");
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", "Wrong arguments"));
			} else {
				final java.io.File installBaseDir = context.getTargetInstallation().getBaseDirectory();
				final java.io.File fromPath = new java.io.File(installBaseDir, fromParameter);
				final java.io.File toPath = new java.io.File(installBaseDir, toParameter);

				final String targetFixDir = context.getTargetInstallDir().getAbsolutePath();
				final File fileSUMDir = context.getSUMInstallDir();

				String processFoundString = ""; 
				
				if (!fromPath.exists() || toPath.exists()) {
					
					String statusText = "";
					if (!fromPath.exists()) {
						statusText = "File \"" + fromPath + "\" does not exist.";
						logger.error(statusText);
						// When the target also exists the status set here is replaced by OK below.
						response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", statusText));
					}
					if (toPath.exists()) {
						logger.error("Target \"" + toPath + "\" already exists.");
						statusText += " Target \"" + toPath + "\" already exists.";

						// the delete result is ignored, so any exception is only logged
						if (!fromPath.exists()) {
							try {
								delete (fromPath);
							}
							catch (Exception e) {
								logger.info("deleting " + fromPath.getAbsolutePath() + " failed.", e);
							}
						}
						
						// An existing target counts as success, so a repeated run of the fix does
						// not fail.
						response.setStatus(Status.OK_STATUS);
					}
				} else {
					boolean bRenameResult = false;
					int maxLockedAttemps = 3;
					int counter = 1;

					// At most three attempts: counter runs 1, 2, 3 and the loop stops at 4 or on
					// the first success.
					while (bRenameResult == false && counter < (1 + maxLockedAttemps)) {
					    // try to display in log that this is a re-attempt
					    if (counter > 1) logger.error("Attempting rename operation a " + counter +  ". time");
					    
						++counter;

						bRenameResult = fromPath.renameTo(toPath);

						// The Docker fallback is tried on every failed attempt on Linux, not only
						// the first.
						if (!bRenameResult && DistManUtils.isAnyLinux()) {
							// could be a problem that's only occurring when running in a Docker environment 
							bRenameResult = doCopyUnlinkOnDocker(fromPath, toPath);
						}

						if (bRenameResult) {
							response.setStatus(Status.OK_STATUS);

							// Cleanup happens only on install, and only once since the loop ends
							// on success.
							if (context.isInstall()) {
								// cleanup old backups and make older SJP fixes uninstallable,
								// only after a successful rename
								cleanupSJPBackups(toPath);
								makeSJPFixesUninstallable(context);
							}
						} else {
							// rename failed
							String statusText = "Renaming failed: " + fromPath.getAbsolutePath() + " to " + toParameter;
							logger.error(statusText);
							response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", statusText));

							logger.debug("targetFixDir = " + targetFixDir);
							logger.info("fileSUMDir = " + fileSUMDir);

							// try to identify a process locking files under the installation directory
							processFoundString = getProcessLockingJVM(installBaseDir);
						} 
					}

					// The dialog is added once, after all attempts, not per attempt.
					if (!bRenameResult) {
						// log additional error message parameters if defined

						final String NL = System.getProperty("line.separator");
						
						String xtraMessage = "";	
						if (argXtraMessage != null) {
							xtraMessage = argXtraMessage;
						}
						if (argXtraSameSum != null) {
							// check if the installation is in the controller location
							if (fileSUMDir.getAbsolutePath().equals(targetFixDir)) {
								if (xtraMessage != null && !xtraMessage.isEmpty()) {
									// add additional message to existing message
									xtraMessage = argXtraSameSum + NL + xtraMessage;
								} else {
									xtraMessage = argXtraSameSum;
								}
							}
						}
						
						final String errorMessage = "Renaming of " + fromPath.getAbsolutePath() + " to " + toPath.getAbsolutePath() + " failed in Fix "
								+ context.getFixId() + ", " + context.getFixVersion() + NL
								+ "Please stop all running processes in directory " + targetFixDir + "." + NL
								+ xtraMessage 
								+ processFoundString;

						ActionDialog dialog = new ActionDialog() {
							@Override
							public String getMessage() {
								return errorMessage;
							}
						};
						dialog.setType(IFixDialog.Type.OK);
						dialog.setSilentModeResponse(IFixDialog.Response.OK);
	
						context.addPostInstallDialog(dialog);
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Wrong arguments");
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(), ex));
		}
		return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> parameters) {
		return null;
	}

	/**
	 * Recursive delete; keeps going after a failed child so as much as possible is removed, and
	 * reports false if anything failed.
	 */
	private boolean delete(File fileOrFolder) throws Exception {		
		if (!fileOrFolder.exists()) {
			return true;
		}
				
		if (fileOrFolder.isFile()) {
			return CommonFileUtil.delete(fileOrFolder);
		} else {
			boolean booRet = true;
				
			// isDirectory
			if (fileOrFolder.isDirectory()) {
				File[] files = fileOrFolder.listFiles();
				// listFiles can return null on an I/O error, which raises a NullPointerException
				// here.
				for (int i = 0; i < files.length; i++) {
					if (!delete(files[i])) {
						booRet = false;
					}
				}
				if (!CommonFileUtil.delete(fileOrFolder)) {
					booRet = false;
				}
			}
			return booRet;
		}
	}
	
	/**
	 * Parses WMIC CSV output and returns a comma-separated list of PIDs whose executable path
	 * contains installDir + "\\jvm".
	 */
	public String logWMICOutput(String WmicString, String installDir) {

		String processFound = "";

		// only processes running from the jvm directory are of interest
		installDir = installDir + "\\jvm";

		// Split WMIC output into separate lines
		String[] arrayWmicOutput = WmicString.split("[\r\n]+");

		for (String lineOut : arrayWmicOutput) {
			if (!lineOut.isEmpty()) {
				// In the WMIC output, index 2 contains the process path,
				// index 5 contains the process id.
				String[] lineWmicOutput = lineOut.split(",");

				// Every non-empty line must have at least six comma-separated fields, else
				// ArrayIndexOutOfBoundsException; a comma inside CommandLine shifts the fields.
				logger.debug(lineWmicOutput[1] + "," + lineWmicOutput[2] + "," + lineWmicOutput[3] + ","
						+ lineWmicOutput[4] + "," + lineWmicOutput[5]);

				// only collect PIDs of processes running from inside our installation folder
				if (lineWmicOutput[2].contains(installDir)) {
					if (processFound.isEmpty()) {
						processFound += lineWmicOutput[5];
					} else {
						processFound += ", " + lineWmicOutput[5];
					}
				}
			}
		}

		return processFound;
	}

	/*
	 * Tries to identify the process, which could keep some files open in the JVM installation folder and would 
	 * prevent a rename operation on the JVM folder. Found process ids are logged.
	 * 
	 * IMPORTANT: Currently only implemented for Windows
	 * 
	 * @return an empty String
	 */
	private String getProcessLockingJVM(File installBaseDir) {
		// windows
		// wmic PROCESS GET CommandLine,ExecutablePath,Name,ParentProcessId,ProcessId

		String processFoundString = ""; 

		// On other platforms the method does nothing and returns "".
		if (DistManUtils.isAnyWindows()) {
			// Windows
			ScriptExecutor executeWmic = new ScriptExecutor();
			ProcessOutputConsumer consumer = null;
			List<String> scriptProps = new ArrayList<>();
			scriptProps.add("PROCESS");
			scriptProps.add("GET");
			scriptProps.add("CommandLine,ExecutablePath,Name,ParentProcessId,ProcessId");

			// Prefers the csv.xsl under SystemRoot; otherwise WMIC's builtin csv format is used.
			File csvFile = new File(System.getenv("SystemRoot"), "System32\\wbem\\en-us\\csv.xsl");
			if (csvFile.exists()) {
				// use csv file of wbem
				scriptProps.add("/FORMAT:\"" + csvFile.getPath() + "\"");
			} else {
				// fallback to builtin csv format
				scriptProps.add("/FORMAT:csv");
			}

			// return results
			File wmicFile = new File(System.getenv("SystemRoot"), "System32\\wbem\\wmic.exe");
			// Without wmic.exe no lookup is made and nothing is logged.
			if (wmicFile.exists()) {
				try {
					logger.debug("Executing : '" + wmicFile + "' " + listToString(scriptProps, ", ", "", ""));
					consumer = executeWmic.executeScript(wmicFile, scriptProps, logger);
					if (consumer.getExitCode() != 0) {
						logger.debug("Executing WMIC failed with error: '" + consumer.getErrorData() + "'");
					} else {
						String processFound = logWMICOutput(consumer.getOutputData(), installBaseDir.getAbsolutePath());
						if (!processFound.isEmpty()) {
							logger.error("Java is locked by the process with id: " + processFound);
						}
					}
				} catch (Exception e) {
					logger.err(this.getClass(),
							"Exception : " + e.getMessage() + ", " + Arrays.toString(e.getStackTrace()));
				}
			}
		}

		// Always returns the empty string; found PIDs are only logged.
		return processFoundString;
	}
	
	/**
	 * Protected, like getBufferedReader, so command execution can be replaced, for example in
	 * tests.
	 */
	protected Process executeCommand(String command) throws IOException {
		return Runtime.getRuntime().exec(command);
	}

	protected BufferedReader getBufferedReader(Process process) throws IOException {
		return new BufferedReader(new InputStreamReader(process.getInputStream()));
	}
	
	/*
	 * Workaround for File.renameTo failing inside Docker: 
	 * the OS 'mv' command is used instead.
	 * 
	 * @param fromPath : source path
	 * @param toPath: target path
	 * @return 'true' in case the operation was successfull
	 */
	protected boolean doCopyUnlinkOnDocker(File fromPath, File toPath) {
		// Returns false without running anything when not inside Docker.
		boolean bReturn = false;

		if (isRunningOnDocker()) {
			logger.debug("isRunningOnDocker : true");

			try {
				// Built as one string and split on whitespace by Runtime.exec, so a path
				// containing spaces splits into separate arguments.
				String command = "mv " + fromPath.getAbsolutePath() + " " + toPath;
				Process process = executeCommand(command);
				logger.debug("executing: " + command);
				
				StringBuilder output = new StringBuilder();
				BufferedReader reader = getBufferedReader(process);

				String line;
				// Stdout is read to the end before waitFor so a full output pipe cannot stall the
				// process.
				while ((line = reader.readLine()) != null) {
					output.append(line + "\n");
				}

				int exitVal = process.waitFor();
				if (exitVal == 0) {
					logger.debug("Success!");
					logger.debug(output.toString());
					bReturn = true;
				}
			} catch (IOException | InterruptedException e) {
				logger.debug("Exception executing 'mv' : " + e.getLocalizedMessage());
				logger.debug("Stacktrace :" + Arrays.toString(e.getStackTrace()));
			}
		}
		return bReturn;
	}
	
	/**
	 * Docker is detected when any line of PID 1's cgroup file contains "/docker/"; any read error
	 * counts as not in Docker.
	 */
	private boolean isRunningOnDocker() {
		boolean bReturn = false;
		try {
			// search the cgroup file of process 1 for a "/docker/" path
			Scanner scanner = new Scanner(new File(pathCgroup));
			while (scanner.hasNextLine()) {
				final String line = scanner.nextLine();
				logger.debug("line : " + line);
				// example: 1:name=systemd:/docker/519419376daf3fb0101770d49be73b33176a541f7c6f85e41fc45e7a133e9263
				// example: 0::/docker/102b2ef73ed43b991eba65d72ea75debb9e612d240c4905afb1aed1abf748e6a
				if (line.contains("/docker/")) {
					bReturn = true;
					logger.debug("Running in Docker environemnt");
					break;
				}
			}
			scanner.close();
		} catch (Exception e) {
			logger.debug("Exception reading file : " + e.getLocalizedMessage());
		}
		return bReturn;
	}
	
	private void cleanupSJPBackups(final File expectedBackupFile) {
		// Delete all other sjp backup files in the directory of the expected backup file
		final String matchString = expectedBackupFile.getName().replaceAll("jvm\\d\\d\\d\\d\\.bck", "jvm\\\\d\\\\d\\\\d\\\\d.bck");
		if (matchString != null) {
			final File SJPBackupDir = expectedBackupFile.getParentFile();
			File [] sjpBackupFiles = SJPBackupDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.matches(matchString);
				}
				
			});
			
			if (sjpBackupFiles != null) {
				for (File backupFile : sjpBackupFiles) {
					// The just-renamed target itself is never deleted.
					if (!backupFile.getAbsolutePath().contentEquals(expectedBackupFile.getAbsolutePath())) {
						logger.info("Deleting backup " + backupFile.getAbsolutePath());
						try {
							delete(backupFile);
						} catch (Exception e) {
							logger.info("Deleting backup " + backupFile.getAbsolutePath() + " failed");
						}
					}
				}
			}
		}
	}
	
	private void makeSJPFixesUninstallable(IFixActionContext context) {
        final String fixID = context.getFixId();
		final File baseTargetDir = context.getTargetInstallation().getBaseDirectory();
		final File fixBackupDir = new File(baseTargetDir, "install/fix/backup");
		final File [] uninstallDirs = fixBackupDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Prefix match on the fix id; directories whose name contains the current fix
					// version are kept.
					return filename.startsWith(fixID);
				}
			});
		
        if (uninstallDirs != null) {
            for (File uninstallDir : uninstallDirs) {
            	if (!uninstallDir.getName().contains(context.getFixVersion())) {
            		makeSJPFixUninstalable(uninstallDir);
                }
            }
        } 
	}
	
	
	private void makeSJPFixUninstalable(File uninstallDir) {
		final File uninstallInstructions = new File(uninstallDir, "uninstall_instructions.txt");
		final File disabledUninstallInstructions = new File(uninstallDir, "uninstall_instructions_disabled.txt");
		
		// Directories without uninstall instructions are left as they are.
		if (uninstallInstructions.exists()) {
			logger.info("File " + uninstallInstructions.getAbsolutePath() + " exists");
			try {
				// Rename the uninstall_instructions.txt file to make the uninstall of the FIX impossible
				// but keep its content under a different name
				logger.debug("Rename " +  uninstallInstructions.toString() + " to " + disabledUninstallInstructions.toString() + 
						": " + uninstallInstructions.renameTo(disabledUninstallInstructions));

				// create an empty placeholder uninstall_instructions.txt
				if (!uninstallInstructions.createNewFile() ) {
					logger.info("Creating file " + uninstallInstructions.getAbsolutePath() + " failed. File exists.");
				}
			} catch (Exception e) {
				logger.info("Creating file " + uninstallInstructions.getAbsolutePath() + " failed");
			}
		}
	}
	
	/** Converts a list of strings to a string with provided strings as delimeter, prefix and a suffix.
	 * 
	 * @param coll Input list of strings.
	 * @param delim Delimeter.
	 * @param prefix Prefix.
	 * @param suffix Suffix.
	 * @return String Merged string.
	 */
	protected String listToString(List<String> coll, String delim, String prefix, String suffix) {
		
		// Null or empty list gives "".
		if (coll == null || coll.isEmpty()) {
			return "";
		}
		
		final StringBuilder sb = new StringBuilder();
		final Iterator<?> it = coll.iterator();
		while (it.hasNext()) {
			sb.append(prefix).append(it.next()).append(suffix);
			if (it.hasNext()) {
				sb.append(delim);
			}
		}
		return sb.toString();
	}
}
