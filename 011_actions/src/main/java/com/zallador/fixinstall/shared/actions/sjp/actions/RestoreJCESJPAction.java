/*
 * Restores the two JCE policy jars, local_policy.jar and US_export_policy.jar, from a JVM backup
 * directory into base/jvm/jvm/jre/lib/security. A jar is copied only when its computed hash
 * differs from the expected value passed as an argument. The restoreErrorMessage field is
 * rewritten at each stage, so a failure dialog shows the last step that was reached. Missing
 * arguments or an exception queue that dialog and log an error. The status is set to OK only once
 * all three arguments are present, and it is set before any copying.
 */
package com.zallador.fixinstall.shared.actions.sjp.actions;

import com.zallador.fixinstall.core.utils.HashUtil;
import com.zallador.fixinstall.framework.ActionDialog;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.runtime.Status;

public class RestoreJCESJPAction implements IFixAction {

	/**
	 * Holds the text for the failure dialog; every call to execute overwrites it.
	 */
	String restoreErrorMessage = "";
	
	@Override
	public String getName() {
		return "restoreJCESJP";
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {

		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		IFixLogger logger = context.getLogger();
		// This is set first so that the dialog raised for missing arguments shows it.
		setRestoreErrorMessage("Wrong arguments for action RestoreJCESJP");
		
		try {
			
			final String localPolicySHAParameter = args.get("localPolicySHA");
			final String exportPolicySHAParameter = args.get("exportPolicySHA");
			final String jvmBackupDirParameter = args.get("backupDir");

			// Only null counts as missing here, so empty strings are passed on into the path
			// building.
			if (localPolicySHAParameter == null || exportPolicySHAParameter == null || jvmBackupDirParameter == null) {
				setMessageDialog(context);
				logger.error("Wrong arguments");
			} else {
				// OK is set before any copy, so a later exception leaves this status and the
				// failure is reported only by the dialog and the log.
				response.setStatus(Status.OK_STATUS);
				// This text applies if an exception occurs before checkHashAndCopy sets a
				// file-specific message, e.g. while hashing.
				setRestoreErrorMessage("JCE file not found, see logfile for details");
				
				final File installBaseDir = context.getTargetInstallation().getBaseDirectory();
				final Path jvmSecurityPath = Paths.get(installBaseDir.getAbsolutePath(), "jvm", "jvm","jre", "lib", "security");
				logger.debug("jvmSecurityPath = " + jvmSecurityPath.toString());
				
				// backupDir is relative to the base directory, so "jvmBackup" resolves to
				// base/jvmBackup/jre/lib/security.
				final Path jvmBackupSecurityPath = Paths.get(installBaseDir.getAbsolutePath(), jvmBackupDirParameter, "jre", "lib", "security");
				logger.debug("jvmBackupSecurityPath = " + jvmBackupSecurityPath.toString());
				
				// check JCE files in jvmBackupSecurityPath
				Path localPolicyPath = jvmBackupSecurityPath.resolve("local_policy.jar");
				// The local policy jar is handled first, so an exception here skips the export
				// policy jar entirely.
				checkHashAndCopy(context, localPolicyPath, jvmSecurityPath, localPolicySHAParameter);
				Path exportPolicyPath = jvmBackupSecurityPath.resolve("US_export_policy.jar");
				checkHashAndCopy(context, exportPolicyPath, jvmSecurityPath, exportPolicySHAParameter);
			}
		} catch (Exception ex) {
			setMessageDialog(context);
			logger.error("Error copying JCE files: " + ex.getMessage());
			// The commas that join the stack frames are replaced by line separators, which prints
			// roughly one frame per line.
			logger.debug(Arrays.toString(ex.getStackTrace()).replace(",", System.getProperty("line.separator")));
		}
		return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> parameters) {
		return null;
	}

	/**
	 * The current message is copied into a final local variable, so later changes to the field do
	 * not alter a dialog that is already queued.
	 */
	private void setMessageDialog(IFixActionContext context) {
		// add dialog showing the current restore error message
		final String errorMessage = getRestoreErrorMessage();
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

	private void checkHashAndCopy(IFixActionContext context, Path policyFilePath, Path jvmSecurityPath, String parameterSHA) throws NoSuchAlgorithmException, FileNotFoundException, IOException {
		
		IFixLogger logger = context.getLogger();
		// A jar that is absent from the backup is skipped without a log entry or an error.
		if (policyFilePath.toFile().exists()) {
			// compute hash to check for modified jar files
			final String calcLocalPolicySHA = HashUtil.computeHash(new FileInputStream(policyFilePath.toFile()));
			logger.info("SHA hash of " + policyFilePath.toString() + " = " + calcLocalPolicySHA );

			// String.equals is used, so the copy is skipped only if the expected hash matches
			// exactly, including letter case.
			if ( ! parameterSHA.equals(calcLocalPolicySHA)) {
				// file was changed -> copy to jvm folder
				logger.info("copying file " + policyFilePath.toString() + " SHA " + calcLocalPolicySHA + " <> " + parameterSHA );
				// The message is set before Files.copy so that if the copy throws, the dialog
				// names this file and its destination.
				setRestoreErrorMessage("could not copy JCE file " + policyFilePath.toString() + " to " + jvmSecurityPath.toString());
				// REPLACE_EXISTING overwrites any jar of the same name already in the security
				// directory.
				Files.copy(policyFilePath, jvmSecurityPath.resolve(policyFilePath.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public String getRestoreErrorMessage() {
		return restoreErrorMessage;
	}

	public void setRestoreErrorMessage(String restoreErrorMessage) {
		this.restoreErrorMessage = restoreErrorMessage;
	}
	
}
