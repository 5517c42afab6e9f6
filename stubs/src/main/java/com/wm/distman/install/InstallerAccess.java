/*
 * Stand-in for the installer's access object (outside code no registry serves): holds the
 * install directory whose products are read and the product registry read from it.
 */
package com.wm.distman.install;

import java.io.File;

public class InstallerAccess {

    /**
     * The level the product records of this stand-in are stored with: its
     * install/products/*.prop files hold their values in plain text.
     */
    public static final int PLAIN_TEXT = 0;

    private File installDir;
    private InstallerProductProps installerProductProps;

    public void setInstallDir(String installDir) {
        this.installDir = new File(installDir);
    }

    File getInstallDir() {
        return installDir;
    }

    public void setInstallerProductProps(InstallerProductProps installerProductProps) {
        this.installerProductProps = installerProductProps;
    }

    /** @return how the product records are stored; this stand-in stores them in plain text. */
    public int getEncryptionLevel() {
        return PLAIN_TEXT;
    }
}
