/*
 * Mutable holder that pairs a profile directory and its p2 profile name, both fixed at
 * construction, with a timestamp and queryable installable units that stay null until set.
 */
package com.zallador.fixinstall.shared.actions.osgi.actions;

import java.io.File;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryable;

public class Profile {
    private final File profileDir;
    private final String p2ProfileName;
    /**
     * Boxed Long, so null means no timestamp has been assigned yet.
     */
    private Long timestamp;
    /**
     * Installable units of this profile, assigned later through setInstallableUnits.
     */
    private IQueryable<IInstallableUnit> ius;

    public Profile(File profileDir, String p2ProfileName) {
        this.profileDir = profileDir;
        this.p2ProfileName = p2ProfileName;
    }

    public File getProfileDir() {
        return profileDir;
    }

    public String getP2ProfileName() {
        return p2ProfileName;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public IQueryable<IInstallableUnit> getInstallableUnits() {
        return ius;
    }

    public void setInstallableUnits(IQueryable<IInstallableUnit> ius) {
        this.ius = ius;
    }

}
