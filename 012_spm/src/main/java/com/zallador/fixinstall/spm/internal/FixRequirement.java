/*
 * Wraps a p2 requirement as a name plus a version range, reading the requirement's
 * match-expression parameters by position: name at 0, minimum version at 2, maximum at 3. All
 * values are fixed at construction and returned unchanged by the getters.
 */
package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.api.IFixRequirement;

import org.eclipse.equinox.internal.p2.metadata.OSGiVersion;
import org.eclipse.equinox.p2.metadata.IRequirement;

public class FixRequirement implements IFixRequirement {
    private String name;
    private OSGiVersion minVersion;
    private OSGiVersion maxVersion;

    // Positions of the values in the requirement's match expression parameters
    private static final int NAME_IDX = 0;
    private static final int MIN_VERSION_IDX = 2;
    private static final int MAX_VERSION_IDX = 3;

    public FixRequirement(IRequirement requirement) {
        // The casts assume the entries at these positions are a String and OSGiVersions; other
        // types throw ClassCastException, and fewer than three parameters throws
        // ArrayIndexOutOfBoundsException.
        Object[] reqParams = requirement.getMatches().getParameters();
        name = (String) reqParams[NAME_IDX];
        minVersion = (OSGiVersion) reqParams[MIN_VERSION_IDX];
        // With exactly three parameters, max equals min, so the range pins a single version.
        maxVersion = reqParams.length > MAX_VERSION_IDX ? (OSGiVersion) reqParams[MAX_VERSION_IDX] : minVersion;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public OSGiVersion getMinVersion() {
        return minVersion;
    }

    @Override
    public OSGiVersion getMaxVersion() {
        return maxVersion;
    }
}
