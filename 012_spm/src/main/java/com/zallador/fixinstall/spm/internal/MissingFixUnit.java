/*
 * Implements IFixUnit for a fix known only by a p2 requirement or a bare id, with no installable
 * unit behind it. The requirement constructor derives name, category, version and fix number from
 * the requirement's match parameters. The id constructor sets only the names and the state. Most
 * other accessors return fixed false, zero or null values, so callers must handle null
 * collections, requirements and p2 unit. Unlike FixUnit, equality and hashing include the state.
 */
package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.api.FixUnitState;
import com.zallador.fixinstall.spm.api.IExtendedFixData;
import com.zallador.fixinstall.spm.api.IFixOSGiData;
import com.zallador.fixinstall.spm.api.IFixRequirement;
import com.zallador.fixinstall.spm.api.IFixUnit;

import java.util.Collection;
import java.util.List;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;

public class MissingFixUnit implements IFixUnit {

    private String   name;
    private String   internalName;
    private String   fixCategory;
    private int      fixNumber;
    private Version  version;
    private FixUnitState state;
    /**
     * Set only by the requirement constructor, to the fix id from parameter 0; it stays null after
     * the id constructor.
     */
    private String       internalId;

    public MissingFixUnit(IRequirement req, FixUnitState state) {
        // Parameter 0 is read as the fix id and parameter 2 as its version text.
        Object[] params = req.getMatches().getParameters();
        String fixStr = params[0].toString();
        String versionStr = params[2].toString();
        versionStr = versionStr.split("-")[0];
        String releaseStr = versionStr.substring(0, versionStr.lastIndexOf('.'));
        
        internalId = fixStr;
        
        name = fixStr + "_" + versionStr;
        internalName = fixStr + "_" + versionStr;
        fixCategory = fixStr + "_" + releaseStr;
        version = Version.create(versionStr);
        // The fourth segment is parsed as an int, for example 7; a non-numeric segment makes
        // Integer.parseInt throw NumberFormatException.
        fixNumber = Integer.parseInt(version.getSegment(3).toString());

        this.state = state;

    }

    /**
     * fixCategory and version stay null and fixNumber stays 0; name and internal name both equal
     * the id.
     */
    public MissingFixUnit(String id,FixUnitState state) {

        name = id;
        internalName = id;

        this.state = state;

    }

    @Override
	public String getName() {
        return name;
    }

    public String getGroupName() {
        return "";
    }

    @Override
	public String getInternalName() {
        return internalName;
    }

    @Override
	public String getFixCategory() {
        return fixCategory;
    }

    public int getFixNumber() {
        return fixNumber;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public boolean isSubFix() {
        return false;
    }

    @Override
    public long getDownloadSize() {
        return 0;
    }
    
    /**
     * Returns null, not an empty collection, as getTargetPlatforms and getFixRequirements also do.
     */
    @Override
	public Collection<String> getTargetProductIds() {
        return null;
    }
    
    @Override
	public Collection<String> getTargetPlatforms() {
        return null;
    }

    @Override
    public IInstallableUnit getP2Unit() {
        return null;
    }

    @Override
    public FixUnitState getState() {
        return state;
    }

    @Override
    public void setState(FixUnitState state) {
        this.state = state;
    }

    public boolean isHasPreInstallSteps() {
        return false;
    }

    public boolean isHasPostInstallSteps() {
        return false;
    }

    public boolean isHasPreUninstallSteps() {
        return false;
    }

    public boolean isHasPostUninstallSteps() {
        return false;
    }

    @Override
    public List<IFixRequirement> getFixRequirements() {
        return null;
    }

    @Override
    public boolean isCustomDiagnoser() {
        return false;
    }

    @Override
    public String getCustomDiagnoserKey() {
        return null;
    }

    @Override
    public IExtendedFixData getExtendedFixData() {
        return null;
    }

    @Override
    public boolean isSuperFix() {
        return false;
    }

    @Override
    public String toString() {
        return "MissingFixUnit [internalName=" + internalName + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + ( (internalName == null) ? 0 : internalName.hashCode());
        // State is part of the hash, so calling setState after the object is put in a hash-based
        // set or map changes its hash code.
        result = (prime * result) + ( (state == null) ? 0 : state.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MissingFixUnit other = (MissingFixUnit) obj;
        if (internalName == null) {
            if (other.internalName != null)
                return false;
        } else if (!internalName.equals(other.internalName))
            return false;
        // The same fix in two different states is not equal, so both can sit in one set.
        if (state != other.state)
            return false;
        return true;
    }

	@Override
	public IFixOSGiData getOSGiData() {
		// Builds a new FixOSGiData with a null unit and a null profile on every call.
		return new FixOSGiData(null, null);
	}
	
	public String getInternalId() {
		return internalId;
	}

}
