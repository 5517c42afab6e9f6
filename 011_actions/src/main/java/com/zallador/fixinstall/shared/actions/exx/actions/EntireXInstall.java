/*
 * Updates an EntireX installation from a zip. When restartBrokers is set and the broker or admin
 * tools package is present, it asks the user, stops the running brokers, extracts the files and
 * then starts the brokers again. Extraction checks for locked files first and copies each matching
 * entry under the target directory. During install it also backs up overwritten files and records
 * uninstall instructions: this same action on the backup zip, or a delete for files that were new.
 * The restartBrokers field is set in execute and read by extractFiles, so execute must run first.
 */
package com.zallador.fixinstall.shared.actions.exx.actions;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstallation;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.shared.actions.exx.utils.EntireXUtils;
import com.zallador.fixinstall.shared.actions.shared.util.SharedUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class EntireXInstall implements IFixAction {

	public static final String ACTION_NAME = "exx.install";

	/**
	 * Argument name. "true" or "yes", in any case, turns broker handling on; the value is copied
	 * into each uninstall instruction so that the restore also restarts brokers.
	 */
	public static final String RESTART_BROKERS = "restartBrokers";
	
	
	private IFixLogger logger;
	
	/**
	 * Shared between execute and extractFiles; each execute call overwrites it before extraction
	 * starts.
	 */
	private boolean restartBrokers=false;

	@Override
	public String getName() {
		return ACTION_NAME;
	}

	public boolean isSingleton() {
		return false;
	}

/**
 * 1. stop all brokers (if restartBrokers is set) 2. extract the files 3. restart all
 * broker instances (if restartBrokers is set)
 */
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args)	{
		
		logger = context.getLogger();
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

		IInstallation install = context.getTargetInstallation();
		
		// EntireX subdirectory with a trailing separator, e.g. base "/opt/inst" gives
		// "/opt/inst/EntireX/"; every broker start and stop call works from this path.
		String entireXDirString = install.getBaseDirectory().getPath() + File.separator + "EntireX" + File.separator;
		
		
		
		String s_restart = args.get(RESTART_BROKERS);
		restartBrokers = s_restart != null && (s_restart.equalsIgnoreCase("true") || s_restart.equalsIgnoreCase("yes"));
		
		//Check if broker or admin tools are installed
		
		boolean entireXBrokerInstalled = false;
		boolean entireXAdminToolsInstalled = false;
		
		if (restartBrokers)
		{
			
			
			entireXBrokerInstalled = EntireXUtils.checkPackageInstalled(install.getBaseDirectory().getPath(), "EntireXBroker", context);
			entireXAdminToolsInstalled = EntireXUtils.checkPackageInstalled(install.getBaseDirectory().getPath(), "EntireXAdminTools", context);
			
			// Broker handling is skipped entirely when neither package is installed, even with
			// restartBrokers set.
			if (entireXBrokerInstalled || entireXAdminToolsInstalled)
			{
				// Show dialog			
				String message = "All running EntireX brokers of this installation will be stopped during the update process";
				logger.console("Dialog: " + message);
				
				// Cancel returns CANCEL_STATUS before anything is stopped or extracted.
				IFixDialog.Response dialogResponse = EntireXUtils.showDialog(message, IFixDialog.Type.OK_CANCEL, IFixDialog.Response.OK);
				
				if (dialogResponse==IFixDialog.Response.CANCEL)
				{
					response.setStatus(Status.CANCEL_STATUS);
					return response;
				}
				
				// The admin broker is started first, all brokers are stopped while it runs, and
				// then it is stopped itself, leaving no broker running during extraction.
				logger.console("Starting Admin Broker");
				EntireXUtils.startEtbAdmBrokers(entireXDirString, false, context);
				
				
				
				logger.console("Stopping all brokers");
				EntireXUtils.stopAllBrokers(entireXDirString, false, context);
				
				logger.console("Stopping Admin broker");
				EntireXUtils.stopEtbAdmBrokers(entireXDirString, false, context);
				
				// On AIX, library files that are still held after the brokers stop are released
				// here, before extraction overwrites them.
				if (SharedUtils.isAIX())
				{
					// Free the blocked library files before extracting
					logger.console("Unblocking the library files (aix)");
					EntireXUtils.freeBlockedLibrariesOnAix(context);
				}
			}
		}
		
		// Extract the files
		
		response = extractFiles(context, args);
		
		// By this point response holds the extraction result. Brokers are restarted whether
		// extraction succeeded or not, and the restart does not change that status.
		if (restartBrokers)
		{
			if (entireXBrokerInstalled || entireXAdminToolsInstalled)
			{
				logger.console("Starting Admin Broker");
				// All brokers are started only when the admin broker starts; otherwise they stay
				// down and a console line records it.
				boolean result = EntireXUtils.startEtbAdmBrokers(entireXDirString, false, context);
			
				if (result)
				{
					logger.console("Starting all brokers");
					EntireXUtils.startAllBrokers(entireXDirString, false, context);
				}
				else
				{
					logger.console("Admin Broker is not active");
				}
			}
		}
		
									
		
		return response;

	}
	
	
	/**
	 * Extracts the matching entries of the source zip into the target directory. It returns
	 * OK_STATUS, or ERROR when files are locked or any step throws. Source defaults to the fix
	 * package and target to the installation base directory, which must already exist.
	 */
	private IFixActionResponse extractFiles(IFixActionContext context, Map<String, String> args)
	{
		String include = args.get("include");
		String exclude = args.get("exclude");
		String source = args.get("source");
		String target = args.get("target");
		String preservePermission = args.get("preservePermission");
		String flatExecutePermission = args.get("flatExecutePermission");
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		// Holds the name of the last finished entry, which is appended to an error message; if the
		// first entry fails it stays empty.
		String tmpName = "";
		try {
			File sourceZip = null;
			if (source == null) {
				sourceZip = context.getFixPackage();
			} else {
				sourceZip = new File(source);
			}

			File targetDir = null;
			if (target == null) {
				targetDir = context.getTargetInstallation().getBaseDirectory();
			} else {
				targetDir = new File(target);
			}

			if (!targetDir.exists()) {
				throw new Exception("Target dir not exist "
						+ targetDir.getAbsolutePath());
			}

			// Include defaults to every entry. One include pattern and at most one exclude pattern
			// are passed to EntireXUtils.match.
			if (include == null) {
				include = "**/*";
			}

			String[] includes = { include };
			
			String[] excludes = null;
			if (exclude != null) {
				excludes = new String[] { exclude };
			}

			// Each flag needs "true" (parseBoolean gives false for null) and a UNIX host. Flat
			// wins: with both true on UNIX, flat is used and preserve is turned off.
			boolean unixFlatExecutePermission = Boolean.parseBoolean(flatExecutePermission);
			unixFlatExecutePermission = unixFlatExecutePermission
					&& DistManUtils.isUNIX();

			boolean unixPreservePermission = Boolean
					.parseBoolean(preservePermission);
			unixPreservePermission = unixPreservePermission
					&& DistManUtils.isUNIX() && !unixFlatExecutePermission;

			logger.console("Extracting files to "
					+ context.getTargetInstallation().getBaseDirectory());

			ZipFile zipFile = new ZipFile(sourceZip);
			
			// The lock check runs before any file is written, so a locked target leaves the
			// installation unchanged.
			if (!EntireXUtils.checkLockedfiles(context, zipFile, targetDir, excludes, includes))
			{
				// Files are locked
				logger.console("Extracting files was been cancelled.");
				response.setStatus(new Status(IStatus.ERROR,
						"com.zallador.fixinstall.shared.actions", 
						"The files could be being used by other process"));

				return response;
			}

			Enumeration<ZipEntry> entries = zipFile.getEntries();
			// The first entry is read unconditionally; a zip with no entries throws here and ends
			// as an ERROR status through the catch block.
			ZipEntry zipEntry = entries.nextElement();

			CommonFileUtil.FilesBackupPerformer backupPerformer = new CommonFileUtil.FilesBackupPerformer(
					context);
			backupPerformer.initialize();

			Collection<IInstruction> instructions = new ArrayList<IInstruction>();
	
			
			while (zipEntry != null) {
				String name = zipEntry.getName();

				if (EntireXUtils.match(name, includes, excludes)) {
					File file = new File(targetDir, zipEntry.getName());
					// Canonical paths stop entries such as "../x" from writing outside the target.
					// The action fails at the first such entry, and entries written before it stay
					// in place.
					if (!isInsideDirectory(targetDir, file)) {
						throw new RuntimeException(
								"Entry is outside the target directory: " + name);
					}

					if (zipEntry.isDirectory()) {

						if (!file.exists()) {
							if (!file.mkdirs()) {
								throw new RuntimeException(
										"Failed to create directory "
												+ file.getAbsolutePath());
							}
						}

					} else {
						// Uninstall instructions are recorded only during install. An existing
						// file is backed up and later restored from the backup zip; a new file is
						// later deleted by its entry name. Outside install mode, files are simply
						// overwritten.
						if (context.isInstall()) {
							if (file.exists()) {
								backupPerformer.backup(file);
								IInstruction instruction = FixFrameworkUtil
										.createInstruction(ACTION_NAME);
								instruction.addArg("source", backupPerformer
										.getBackupZipFile().getAbsolutePath());
								instruction.addArg(RESTART_BROKERS, ""+restartBrokers);
								instructions.add(instruction);
							} else {
								IInstruction instruction = FixFrameworkUtil
										.createInstruction("delete");
								instruction.addArg("file",
										zipEntry.getName());
								instructions.add(instruction);
							}
						}
						// The parent may not exist yet when no directory entry has created it.
						File dir = file.getParentFile();
						if (!dir.exists()) {
							if (!dir.mkdirs()) {
								throw new RuntimeException(
										"Failed to create directory "
												+ dir.getAbsolutePath());
							}
						}

						FileOutputStream os = new FileOutputStream(file);
						int len = 0;
						byte buf[] = new byte[1024];
						InputStream in = zipFile.getInputStream(zipEntry);
						while ((len = in.read(buf, 0, buf.length)) != -1) {
							os.write(buf, 0, len);
						}
						os.close();
						in.close();
						// Each extracted file keeps the zip entry's timestamp and then gets
						// execute permission according to the two flags computed above.
						CommonFileUtil.lastModified(file, zipEntry.getTime());
						CommonFileUtil.setFileExecutePermission(file,
								unixPreservePermission, unixFlatExecutePermission);

					}
				}

				if (entries.hasMoreElements()) {
					zipEntry = entries.nextElement();
				} else {
					zipEntry = null;
				}
				tmpName = name;
			}

			zipFile.close();

			if (backupPerformer.getBackupZipFile().exists()) {
				IInstruction instruction = FixFrameworkUtil
						.createInstruction(ACTION_NAME);
				instruction.addArg("source", backupPerformer.getBackupZipFile()
						.getAbsolutePath());
			}

			backupPerformer.close();

			response.setStatus(Status.OK_STATUS);

			// Only in install mode do the collected instructions become this response's uninstall
			// steps.
			if (context.isInstall()) {
				response.setUnInstallInstruction(instructions);

			}

		} catch (Exception ex) {
			response.setStatus(new Status(IStatus.ERROR,
					"com.zallador.fixinstall.shared.actions", ex.getMessage()
							+ tmpName, ex));
		}

		return response;

	}

	/**
	 * Compares canonical paths, which resolves "..". The separator is appended so that a sibling
	 * with a shared prefix is rejected: for dir "/opt/inst", "/opt/inst2/a" fails while
	 * "/opt/inst/a" and the directory itself pass.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws java.io.IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(dirPath)) {
			return true;
		}
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.startsWith(prefix);
	}

	public String getActionMessage(IFixActionContext context, Map<String, String> args) {

		String include = args.get("include");
		
		if (include == null)
		{
			include = "**/*";
		}

		return "Extracting " + include + " to "
				+ context.getTargetInstallation().getBaseDirectory();
	}

}
