/*
 * Wraps a p2 installable unit as a fix. The constructor reads the unit's properties once to set
 * the display name, group, "id_version" internal name, release category, fix number, target
 * products and platforms, and sub or super fix data. After construction, the install state,
 * download size, install date and the four step flags change through setters. Fix requirements are
 * built lazily from the unit's requirements on first request. Equality and hashing rest solely on
 * the internal name, so units with the same id and version compare equal whatever their state.
 */
package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.api.FixUnitState;
import com.zallador.fixinstall.spm.api.IExtendedFixData;
import com.zallador.fixinstall.spm.api.IFixOSGiData;
import com.zallador.fixinstall.spm.api.IFixRequirement;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.ITargetProduct;
import com.zallador.fixinstall.spm.api.Util;
import com.zallador.fixinstall.spm.internal.util.FixUnitUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;

public class FixUnit implements IFixUnit {

    private String                    name;
    private String                    groupName;
    private String                    internalName;
    private String                    fixCategory;
    private int                       fixNumber;
    private boolean                   isSubFix;
    /**
     * Replaced during construction by populateTargetProductIds. It is read back as plain-form
     * strings by getTargetProductIds, and together with targetRequiredProducts by
     * getTargetProducts.
     */
    private Collection<FixTargetProduct>    targetProductIds           = new ArrayList<>();
    /**
     * Filled from the targetPlatform property; stays empty when that property is absent.
     */
    private Collection<String>        targetPlatforms            = new ArrayList<>();
    private IInstallableUnit          p2Unit;
    private FixUnitState              state;
    private long                      downloadSize;
    private boolean                   isCustomDiagnoser;
    private String                    customDiagnoserKey;

    private boolean                   hasPreInstallSteps;
    private boolean                   hasPostInstallSteps;
    private boolean                   hasPreUninstallSteps;
    private boolean                   hasPostUninstallSteps;
    /**
     * Null until the first getFixRequirements call, which builds it through initRequirements.
     */
    private List<IFixRequirement>     fixRequirements;
    private IExtendedFixData          extendedFixData;
    private boolean                   isSuperFix;
    /**
     * Source for isShutdownRequired; assigned from FixUnitUtil in the constructor.
     */
    private Map<String, String>       additionalProperties;
    private String                    empowerFixID;
    private Date                      installDate;

    public static final String PROFILE_PROP_OSGI_TARGETPROFILES = "targetProfiles";
    public static final String PROFILE_PROP_OSGI_PATCHEDPROFILES = "patchedProfiles";
    public static final String PROFILE_PROP_OSGI_MATCHEXPRESSIONS = "matchExpressions";
    
    private boolean                   isNotUninstallable;
    /**
     * Replaced during construction like targetProductIds. It is kept separate so
     * getTargetRequiredProducts can return only these entries, while getTargetProducts merges both
     * lists.
     */
    private List<FixTargetProduct> targetRequiredProducts = new ArrayList<>();

    private FixOSGiData osgiData;

	private boolean isExtendedMaintenance;

    public FixUnit(IInstallableUnit iu, FixUnitState state) {
        this(iu, state, null);
    }

    /**
     * The profile is passed only to FixOSGiData; the two-argument constructor passes null.
     */
    public FixUnit(IInstallableUnit iu, FixUnitState state, IProfile profile) {
        // Initialize basic IFixUnit data.
    	
    	// Must be set before getName, which appends the "Not Uninstallable" marker.
    	isNotUninstallable = FixUnitUtil.isNotUninstallable(iu);
        name = getName(iu);
        groupName = getGroupName(iu);
        internalName = iu.getId() + '_' + iu.getVersion();
        fixCategory = getFixCategory(iu);
        fixNumber = getFixNumber(iu);
        populateTargetProductIds(iu);
        populateTargetPlatforms(iu);
        p2Unit = iu;
        this.state = state;
        downloadSize = 0;
        isCustomDiagnoser = Boolean.parseBoolean(iu.getProperty("com.zallador.wm.type.customdiagnoser"));
        customDiagnoserKey = FixUnitUtil.getCustomDiagnoserKey(iu);

        // Populate SAG extended fix data.
        extendedFixData = getExtendedFixData(iu);
        additionalProperties = FixUnitUtil.getAdditionalFixProperties(iu);
        empowerFixID = FixUnitUtil.getEmpowerFixID(iu);
        osgiData = new FixOSGiData(iu,profile);
        setIsExtendedMaintenance(iu);
    }

	/**
	 * Keeps only requirements whose match parameter at index 1 is "com.zallador.wm.fix"; other
	 * requirements are dropped.
	 */
	private void initRequirements() {
        // A fresh list is always assigned, and a unit with no matching requirements gets an empty
        // list rather than null, so the lazy check in getFixRequirements runs this only once.
        fixRequirements = new ArrayList<IFixRequirement>();
        Collection<IRequirement> unitRequirements = p2Unit.getRequirements();
        for (IRequirement iRequirement : unitRequirements) {
            // Compared with the constant first, so a null parameter at index 1 just skips the
            // requirement.
            if ("com.zallador.wm.fix".equals(iRequirement.getMatches().getParameters()[1]))
                fixRequirements.add(new FixRequirement(iRequirement));
        }
    }

    @Override
	public boolean isCustomDiagnoser() {
        return isCustomDiagnoser;
    }

    @Override
	public String getCustomDiagnoserKey() {
        return customDiagnoserKey;
    }

    @Override
	public List<IFixRequirement> getFixRequirements() {
        // Later calls return the same mutable list instance, so all callers share it.
        if (fixRequirements == null)
            initRequirements();
        return fixRequirements;
    }

    @Override
	public String getName() {
        return name;
    }

    public String getGroupName() {
        return groupName;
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
        return p2Unit.getVersion();
    }

    @Override
    public boolean isSubFix() {
        return isSubFix;
    }

    @Override
    public boolean isSuperFix() {
        return isSuperFix;
    }

    @Override
    public IInstallableUnit getP2Unit() {
        return p2Unit;
    }

    @Override
    public FixUnitState getState() {
        return state;
    }

    @Override
    public IExtendedFixData getExtendedFixData() {
        return extendedFixData;
    }
    
    @Override
    public String getFixID() {
    	return empowerFixID;
    }
    
    @Override
	public IFixOSGiData getOSGiData() {
    	return osgiData;
    }

    String getName(IInstallableUnit iu) {
        String displayName = iu.getProperty("com.zallador.wm.fix.displayName");
        // A missing name is treated as empty and the name is trimmed, so blank or whitespace-only
        // names fall back to id and version.
        displayName = displayName != null?displayName.trim():"";
        if (displayName.isEmpty()) {
            displayName = ( (iu.getId() + ' ') + iu.getVersion().toString());
        }
        
        return String.format("%s%s",displayName,isNotUninstallable()?" (Not Uninstallable)":"");
    }

    /**
     * Get the "group" for this fix.
     * @param iu The IInstallableUnit that contains the fix data.
     * @return The group name for this fix or "UnAssociated" if it is
     * null.
     */
    private String getGroupName(IInstallableUnit iu) {
        // Only a null property falls back to "UnAssociated"; an empty value is kept as it is.
        String groupNameProperty = iu.getProperty("com.zallador.wm.fix"
                + ".displayGroupName");
        if (groupNameProperty == null) {
            groupNameProperty = "UnAssociated";
        }
        return groupNameProperty;
    }

    private String getFixCategory(IInstallableUnit iu) {
        String version = iu.getVersion().toString();
        String releaseVersion = version.substring(0,version.lastIndexOf('.'));
        return (iu.getId() + "_" + releaseVersion);
    }

    private int getFixNumber(IInstallableUnit iu) {
        Version version = iu.getVersion();
        // Takes the fourth segment (index 3) and keeps the text before the first '-', so "7" and
        // "7-abc" both give 7. A non-numeric value there makes Integer.parseInt throw
        // NumberFormatException during construction.
        String fixNumStr = String.valueOf(version.getSegment(3)).split("-")[0];
        return Integer.parseInt(fixNumStr);
    }

    @Override
	public Collection<String> getTargetProductIds() {
        // Collecting to a set drops entries with the same plain form, so the list has no
        // duplicates and no defined order; each call returns a new list.
        return new ArrayList<String>(targetProductIds
                                .stream()
                                .map(FixTargetProduct::toPlainForm)
                                .collect(Collectors.toSet()));
    }
    
    @Override
	public Collection<String> getTargetPlatforms() {
        // Returns a copy, so changes by callers do not reach the stored platforms.
        return new ArrayList<String>(targetPlatforms);
    }
    
    public Collection<String> getTargetRequiredProducts() {
    		return new ArrayList<String>(targetRequiredProducts
												.stream()
												.map(FixTargetProduct::toPlainForm)
												.collect(Collectors.toSet()));
    }
    
    

    @Override
	public Collection<ITargetProduct> getTargetProducts() {
        // Concatenates both lists without removing duplicates, with product ids first and required
        // products after them.
        return Stream.concat(targetProductIds.stream(),targetRequiredProducts.stream()).collect(Collectors.toList());
    }

    @Override
    public void setState(FixUnitState newState) {
        state = newState;
    }

    @Override
    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public boolean isHasPreInstallSteps() {
        return hasPreInstallSteps;
    }

    public void setHasPreInstallSteps(boolean hasPreInstallSteps) {
        this.hasPreInstallSteps = hasPreInstallSteps;
    }

    public boolean isHasPostInstallSteps() {
        return hasPostInstallSteps;
    }

    public void setHasPostInstallSteps(boolean hasPostInstallSteps) {
        this.hasPostInstallSteps = hasPostInstallSteps;
    }

    public boolean isHasPreUninstallSteps() {
        return hasPreUninstallSteps;
    }

    public void setHasPreUninstallSteps(boolean hasPreUninstallSteps) {
        this.hasPreUninstallSteps = hasPreUninstallSteps;
    }

    public boolean isHasPostUninstallSteps() {
        return hasPostUninstallSteps;
    }
    
    /**
	 * @return boolean Returns true if the shutdownRequired property is present
	 *         on the IU and its value is true.
	 */
    @Override
	public boolean isShutdownRequired() {
		// Boolean.parseBoolean gives false for a missing key (null) and accepts "true" in any
		// letter case.
		return Boolean.parseBoolean(additionalProperties.get("shutdownRequired"));
	}

    public void setHasPostUninstallSteps(boolean hasPostUninstallSteps) {
        this.hasPostUninstallSteps = hasPostUninstallSteps;
    }

    @Override
	public Date getInstallDate() {
        // The date is copied on both get and set, so a returned or passed-in Date cannot alter the
        // stored value; null stays null.
        return installDate != null ? new Date(installDate.getTime()) : null;
    }

	public void setInstallDate(Date installDate) {
        this.installDate = installDate != null ? new Date(installDate.getTime())
                : installDate;
    }

	/**
	 * @return the isExtendedMaintenance
	 */
	@Override
	public boolean isExtendedMaintenance() {
		return isExtendedMaintenance;
	}
	
	private void setIsExtendedMaintenance(IInstallableUnit iu) {
	 // Uses an exact, case-sensitive comparison with "true", unlike the Boolean.parseBoolean check
	 // used for the custom diagnoser flag; an absent property gives false.
	 this.isExtendedMaintenance = "true".equals(iu.getProperty("com.zallador.wm.fix.emPhase"));	
	}
	
	@Override
	public boolean isNotUninstallable() {
		return isNotUninstallable;
	}
    
    private void populateTargetProductIds(IInstallableUnit iu) {
    		
    		// Both lists come from one generator call and replace the empty lists set at field
    		// initialization.
    		FixTargetProductsGenerator targetProducts = FixTargetProductsGenerator.generateTargetProducts(iu);
    		
    		targetRequiredProducts = targetProducts.getTargetRequiredProducts();
    		targetProductIds = targetProducts.getTargetProductIds();
    		
    }
    
    private void populateTargetPlatforms(IInstallableUnit iu) {
        String targetPlatformStr = iu.getProperty("com.zallador.wm.fix.targetPlatform");
        if (targetPlatformStr != null) {
            // Splits on spaces and commas and skips empty tokens, so "win, linux" gives [win,
            // linux]; duplicates are kept.
            StringTokenizer st = new StringTokenizer(targetPlatformStr,
                    " ,");
            while (st.hasMoreTokens()) {
                targetPlatforms.add(st.nextToken());
            }
        }
    }

    private IExtendedFixData getExtendedFixData(IInstallableUnit iu) {
        IExtendedFixData result = null;
        // subFixName is checked first, and superFixName is read only when subFixName is absent. So
        // at most one ExtendedFixData is built, and at most one of isSubFix or isSuperFix is set.
        result = getSubFix(iu);
        if (result == null)
            result = getSuperFix(iu);
        return result;
    }

    private IExtendedFixData getSuperFix(IInstallableUnit iu) {
        ExtendedFixData fixData = null;
        String superFixName = iu.getProperty("com.zallador.wm.fix.superFixName");
        // A present superFixName yields data flagged isSuperFix=true and marks this unit as a sub
        // fix; the paired version may be null.
        if (superFixName != null) {
            fixData = new ExtendedFixData(superFixName,
                    iu.getProperty("com.zallador.wm.fix.superFixVersion"),
                    true);
            isSubFix = true;
        }
        return fixData;
    }

    private IExtendedFixData getSubFix(IInstallableUnit iu) {
        ExtendedFixData fixData = null;
        String superFixName = iu.getProperty("com.zallador.wm.fix.subFixName");
        // A present subFixName yields data flagged isSuperFix=false and marks this unit as a super
        // fix.
        if (superFixName != null) {
            fixData = new ExtendedFixData(superFixName,
                    iu.getProperty("com.zallador.wm.fix.subFixVersion"),
                    false);
            isSuperFix = true;
        }
        return fixData;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // Each token Util.getTokens returns for the group name, with '.' and '\\' as arguments, is
        // followed by "->", and the name comes last; for example, tokens [a, b] and name "X" give
        // "a->b->X".
        String[] groupTokens = Util.getTokens(groupName,'.','\\');
        for (String token : groupTokens) {
            buffer.append(token);
            buffer.append("->");
        }
        buffer.append(name);
        return buffer.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FixUnit other = (FixUnit) obj;
        // Compares only internalName; state, display name and all other data are ignored.
        if (internalName == null) {
            if (other.internalName != null)
                return false;
        } else if (!internalName.equals(other.internalName))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + ( (internalName == null) ? 0 : internalName
                .hashCode());
        return result;
    }

    @Override
	public boolean isMatch(IFixRequirement requirement) {
        return p2Unit.getId().equals(requirement.getName())
                && getVersion().compareTo(requirement.getMinVersion()) >= 0
                && getVersion().compareTo(requirement.getMaxVersion()) <= 0;
    }

    /**
     * Holds the name and version of a related sub or super fix, read from the unit's properties.
     */
    public static class ExtendedFixData implements IExtendedFixData {

        private String  name;
        private String  vesion;
        /**
         * True when built from the superFixName property, false when built from subFixName.
         */
        private boolean isSuperFix;

        public ExtendedFixData(String name, String version, boolean isSuperFix) {
            this.name = name;
            this.vesion = version;
            this.isSuperFix = isSuperFix;
        }

        @Override
		public String getFixName() {
            return String.format("%s_%s", name, vesion);
        }

        @Override
		public String getName() {
            return name;
        }

        @Override
		public String getVesion() {
            return vesion;
        }

        public boolean isSuperFix() {
            return isSuperFix;
        }

    }

}
