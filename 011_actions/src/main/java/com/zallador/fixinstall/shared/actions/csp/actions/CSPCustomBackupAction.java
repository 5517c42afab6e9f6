/*
 * Backs up a CSP installation before a fix is applied. It copies cspconfigurator and retrieval.xml
 * into the backup store, zips the installation there as CSP_ORIGINAL.zip, then deletes the
 * installation's CSP directory. On success it adds a restoreCSP uninstall instruction that points
 * at the zip. On any failure it writes an error file into the backup store, shows an OK dialog and
 * sets an error status. CSPCustomInstallAction checks for that error file and skips extraction
 * when it is present, so this action has to run before the install action.
 */
package com.zallador.fixinstall.shared.actions.csp.actions;

import com.zallador.fixinstall.framework.ActionDialog;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.shared.actions.csp.utils.CSPConstants;
import com.zallador.fixinstall.shared.actions.csp.utils.CSPUtils;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CSPCustomBackupAction implements IFixAction {

	@Override
	public String getName() {
		 return "CSPCustomBackupAction";
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		File installDir = context.getTargetInstallation().getBaseDirectory();
		String absolutePath = installDir.getAbsolutePath();

		try {
			// Both paths are built by appending the constants directly to the installation's
			// absolute path.
			File cspServerDir = new File(absolutePath+CSPConstants.CSP_SERVER_PATH);
			File retrievalDir = new File(absolutePath+CSPConstants.CSP_SERVER_SETUP_CUSTOMER_BASE_PATH);
			File backupDir = context.getBackupStore();

            context.getLogger().console(
					"CSPCustomBackupAction:  1) Zipping up the contents of " +
                    installDir + ", 2) extracting cspconfigurator and retrieval.xml from " +
                    installDir + ", and 3) copying both (1) and (2) to " + backupDir.getAbsolutePath());
			if (cspServerDir.exists()) {
				// A missing cspconfigurator is only logged, and the backup goes on.
				if (!CSPUtils.copyPassedinFilenameToBackupDir("cspconfigurator", backupDir, cspServerDir))
                    context.getLogger().console("CSPCustomBackupAction: Backing up cspconfigurator.[bat|sh]; nothing to copy; continuing.");
                // If retrievalDir does not exist, the copy is never attempted because of
                // short-circuit evaluation. The same message is logged whether the directory is
                // missing or the copy returns false.
                if (!retrievalDir.exists() || !CSPUtils.copyPassedinFilenameToBackupDir("retrieval.xml", backupDir, retrievalDir))
                    context.getLogger().console("CSPCustomBackupAction: Backing up retrieval.xml; nothing to copy; continuing.");

				// The zip is made before anything is deleted, so a failed delete can be undone
				// from it.
				if (CSPUtils.copyCSPInstallDirAsAZipfileToBackupDir(backupDir, installDir))
                {
				    // Delete the installation's CSP directory.
					String deleteResults = null;
					// deleteCSPInstallDir returns null on success and a description of the failure
					// otherwise. That text goes into the error message further down.
					if ((deleteResults = CSPUtils.deleteCSPInstallDir(new File(absolutePath+File.separator+"CSP"))) == null) {
						response.setStatus(Status.OK_STATUS);
						IInstruction instructionRestore = FixFrameworkUtil.createInstruction("restoreCSP");
						// CSPCustomRestoreAction reads this as args.get("source"). The value is
						// backupDir/CSP_ORIGINAL.zip, the same file named in the failure branch.
						instructionRestore.addArg("source", backupDir.getAbsolutePath() + File.separator + "CSP" + "_ORIGINAL" + ".zip");
						response.addUnInstallInstruction(instructionRestore);
					}
					else {
                        // The CSP directory could not be removed: put the original content back from the zip.
                        CSPUtils.restoreCSPInstallDirFromBackupDir(new File(backupDir, "CSP_ORIGINAL.zip"), installDir);
                        String msg=Messages.bind(Messages.CSP_CSPCustomBackupAction_DeleteInstallDir_Error, new Object[]{deleteResults});
                        // The helper sets the error status, so the response never becomes OK on
                        // this path.
                        createErrorFile_ShowDialog_SetResponse(backupDir, response, msg);
					}
				}
				else
					{
                    String msg=Messages.bind(Messages.CSP_CSPCustomBackupAction_ZipCreationError, new Object[]{absolutePath+File.separator+"CSP"});
						createErrorFile_ShowDialog_SetResponse(backupDir, response, msg);
					}
			} else {
				// No CSP directory: warn, but still provide the uninstall instruction with the response.
                String msg=Messages.bind(Messages.CSP_CSPCustomBackupAction_InstallDirWOCSPDirWarning, new Object[]{absolutePath});
				createErrorFile_ShowDialog_SetResponse(backupDir, response, msg);
				// Unlike the success path, this instruction carries no "source" argument.
				IInstruction instruction = FixFrameworkUtil.createInstruction("restoreCSP");
				response.addUnInstallInstruction(instruction);
			}
		} catch (Exception ex) {
			// Only a FileNotFoundException whose message contains the known fragment gets the
			// zip-access dialog. Every other exception gets no dialog, only the error file and the
			// status.
			if (ex instanceof FileNotFoundException && ex.getMessage().contains(Messages.CSP_CSPCustomBackupAction_ZipAccessWarning_ExceptionMsgContents))
			{
			   String msg=Messages.bind(Messages.CSP_CSPCustomBackupAction_ZipAccessWarning, new Object[]{"CSP_ORIGINAL.zip"});
				showDialog(msg);
			}
			// Nested so that a failure while writing the error file is only logged and does not
			// replace the original exception's status.
			try {
				CSPUtils.createErrorFile(context.getBackupStore());
			} catch (Exception errorFileEx) {
				context.getLogger().console("CSPCustomBackupAction: Could not create the error file: " + errorFileEx.getMessage());
			}
			// The status carries the original exception, not any exception from the error-file
			// step.
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(),ex));
		}
		return response;
	}

    // Marks the backup with an error file; shows the message and sets it as the error status if that succeeded.
    private void createErrorFile_ShowDialog_SetResponse(File backupDir, IFixActionResponse response, String msg) throws IOException  {
		// If the error file cannot be created, no dialog is shown and the status gets a fixed text
		// instead of msg.
		if (!CSPUtils.createErrorFile(backupDir))
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", "CREATE EXCEPTION OR MSG"));
		else {
        showDialog(msg);
        response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", msg ));
		}
	}

	/**
	 * Shows msg in an OK-type ActionDialog. The anonymous subclass captures msg, which works
	 * because the parameter is effectively final.
	 */
	private void showDialog(String msg)
	  {
		ActionDialog dialog = new ActionDialog() {
	      public String getMessage()
	      {
	        return msg;
	      }
	    };
        dialog.setType(IFixDialog.Type.OK);
        dialog.open();
	  }

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		// The message is bound with two values: the installation base directory and the backup
		// store's absolute path.
		return Messages.bind(Messages.CSP_CSPBackupAction_ActionMessage, new Object[]{context.getTargetInstallation().getBaseDirectory(),context.getBackupStore().getAbsolutePath()});
	}

}
