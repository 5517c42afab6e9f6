/*
 * Extracts a CSP fix into the installation base directory, unless the backup store holds the error
 * file written by CSPCustomBackupAction. When extraction goes ahead, the platform-specific entries
 * of the fix package are unzipped first, then the any-platform entries, and then the phase-4.1
 * files are moved from the backup store into the installation. Any exception becomes an ERROR
 * status that carries it.
 */
package com.zallador.fixinstall.shared.actions.csp.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.shared.actions.csp.utils.CSPUtils;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CSPCustomInstallAction implements IFixAction {

	@Override
	public String getName() {
		 return "CSPCustomInstallAction";
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	/**
	 * Extract the CSP fix into the installation directory, unless the backup step left an error file.
	 */
	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
        File installDir = context.getTargetInstallation().getBaseDirectory();
        context.getLogger().console("CSPCustomInstallAction extracting the CSP fix to " + installDir);
        try {
        	File backupStore = context.getBackupStore();
        	// If the error file exists, nothing is extracted, but the status below is still set to
        	// OK.
        	if (!CSPUtils.doesErrorFileExist(backupStore)) {
				File sourceZip = context.getFixPackage();
				// Both zip names are derived from the same fix package file. Each call below looks
				// up its entry by name.
				String platformSpecificZipname = CSPUtils.getZipFilenameForSpecificPlatform(sourceZip);
				String platformAnyZipname = CSPUtils.getZipFilenameForAnyPlatform(sourceZip);

				// The platform-specific call runs before the any-platform call, and each is given
				// the backup store as well.
				CSPUtils.unZipFixIntoInstallDir(backupStore, sourceZip, platformSpecificZipname, installDir);
				CSPUtils.unZipFixIntoInstallDir(backupStore, sourceZip, platformAnyZipname, installDir);

				// Uses the backup store's path as the source, and runs only after both unzips have
				// finished.
				CSPUtils.movePhase4_1FilesIntoInstallDir(backupStore.getAbsolutePath(), installDir);
        	}
			response.setStatus(Status.OK_STATUS);
		} catch (final Exception ex) {
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(),ex));
		}
        return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return Messages.bind(Messages.CSP_CSPInstallAction_ActionMessage, new Object[]{context.getTargetInstallation().getBaseDirectory()});
	}

}
