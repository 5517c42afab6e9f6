/*
 * Checks whether an Update Manager is present under the install directory and runs the inherited
 * launch only when that check fails, logging any exit code other than OK. The factories supply the
 * install directory, an optional Update Manager folder and credentials. The constructor turns that
 * folder into a launcher path relative to the install directory. When no folder is given, execute
 * falls back to the launcher's own home directory.
 */
package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.internal.FixServiceFacade;
import com.zallador.fixinstall.spm.internal.provision.UpdateManagerExitCodes;
import com.zallador.plm.sd.security.UserCredentials;
import com.wm.distman.install.DistManUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes sure the Update Manager of an installation exists: when it is missing, the launcher
 * installs it from the remote repository set with setRemoteRepoDesc; when it is there, nothing
 * is run.
 */
public class BootstrapUpdateManager extends AbstractUpdateManagerLauncher {
    private File installDir;
    private File sumHomeDir;
    private UserCredentials userCredentials;

    /**
     * @param sumHomeDir the Update Manager folder under installDir, or null for the default one
     */
    private BootstrapUpdateManager(File installDir, File sumHomeDir, UserCredentials userCredentials) {
        this.installDir = installDir;
        this.sumHomeDir = sumHomeDir;
        this.userCredentials = userCredentials;
        if (sumHomeDir != null) {
            // Both paths are made absolute and normalized before relativize, which throws when
            // only one of them is absolute; for example /opt/sag and /opt/sag/SAGUpdateManager
            // give "SAGUpdateManager".
            setSUMLauncherDir(installDir.getAbsoluteFile().toPath().normalize()
                    .relativize(sumHomeDir.getAbsoluteFile().toPath().normalize()).toString());
        }
    }

    public static BootstrapUpdateManager getInstance(File installDir) {
        return getInstance(installDir, null);
    }

    public static BootstrapUpdateManager getInstance(File installDir, File sumHomeDir) {
        // Without a fix service there are no credentials, so getUserCredentials returns null for
        // instances made here.
        return new BootstrapUpdateManager(installDir, sumHomeDir, null);
    }

    public static BootstrapUpdateManager getInstance(FixServiceFacade fixService) {
        return new BootstrapUpdateManager(fixService.getInstallDir(), fixService.getSUMHomeDir(),
                fixService.getUserCredentials());
    }

    @Override
    public List<String> getParams() {
        // The bootstrap passes no extra launcher parameters, and each call returns a new empty
        // list.
        return new ArrayList<>();
    }

    @Override
    public File getInstallDir() {
        return installDir;
    }

    @Override
    String getPlatform() {
        return DistManUtils.pkgString();
    }

    @Override
    protected UserCredentials getUserCredentials() {
        return userCredentials;
    }

    @Override
    public UpdateManagerExitCodes execute() throws FixServiceException {
        // OK stays the result when the Update Manager is already installed and nothing is
        // launched.
        UpdateManagerExitCodes exitCode = UpdateManagerExitCodes.OK;
        File sumHome = sumHomeDir;
        if (sumHome == null) {
            // With no folder given, the home is read from the launcher after its directory name
            // has been initialized.
            initLauncherDirName();
            sumHome = getLauncherHomeDir();
        }
        if (!isUpdateManagerInstalled(sumHome)) {
            exitCode = super.execute();
            // A failed install is only logged here and is returned to the caller rather than
            // thrown.
            if (exitCode != UpdateManagerExitCodes.OK) {
                logger.error("Could not install update manager. Reason: " + exitCode);
            }
        }
        return exitCode;
    }
}
