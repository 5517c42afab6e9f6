/*
 * Holds install and uninstall details for plugins that add dialogs to the Actions panel. Plain
 * fields are filled in through setters and returned unchanged by the getters. Several queries are
 * delegated to AppContext and Settings. Install dialogs go into AppContext's post-processed dialog
 * list; uninstall dialogs are dropped.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.framework.ActionDialog;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstallation;
import com.zallador.fixinstall.framework.ISharedContext;

import java.io.File;

/**
 * Shared context made available to plugins that contribute dialogs
 * to the Actions panel during install and uninstall.
 *
 */
public class SharedContext implements ISharedContext {

    /**
     * Package-private fields start as null or false until the install code calls the setters.
     */
    IInstallation targetInstallation;
    IFixLogger logger;
    boolean install;
    boolean unInstall;
    boolean sudoCacheClearable;
    File targetInstallDir;
    File targetWorkArea;


    /**
     * Source of the MWS-init and p2 patch-verify flags, and target of added install dialogs.
     */
    AppContext appContext;

    public SharedContext(AppContext appContext) {
        super();
        this.appContext = appContext;
    }

    @Override
    public IInstallation getTargetInstallation() {
        return targetInstallation;
    }

    public void setTargetInstallation(IInstallation targetInstallation) {
        this.targetInstallation = targetInstallation;
    }

    @Override
    public IFixLogger getLogger() {
        return logger;
    }

    public void setLogger(IFixLogger logger) {
        this.logger = logger;
    }

    @Override
    public boolean isInstall() {
        return install;
    }

    public void setInstall(boolean install) {
        this.install = install;
    }

    @Override
    public boolean isUnInstall() {
        return unInstall;
    }

    public void setUnInstall(boolean unInstall) {
        this.unInstall = unInstall;
    }

    @Override
    public File getTargetInstallDir() {
        return targetInstallDir;
    }

    @Override
    public File getTargetWorkArea() {
        return targetWorkArea;
    }

    public void setTargetInstallDir(File targetInstallDir) {
        this.targetInstallDir = targetInstallDir;
    }

    public void setTargetWorkArea(File targetWorkArea) {
        this.targetWorkArea = targetWorkArea;
    }

    @Override
    public void addPostInstallDialog(ActionDialog dialog) {
        // Added to AppContext's post-processed tree dialogs, where the install flow picks them up.
        appContext.addPostProcessedTreeDialog(dialog);

    }

    /**
     * Accepts the dialog but keeps no reference, so uninstall dialogs never reach the Actions
     * panel.
     */
    @Override
    public void addPostUnInstallDialog(ActionDialog dialog) {
        //install only now

    }

    @Override
    public File getSUMInstallDir() {

        // The installation directory is taken as the parent of the home directory from Settings,
        // one level up.
        return new File(Settings.getSumHomeDir()).getParentFile();
    }

    @Override
    public boolean isSkipMwsInit() {
        return appContext.isSkipMwsInit();
    }

    @Override
    public boolean getOsgiP2PatchVerify() {
        return appContext.getOsgiP2PatchVerify();
    }

    @Override
    public boolean isSudoCacheClearable() {
        return sudoCacheClearable;
    }

    @Override
    public void setSudoCacheClearable(boolean sudoCacheClearable) {
        this.sudoCacheClearable = sudoCacheClearable;
    }
}
