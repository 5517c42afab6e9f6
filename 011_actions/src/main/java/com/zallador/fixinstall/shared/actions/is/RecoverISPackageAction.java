/*
 * Restores an Integration Server package from the replicate/salvage directory into the packages
 * directory. execute delegates to recoverPackage, which checks that packageName is given and has
 * an entry in salvage, and then recoverFromSalvage moves that entry into place. Any existing
 * package directory is first copied to the backup store and deleted, and it is copied back if the
 * move fails. Failures surface as exceptions that execute turns into an error status.
 */
package com.zallador.fixinstall.shared.actions.is;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.runtime.Status;

/**
 * The action is used to recover an IS package from the salvage
 * directory.
 */
public class RecoverISPackageAction implements IFixAction {

    public String getName() {
        return "recoverISPackage";
    }

    public boolean isSingleton() {
        return false;
    }

    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {

        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

        // The response returned by recoverPackage is discarded; reaching the next line without an
        // exception is what marks success.
        try {
            recoverPackage(context, args);
            response.setStatus(Status.OK_STATUS);

        } catch (Exception ex) {
            response.setStatus(new Status(4, "com.zallador.fixinstall.shared.actions", ex.getMessage(), ex));
        }
        return (response);
    }

    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        return ("Recovering IS Package " + args.get("packageName"));
    }

    /**
     * Recovers the package from salvage directory
     */
    public IFixActionResponse recoverPackage(IFixActionContext context, Map<String, String> args) throws Exception {
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

        String pkgname = null;
        pkgname = args.get("packageName");

        // A null, empty or blank name is rejected before any file access; the message appends the
        // name as given, so a null shows as "null".
        if ((pkgname == null) || (pkgname.trim().length() == 0)) {
            throw new Exception("PKGS_MISSING_PACKAGE" + pkgname);
        }

        String[] list = getPkgSalvageDir(context, pkgname).list();

        Vector<String> v = new Vector<String>();

        for (String element : list) {
            v.addElement(element);
        }

        // The name must equal a salvage entry exactly, including letter case, because
        // Vector.contains compares with equals.
        if (!v.contains(pkgname)) {
            throw (new Exception("PKGS_NOT_EXIST_IN_SALVAGE" + pkgname));
        }

        boolean success = recoverFromSalvage(context, pkgname);

        if (!success) {
            throw (new Exception("package could not be recovered from Salvage: " + pkgname));
        }

        response.setStatus(Status.OK_STATUS);

        return response;
    }

    private static File getPkgSalvageDir(IFixActionContext context, String packageName) {
        String componentDir;
        // The component choice matches the install action: InfrastructureDC only for WmBrokerDC or
        // WmISDC on the InfrastructureDC product, and IntegrationServer otherwise.
        if (context.getTargetProduct().getId().equals("InfrastructureDC") && ("WmBrokerDC".equals(packageName) ||
             "WmISDC".equals(packageName))){
		     componentDir = "InfrastructureDC";
	     } else {
		     componentDir = "IntegrationServer";
	     }
	     File salvageDir = new File(context.getTargetInstallation().getBaseDirectory(),
                                      componentDir + File.separator +
                                      "replicate" + File.separator +
                                      "salvage");

        return (salvageDir);
    }

    private static File getPackageDir(IFixActionContext context, String packageName) {

	    String componentDir;
        if (context.getTargetProduct().getId().equals("InfrastructureDC") && ("WmBrokerDC".equals(packageName) ||
             "WmISDC".equals(packageName))){
		     componentDir = "InfrastructureDC";
	     } else {
		     componentDir = "IntegrationServer";
	     }
	     File packageDir = new File(context.getTargetInstallation().getBaseDirectory(),
                	componentDir + File.separator + "packages");

        return (packageDir);
    }

    private static boolean recoverFromSalvage(IFixActionContext context, String pkgname) throws IOException {
        IFixLogger logger = context.getLogger();
        File salvage = new File(getPkgSalvageDir(context, pkgname), pkgname);
        File pkgdir = new File(getPackageDir(context, pkgname), pkgname);
        // The current package is parked here, under the package name, while the salvaged copy
        // replaces it.
        File temp = new File(context.getBackupStore(), pkgname);

        if (pkgdir.exists()) { // if it exists, back it up
            // If this backup fails, the existing package is left untouched and the IOException
            // reaches execute as an error status.
            if (!CopyDirectoryAction.copyDirectory(pkgdir, temp, logger, false)) {
                throw new IOException("package could not be backed up: " + pkgname);
            }
            DeleteDirectoryAction.deleteDirectory(pkgdir);
        }

        // A rename is tried first; if it fails, the salvage folder is copied and then deleted, and
        // success follows the result of that delete.
        boolean success = salvage.renameTo(pkgdir);

        if (!success) {
            if (CopyDirectoryAction.copyDirectory(salvage, pkgdir, logger, false)) {
                success = DeleteDirectoryAction.deleteDirectory(salvage);
            }
        }

        // On success the parked copy is discarded; on failure it is copied back, and it is deleted
        // only if that copy succeeds. A false return makes recoverPackage throw.
        if (success) {
            DeleteDirectoryAction.deleteDirectory(temp);
        } else {
            if (CopyDirectoryAction.copyDirectory(temp, pkgdir, logger, false)) {
                DeleteDirectoryAction.deleteDirectory(temp);
            }
        }

        return (success);
    }
}
