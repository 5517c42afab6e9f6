/*
 * Checks for and starts the Update Manager kept in the "SAGUpdateManager" folder under the
 * configured install directory, reducing each outcome to a boolean. Both methods resolve the same
 * two directories from Settings, run a helper and compare its exit code against accepted values. A
 * FixServiceException is logged with its message and turned into false; other exceptions propagate
 * to the caller.
 */
package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.IUpdateManagerStarter;
import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.internal.provision.UpdateManagerExitCodes;
import com.zallador.fixinstall.spm.internal.util.BootstrapUpdateManager;
import com.zallador.fixinstall.spm.internal.util.UpdateManagerExecutor;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.plm.sd.common.logger.Logger;

import java.io.File;

public class UpdateManagerStarter implements IUpdateManagerStarter {
    private static final Logger logger =
            LoggerFactory.getLogger(UpdateManagerStarter.class);

    public boolean startUpdateManagerHeadless() {
        try {
            UpdateManagerExecutor updateManagerExecutor = new UpdateManagerExecutor.Builder()
                    .setInstallDirectory(new File(Settings.getInstallDir()))
                    .setUpdateManagerHome(
                            new File(Settings.getInstallDir(), "SAGUpdateManager"))
                    .build();
            UpdateManagerExitCodes updateManagerStartExitCode = updateManagerExecutor
                    .startHeadless();
            // An already-running manager counts as success alongside a fresh start, so calling
            // this again after a successful start still returns true.
            return (updateManagerStartExitCode == UpdateManagerExitCodes.OK_UPDATE_MANAGER_IS_RUNNING)
                    || (updateManagerStartExitCode == UpdateManagerExitCodes.OK);
        } catch (FixServiceException e) {
            logger.error("Cannot start Update Manager because: " + e.getMessage());
            return false;
        }

    }

    public boolean isUpdateManagerExist() {
        try {
            File installDir = new File(Settings.getInstallDir());
            File sumHome = new File(Settings.getInstallDir(), "SAGUpdateManager");
            // Unlike the start path, only the OK exit code means the manager exists; any other
            // code returns false without being logged.
            BootstrapUpdateManager bootstrapUpdateManager =
                    BootstrapUpdateManager.getInstance(installDir, sumHome);
            final UpdateManagerExitCodes bootstrapUpdateManagerExitCode =
                    bootstrapUpdateManager.execute();
            return bootstrapUpdateManagerExitCode == UpdateManagerExitCodes.OK;
        } catch (FixServiceException e) {
            logger.error("Update manager is not installed because " + e.getMessage());
            return false;
        }
    }
}
