/*
 * Stand-in for the install directory's OSGi profile service (outside code no registry serves):
 * gives the profile helpers of one install directory, by default the one the system property
 * com.zallador.install.root names.
 */
package com.zallador.install.osgi.profiles;

import com.zallador.install.tools.ToolException;

import java.io.File;

public class OSGiProfilesFactory implements IOSGiProfilesFactory {

    private final File installDir;

    /** For the install directory of the system property com.zallador.install.root. */
    public OSGiProfilesFactory() {
        String root = System.getProperty("com.zallador.install.root");
        this.installDir = root == null ? null : new File(root);
    }

    public OSGiProfilesFactory(File installDir) {
        this.installDir = installDir;
    }

    @Override
    public IOSGiUtils getOSGiUtils() throws ToolException {
        if (installDir == null) {
            throw new ToolException("No install directory: com.zallador.install.root is not set");
        }
        return new OSGiUtils(installDir);
    }
}
