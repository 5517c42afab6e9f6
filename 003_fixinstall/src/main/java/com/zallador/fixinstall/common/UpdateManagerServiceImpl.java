/*
 * Reports installed fixes by reading Equinox p2 profiles: a fix profile under the install
 * directory, plus an update-manager profile that holds self-update patches. A lazily created
 * singleton is offered through getInstance; the constructor runs initialize, which checks that the
 * SUM home exists and resolves the fix profile id. getInstalledFixUnits retries initialize while
 * that info is missing. It then gathers self-update units and fix and diagnoser units, wrapping
 * each IU as a FixUnit in the INSTALLED state.
 */
package com.zallador.fixinstall.common;

import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.common.entities.IFixUnitMinimal;
import com.zallador.fixinstall.common.entities.impl.FixUnit;
import com.zallador.fixinstall.common.entities.impl.UpdateManagerFixUnit;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.EquinoxUtils;
import com.zallador.fixinstall.core.utils.IUsPropertiesConstants;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class UpdateManagerServiceImpl implements IUsPropertiesConstants {

  private static final IFixLogger logger = LoggerFactory.getLogger(UpdateManagerServiceImpl.class);

  /**
   * Describes the fix profile; filled by initialize and passed to eu.getProfile on every profile
   * load.
   */
  private FixManagerInfo managerInfo;
  /**
   * Passed to eu.getProfile to find the update-manager profile for self-updates.
   */
  private FixManagerInfo updateManagerInfo;

  EquinoxUtils eu = new EquinoxUtils();

  FixServiceAttributes fixServiceAttributes = new FixServiceAttributes();
  private static UpdateManagerServiceImpl instance;

  public static UpdateManagerServiceImpl getInstance() throws FixServiceException {
    // If the constructor throws, instance stays null and the next call tries again.
    if (instance == null) {
      instance = new UpdateManagerServiceImpl();
      logger.info("Successfully create instance of UpdateManagerServiceImpl.");
    }
    return instance;
  }

  /**
   * Clients should use getInstance() instead for better object life-cycle management
   */
  public UpdateManagerServiceImpl() throws FixServiceException {
    // Throws when the SUM home is missing, so construction fails as a whole.
    initialize();
  }


  /**
   * Gets the installed fixes
   *
   * @return Set of installed fixes
   */
  public synchronized Set<IFixUnit> getInstalledFixUnits() throws FixServiceException {

    logger.trace("begin getInstalledFixes()");

    Set<IFixUnit> fixes = new HashSet<IFixUnit>();

    // Initialization is retried on each call until it succeeds and the fix profile exists; a
    // failure returns an empty set instead of throwing.
    if (managerInfo == null || managerInfo.profileId == null) {
      try {
        initialize();
        if (managerInfo == null) {
          return fixes;
        }
      } catch (FixServiceException fse) {
        // Failures with code 3001 return the empty set without logging; other codes are logged at
        // info level first.
        if (fse.getCode() != 3001) {
          logger.info("Unable to initialize fix-history profile; returning empty fix-list");
        }

        return fixes;
      }
    }

    // Add self-update fixes
    fixes.addAll(getInstalledSelfUpdates());

    // When the fix profile holds no fixes or diagnosers, only the self-updates collected above are
    // returned.
    Set<IInstallableUnit> installedUnits = EquinoxUtils.getInstalledFixesAndDiagnosers(getFixProfile());
    if (installedUnits.isEmpty())
      return fixes;

    // The profile is loaded again inside generateFixUnitsFromIUs.
    fixes.addAll(generateFixUnitsFromIUs(installedUnits));

    logger.debug("Installed fixes: " + fixes.stream().map(IFixUnitMinimal::getInternalName).collect(Collectors.toSet()));

    logger.trace("end getInstalledFixes()");

    return fixes;
  }

  protected Set<IFixUnit> generateFixUnitsFromIUs(Set<IInstallableUnit> installedUnits) throws FixServiceException {
    IProfile profile = getFixProfile();
    // A null profile gives an empty set rather than an exception.
    return profile != null ? generateFixUnitsFromIUs(installedUnits, profile) : new HashSet<>();
  }

  /**
   * Each IU is wrapped with the INSTALLED state and the profile it came from.
   */
  protected Set<IFixUnit> generateFixUnitsFromIUs(Set<IInstallableUnit> installedUnits, IProfile profile){
    return installedUnits.stream()
        .map((iu) -> new FixUnit(iu, FixUnitState.INSTALLED, profile)).collect(Collectors.toSet());
  }

  private Set<IFixUnit> getInstalledSelfUpdates() throws FixServiceException {

    Set<IFixUnit> fixes = new HashSet<>();
    IProfile updateManagerProfile = eu.getProfile(updateManagerInfo);
    if (updateManagerProfile != null) {
      // Matches IUs against the given patch feature-group id in the update-manager profile.
      for (IInstallableUnit iu : eu.getInstalledSelfUpdates(updateManagerProfile,
          "com.zallador.fixinstall.feature.patch.feature.group")) {
        FixUnit fixUnit = new UpdateManagerFixUnit(iu, FixUnitState.INSTALLED, updateManagerProfile);
        // Every self-update gets the profile's timestamp as its install date, not a per-unit time.
        fixUnit.setInstallDate(new Date(updateManagerProfile.getTimestamp()));
        fixes.add(fixUnit);
      }
    } else {
      logger.warn("Update Manager missing! Probably it was removed manually.");
    }
    return fixes;
  }

  /**
   * Not cached: each call reloads the profile from managerInfo through refreshProfile.
   */
  public IProfile getFixProfile() throws FixServiceException {
    return refreshProfile();
  }

  /**
   * Loads the fix profile described by the current FixManagerInfo.
   */
  private IProfile refreshProfile() throws FixServiceException {
    return eu.getProfile(managerInfo);
  }

  /**
   * Creates a FixManagerInfo for the given fix-profile directory,
   * with its profileId resolved from that directory.
   *
   * @param profileDir - File pointing to the fix-profile directory
   */
  private FixManagerInfo initializeFixManagerInfo(File profileDir)
      throws FixServiceException {

    FixManagerInfo managerToInitialize = new FixManagerInfo();
    managerToInitialize.fixProfileDir = profileDir;
    // profileId is resolved from the directory by EquinoxUtils; managerProfileDir is left unset
    // here.
    managerToInitialize.profileId = eu.getProfileId(profileDir);

    return managerToInitialize;
  }

  /**
   * Initializes the fix manager info.
   */
  private void initialize() throws FixServiceException {
    // Both directories are read before the early-return check below.
    File installDir = fixServiceAttributes.getInstallDir();
    File managerHomeDir = fixServiceAttributes.getSumHomeDir();

    logger.trace("begin initialize()");

    // Skips the work only when both infos are already present; otherwise managerInfo is rebuilt.
    if (managerInfo != null && updateManagerInfo != null)
      return;

    // A null or nonexistent SUM home throws; getInstalledFixUnits turns this into an empty result.
    if (managerHomeDir == null || !managerHomeDir.exists()) {
      logger.error("Cannot locate valid Update Manager installation! Fix install/uninstall will fail");
      throw new FixServiceException("Cannot locate valid Update Manager installation!");
    }

    // Initialize Fix Profile
    managerInfo = initializeFixManagerInfo(new File(installDir, "install/fix/profile"));

    logger.trace("end initialize()");
  }

    /**
     * Plain holder with public mutable fields, filled in by initializeFixManagerInfo.
     */
    public static class FixManagerInfo {
        public File managerProfileDir;
        public File fixProfileDir;
        public String profileId;
    }

}
