/*
 * Renames a path under the target installation's base directory from the "from" argument to the
 * "to" argument, and reports the outcome only through the status of the returned response. Blank
 * or missing arguments, a missing source or an existing target each give an error status without
 * any rename. If File.renameTo returns false, the status is an error and a post-install OK dialog
 * is queued. The dialog asks the user to stop processes in the install directory and can carry
 * extra text from "xtraMsg" and "xtraSameSUMMsg". Any exception becomes an error status that holds
 * the exception.
 */
package com.zallador.fixinstall.shared.actions.sjp.actions;

import com.zallador.fixinstall.framework.ActionDialog;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RenameAction implements IFixAction {

	@Override
	public String getName() {
		return "rename";
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {

		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		IFixLogger logger = context.getLogger();

		try {

			final String fromParameter = args.get("from");
			final String toParameter = args.get("to");
			final String argXtraMessage = args.get("xtraMsg");			// additional message argument for error message
			final String argXtraSameSum = args.get("xtraSameSUMMsg");	// additional message only if install location is controller location
			
			// A value of only spaces counts as missing, and both "from" and "to" are required;
			// "xtraMsg" and "xtraSameSUMMsg" are optional.
			if (fromParameter == null || fromParameter.trim().isEmpty() || toParameter == null || toParameter.trim().isEmpty()) {
				logger.error("Wrong arguments");
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", "Wrong arguments"));

			} else {

				final java.io.File installBaseDir = context.getTargetInstallation().getBaseDirectory();
				final java.io.File fromPath = new java.io.File(installBaseDir, fromParameter);
				final java.io.File toPath = new java.io.File(installBaseDir, toParameter);
	
				// The two conditions are tested separately so that both problems can appear in one
				// status text, e.g. "File "a" does not exist. Target "b" already exists.".
				if (!fromPath.exists() || toPath.exists()) {
					String statusText = "";
					if (!fromPath.exists()) {
						statusText = "File \"" + fromPath + "\" does not exist.";
						logger.error(statusText);
					}
					if (toPath.exists()) {
						logger.error("Target \"" + toPath + "\" already exists.");
						// The leading space separates this from the first message; when only the
						// target exists, the status text starts with this space.
						statusText += " Target \"" + toPath + "\" already exists.";
					}
					response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", statusText));
				} else {
					// renameTo is tried once, and a false result is the only failure signal
					// handled here.
					boolean bRenameResult = fromPath.renameTo(toPath);
					if (!bRenameResult) {
						// rename failed
						String statusText = "Renaming failed: " + fromPath.getAbsolutePath() + " to " + toParameter;
						logger.error(statusText);
						response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", statusText));

						final String NL = System.getProperty("line.separator");
						final String targetFixDir = context.getTargetInstallDir().getAbsolutePath();
						final File fileSUMDir = context.getSUMInstallDir();
						
						logger.debug("targetFixDir = " + targetFixDir);
						logger.info("fileSUMDir = " + fileSUMDir);

						// log additional error message parameters if defined
						
						String xtraMessage = "";	
						if (argXtraMessage != null) {
							xtraMessage = argXtraMessage;
						}
						// The extra SUM message is used only when the SUM install directory equals
						// the target install directory. With both arguments set, the result is
						// xtraSameSUMMsg, a line separator, then xtraMsg.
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
						
						// The message is declared final so the anonymous dialog below can capture
						// it.
						final String errorMessage = "Renaming of " + fromPath.getAbsolutePath() + " to " + toPath.getAbsolutePath() + " failed in Fix "
								+ context.getFixId() + ", " + context.getFixVersion() + NL
								+ "Please stop all running processes in directory " + targetFixDir + "." + NL
								+ xtraMessage;
						
						ActionDialog dialog = new ActionDialog() {
							@Override
							public String getMessage() {
								return errorMessage;
							}
						};
						dialog.setType(IFixDialog.Type.OK);
						// The dialog offers only OK, and OK is also the answer recorded when
						// running in silent mode.
						dialog.setSilentModeResponse(IFixDialog.Response.OK);
	
						// The dialog is queued for after installation; the error status set above
						// is what the caller receives now.
						context.addPostInstallDialog(dialog);
					}
				}
			}

		} catch (Exception ex) {
			// For any exception, the status carries the exception's message and the exception
			// itself, not the "Wrong arguments" text that is logged.
			logger.error("Wrong arguments");
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(), ex));
		}
		return response;
	}

	public String getActionMessage(IFixActionContext context, Map<String, String> parameters) {
		return null;
	}
}
