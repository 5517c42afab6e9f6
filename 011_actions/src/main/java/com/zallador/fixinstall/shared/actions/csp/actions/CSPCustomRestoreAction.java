/*
 * Undoes CSPCustomBackupAction when a fix is uninstalled. It deletes the CSP directory under the
 * installation base directory, then unzips the backup zip named by the "source" argument into that
 * base directory. If the delete fails, it shows an OK dialog, sets an error status and skips the
 * restore. Exceptions become an ERROR status that carries them.
 */
package com.zallador.fixinstall.shared.actions.csp.actions;

import com.zallador.fixinstall.framework.ActionDialog;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.shared.actions.csp.utils.CSPUtils;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CSPCustomRestoreAction implements IFixAction {

	@Override
	public String getName() {
		// This name matches the "restoreCSP" instruction that CSPCustomBackupAction adds, which is
		// how that instruction reaches this action.
		return "restoreCSP";
	}

	@Override
	public boolean isSingleton() {
		return false;
	}
	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		// CSPCustomBackupAction sets this to the path of CSP_ORIGINAL.zip in the backup store.
		String source = args.get("source");
		try {
			//1) Get the target installation dir and attempt to delete the CSP dir.
			//  1a) If that fails, pop up a dialog and return.
			//2) Else, unzip the backup zip (source) to the target installation dir.
			File installDir = context.getTargetInstallation().getBaseDirectory();
			String deleteResults = null;
			// A non-null result is the description of the delete failure, and it is bound into the
			// dialog and status message.
			if ((deleteResults = CSPUtils.deleteCSPInstallDir(new File(installDir.getAbsolutePath()+File.separator+"CSP"))) != null)
			{
				String msg=Messages.bind(Messages.CSP_CSPCustomRestoreAction_UninstallOfFixFailed, new Object[]{deleteResults});
				showDialog(msg);
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", msg));
			}
			else {
				// Runs only after the delete succeeded, so the backup contents are unpacked
				// without being mixed with the fix's files.
				CSPUtils.restoreCSPInstallDirFromBackupDir(new File(source), installDir);
				response.setStatus(Status.OK_STATUS);
			}
		} catch (Exception ex) {
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(),ex));
		}
		return response;
	}

	  /**
	   * Same OK-type dialog as in the backup action. Here msg is declared final.
	   */
	  private void showDialog(final String msg)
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
		return Messages.bind(Messages.CSP_CSPRestoreAction_ActionMessage, new Object[]{context.getTargetInstallation().getBaseDirectory()});
	}

}
