package com.zallador.fixinstall.spm.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * Fix Releated Functionality.
 */
public interface IFixUnit {

	/**
	 * @return name of the fix given by the official release.
	 */
	String getName();

	/**
	 * @return groupName/Alias name of the fix used by fix creators which is required because multiple fixes with same name exists
	 * For some of the fixes, this value is NULL e.g. subfixes, when other related details like name and version are unique.
	 */
	String getGroupName();

	/**
	 * @return internalname of the fix which is unique
	 */
	String getInternalName();

	/**
	 * @return category of the fix - release, internal etc
	 */
	String getFixCategory();

	/**
	 * @return fix number to indicate the particular fix number for that release/internal
	 */
	int getFixNumber();

	/**
	 * @return fix version in OsGiVersion format
	 */
	Version getVersion();

	/**
	 * @return whether this is a subfix
	 */
	boolean isSubFix();


    /**
     * @return to be installed in target platform. Could be a list
     * e.g. com.zallador.apama/RELEASE
     */
    Collection<String> getTargetPlatforms();

	/**
	 * @return the install/uninstall state of this fix
	 */
	FixUnitState getState();

	/**
	 *  Set the state of this fix
	 */
	void setState(FixUnitState state);

	/**
	 * @return corresponding download size for this fix
	 */
	long getDownloadSize();

	/**
	 * @return true - has pre install steps
	 */
	boolean isHasPreInstallSteps();

	/**
	 * @return true - has post install steps
	 */
	boolean isHasPostInstallSteps();

	/**
	 * @return true - has pre uninstall steps
	 */
	boolean isHasPreUninstallSteps();

	/**
	 * @return true - has post uninstall steps
	 */
	boolean isHasPostUninstallSteps();

	/**
	 * 
	 * @return true - if the fix has diagnoser in the zip else false
	 */
	boolean isCustomDiagnoser();

	/**
	 * 
	 * @return - the key based on which this fix is launched on its diagnoser
	 */
	String getCustomDiagnoserKey();

	/**
	 * @return extended fix data about fix for customising the fix-list UI.
	 */
	IExtendedFixData getExtendedFixData();

	/**
	 * @return true if this fix is a super fix
	 */
	boolean isSuperFix();


    /**
     * 
     * @return shutdown required. default false.
     */
    default boolean isShutdownRequired() {
    	// Implementations that do not override this method report that no shutdown is needed.
    	return false;
    }

	/**
	 * @return fix id
	 */
	default String getFixID() {
		// The default is an empty string rather than null, so callers cannot use null to detect an
		// absent id.
		return "";
	}

    /**
     * @return date of fix installation
     */
    default Date getInstallDate(){
        // May be null, for example for a fix that is not installed or when an implementation does
        // not track the date.
        return null;
    }

    /**
     * @return true if not uninstallable else false
     */
    default boolean isNotUninstallable(){
        return false;
    }
    
    IFixOSGiData getOSGiData();
    
    default Collection<ITargetProduct> getTargetProducts() {
    	// Returns a new mutable list on each call, never null.
    	return new ArrayList<ITargetProduct>();
    }
    
    /**
	 * @return IU ID in internal format of the fix IU.
	 */
    default String getInternalId() {
    	// The default is an empty string, like getFixID.
    	return "";
    }
    
    /**
     * 
     * @return true if it is strictly extended maintenance
     */
    default boolean isExtendedMaintenance() {
    	return false;
    }

    /**
     * The deprecated members below remain on the interface, and every implementation must still
     * provide the abstract ones.
     */
    @Deprecated
	IInstallableUnit getP2Unit();

 	@Deprecated
	List<IFixRequirement> getFixRequirements();

 	@Deprecated
	default boolean isMatch(IFixRequirement requirement) {
 		// The default matches nothing.
 		return false;
	}

 	@Deprecated
	Collection<String> getTargetProductIds();
 	
 	@Deprecated
 	default Collection<String> getTargetRequiredProducts() {
 		return new ArrayList<String>();
 	}

}
