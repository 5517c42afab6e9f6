/*
 * Context shared with panels and processors. It gives the target installation and directories, the
 * logger, install or uninstall mode, dialogs to show after install or uninstall, and a few flags.
 */
package com.zallador.fixinstall.framework;

import java.io.File;

public interface ISharedContext {

    String SERVICE_NAME = "com.zallador.fixinstall.framework.ISharedContext";

    IInstallation getTargetInstallation();

    IFixLogger getLogger();

    boolean isInstall();

    boolean isUnInstall();

    File getTargetInstallDir();

    File getSUMInstallDir();

    File getTargetWorkArea();

    void addPostInstallDialog(ActionDialog dialog);

    void addPostUnInstallDialog(ActionDialog dialog);

    boolean isSkipMwsInit();

    boolean getOsgiP2PatchVerify();

    /**
     * The sudo cache flag is the only setting with a setter here, so it can change during a run.
     */
    boolean isSudoCacheClearable();

    void setSudoCacheClearable(boolean sudoCacheClearable);
}
