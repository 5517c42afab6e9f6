/*
 * Runs the Update Manager's fix-backup cleanup as an external process, using the launch steps
 * inherited from AbstractUpdateManagerLauncher. The instance takes the install directory and
 * credentials from the fix service, and the Update Manager home directory from setSumHomeDir.
 * execute runs the process only when that home directory holds an Update Manager. After a
 * successful run it also requires the cleanup configuration file to exist.
 */
package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.IFixService;
import com.zallador.fixinstall.spm.internal.provision.UpdateManagerExitCodes;
import com.zallador.plm.sd.security.UserCredentials;
import com.wm.distman.install.DistManUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class FixesBackUpUpdateManager extends AbstractUpdateManagerLauncher {
    private File installDir;
    private File sumHomeDir ;
    private String platform;
    private UserCredentials userCredentials;

    /**
     * sumHomeDir is not set here, so it stays null until setSumHomeDir is called.
     */
    private FixesBackUpUpdateManager(IFixService fixService) {
        installDir = fixService.getInstallDir();
        userCredentials = fixService.getUserCredentials();
    }

    public static FixesBackUpUpdateManager getInstance(IFixService fixService) {
        return new FixesBackUpUpdateManager(fixService);
    }

    @Override
    public List<String> getParams() {
        final List<String> params = new ArrayList<>();
        // The flag and its value go in as two separate command-line arguments.
        params.add("-fixBackupCleanup");
        params.add("true");
        return params;
    }

    @Override
    public File getInstallDir() {
        return installDir;
    }

    @Override
    String getPlatform() {
        // Falls back to the DistManUtils package string when no platform is held.
        return (platform != null ? platform : DistManUtils.pkgString());
    }

    @Override
    protected UserCredentials getUserCredentials() {
        return userCredentials;
    }

    @Override
    public UpdateManagerExitCodes execute() throws FixServiceException {
        UpdateManagerExitCodes exitCode = UpdateManagerExitCodes.OK;
        // The launcher runs the cleanup only where the Update Manager is installed. If it is
        // missing, OK is returned without running anything.
        if (isUpdateManagerInstalled(sumHomeDir)) {
            exitCode = super.execute();
            if (exitCode != UpdateManagerExitCodes.OK) {
                logger.error("Could not clean up fix backups. Reason: " + exitCode);
                // A failing run is never returned to the caller: every exit code other than OK
                // becomes an exception with code 4002.
                throw new FixServiceException("Could not clean up fix backups. Reason " + exitCode, 4002);
            }
            
            //the cleanup ran successfully. Now check if fix_backup_cleanup.cnf file is there            
            File backUpConfFile = new File(getLauncherHomeDir(), "UpdateManager/conf/fix_backup_cleanup.cnf");            
            // Even after an OK exit, a missing configuration file is a failure. The file is looked
            // up under the launcher home directory, not under sumHomeDir.
            if (!backUpConfFile.exists()) {
                throw new FixServiceException("Could not find fixes backup configuration file in the following location: " + backUpConfFile.getAbsolutePath());                
            } 
        }
        return exitCode;
    }

    @Override
    List<String> constructParams() throws FileNotFoundException {
        List<String> params = new ArrayList<String>();
        // The start command must come first, with the cleanup options appended after it.
        params.addAll(getStartCommand());
        params.addAll(getParams());       
        return params;
    }
    
    @Override
    ProcessBuilder constructBuilder(List<String> command, File file) {
        ProcessBuilder pb = constructBuilderParameters(command);
        // Runs in the install directory, with stderr merged into stdout and all output written to
        // the given file.
        return pb.directory(getInstallDir()).redirectErrorStream(true).redirectOutput(file);
    }

    public File getSumHomeDir() {
    	return sumHomeDir;
    }

    
    /**
     * Set this before execute, because execute reads it to decide whether to run at all.
     */
    public void setSumHomeDir(File sumHomeDir) {
    	this.sumHomeDir = sumHomeDir;
    }
}
