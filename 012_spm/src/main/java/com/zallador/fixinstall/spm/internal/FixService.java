/*
 * Reads installed fixes and Update Manager self-updates from two p2 profile areas: the product's
 * install/fix/profile and the manager home's UpdateManager/profile/p2. initialize locates the
 * manager home, opens each area with a provisioning agent, and records the directory and the id of
 * its "self" profile in a FixManagerInfo. Later queries reopen an agent from that info, fetch the
 * profile and stop the agent. getInstalledFixUnits drives this by initializing lazily and building
 * FixUnits with install dates. It then drops the units that FixUnitUtil selects against installed
 * product versions and product file timestamps. Password encryption is handed to a CipherService
 * set up in the constructor.
 */
package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.FixUnitState;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.internal.util.BaseUtil;
import com.zallador.fixinstall.spm.internal.util.FileUtil;
import com.zallador.fixinstall.spm.internal.util.FixUnitUtil;
import com.zallador.fixinstall.spm.internal.util.InstallationUtil;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.ServiceReference;

public class FixService {

    /**
     * Per-unit profile property holding the install time as a string of milliseconds, turned into
     * a Date via parseLongSilently.
     */
    private static final String TIMESTAMP_PROPERTY = "installTimestamp";

    private File installDir;
    private File managerHomeDir;

    private FixManagerInfo managerInfo;
    private FixManagerInfo updateManagerInfo;

    CipherService cipherService;

    static final Logger logger = LoggerFactory.getLogger(FixService.class);

    /**
     * getProfile needs both fixProfileDir and profileId set; an instance with either null yields
     * no profile.
     */
    private static class FixManagerInfo {
        public File managerProfileDir;
        File fixProfileDir;
        String profileId;
    }

    public FixService(File installDir) throws FixServiceException {
        this(installDir, null);
    }

    /**
     * Does not call initialize, so both FixManagerInfo fields stay null until initialize or
     * getInstalledFixUnits runs.
     */
    public FixService(File installDir, File managerHomeDir) throws FixServiceException {
        this.installDir = installDir;
        setManagerHomeDir(managerHomeDir);
        cipherService = new CipherService();
        cipherService.initialize();
    }

    /**
     * Without initialization managerInfo is null, getProfile returns null and the result is an
     * empty set rather than an error.
     */
    public Set<IInstallableUnit> getInstalledFixesAndDiagnosers() throws FixServiceException {
        IProfile profile = refreshProfile();
        return getInstalledFixesAndDiagnosers(profile);
    }

    /**
     * Each call looks up the agent provider service from the bundle context and creates a new
     * agent rooted at location; callers stop it when done.
     */
    private IProvisioningAgent getAgent(URI location) throws ProvisionException {
        ServiceReference<?> reference = Activator.getContext().getServiceReference(IProvisioningAgentProvider.SERVICE_NAME);
        IProvisioningAgentProvider agentProvider = (IProvisioningAgentProvider) Activator.getContext().getService(reference);
        return agentProvider.createAgent(location);
    }

    /**
     * synchronized serializes the lazy initialize and the profile reads across threads sharing
     * this instance.
     */
    public synchronized Collection<IFixUnit> getInstalledFixUnits() throws FixServiceException {
        logger.trace("begin getInstalledFixes()");

        Collection<IFixUnit> fixes = new ArrayList<>();
        // Only managerInfo is checked; once it is set, initialize is skipped even if
        // updateManagerInfo is still null.
        if (managerInfo == null) {
            try {
                initialize();
                if (managerInfo == null) {
                    return fixes;
                }
            } catch (FixServiceException fse) {
                // Code 3001 is swallowed without logging, other failures are logged; either way
                // the caller gets an empty list.
                if (fse.getCode() != 3001) {
                    logger.info("Unable to initialize fix-history profile; returning empty fix-list");
                    BaseUtil.logExceptionAsString(fse);
                }
                return fixes;
            }
        }
        final IProfile updateManagerProfile = getProfile(updateManagerInfo);
        if (updateManagerProfile != null) {
            final Set<IInstallableUnit> updateManagerFeatures = getInstalledSelfUpdates(updateManagerProfile);
            for (IInstallableUnit iu : updateManagerFeatures) {
                final FixUnit fixUnit = new UpdateManagerFixUnit(iu, FixUnitState.INSTALLED, updateManagerProfile);
                // Every self-update unit gets the manager profile's timestamp, not a per-unit
                // install time.
                fixUnit.setInstallDate(updateManagerProfile != null ? new Date(updateManagerProfile.getTimestamp()) : new Date(0));
                fixes.add(fixUnit);
            }
        } else {
            logger.warn("Update Manager missing! Probably it was removed manually.");
        }

        final Set<IInstallableUnit> installedUnits = getInstalledFixesAndDiagnosers();
        // This early return skips the product filtering below, so self-update units come back
        // unfiltered when no fixes are installed.
        if (installedUnits.isEmpty()) {
            return fixes;
        }
        // Fetches the same fix profile again through a fresh agent, to read per-unit properties.
        final IProfile profile = getFixProfile();
        if (profile != null) {
            for (IInstallableUnit iu : installedUnits) {
                final Map<String, String> iuProperties = profile.getInstallableUnitProperties(iu);
                final FixUnit fixUnit = new FixUnit(iu, FixUnitState.INSTALLED, profile);
                final String timestampProperty = iuProperties.get(TIMESTAMP_PROPERTY);
                // A missing timestamp leaves the unit's default install date; an unparsable one
                // becomes Date(0) through parseLongSilently.
                if (timestampProperty != null) {
                    fixUnit.setInstallDate(new Date(parseLongSilently(timestampProperty)));
                } else {
                    logger.error("The following fix doesn't have an install timestamp! " + iu.getId());
                }
                fixes.add(fixUnit);
            }
        }

        logger.debug("Installed fixes: " + fixes.stream().map(f -> f.getInternalName()).collect(Collectors.toSet()));

        logger.trace("end getInstalledFixes()");

        // Filtering inputs: property-file timestamps under install/products and installed product
        // versions mapped to the fix-friendly form.
        final Map<String, Date> productsTimeStamp = FileUtil.getTimestampOnPropFiles(new File(installDir, "install" + File.separator + "products"));
        final Set<String> installedProductsVersions = InstallationUtil.getInstalledProductVersions(installDir).stream().map(InstallationUtil.mapInstallProductToFixFriendly()).collect(Collectors.toSet());
        final Set<IFixUnit> fixesToRemove = FixUnitUtil.getFixesForRemove(fixes, installedProductsVersions, productsTimeStamp);

        // removeAll matches through the units' equals, so removal depends on how FixUnit defines
        // equality.
        fixes.removeAll(fixesToRemove);
        return fixes;
    }

    /**
     * Initialize <code>managerInfo</code> & <code>updateManagerInfo</code> by querying fix profile in UpdateManager. This should be invoked
     * at least once before any of the methods in this class is usable.
     *
     * @throws FixServiceException
     */
    public void initialize() throws FixServiceException {
        logger.trace("begin initialize()");
        // A preset home that no longer exists is replaced by a fresh lookup. If that also fails,
        // the error is only logged and new File(null, ...) below resolves the manager path
        // relative to the working directory.
        if (managerHomeDir == null || !managerHomeDir.exists()) {
            managerHomeDir = locateManagerHomeDir();
        }
        if (managerHomeDir == null || !managerHomeDir.exists()) {
            logger.error("Cannot locate valid Update Manager installation! Fix install/uninstall will fail");
        }

        // Either call throws when its directory exists but has no "self" profile; if the first
        // throws, updateManagerInfo keeps its previous value.
        managerInfo = initializeFixManagerInfo(new File(installDir, "install/fix/profile"));
        updateManagerInfo = initializeFixManagerInfo(new File(managerHomeDir, "UpdateManager/profile/p2"));

        logger.trace("end initialize()");
    }

    public String encryptPassword(byte[] in) {
        return cipherService.encryptPassword(in);
    }

    public byte[] decryptPassword(String in) {
        return cipherService.decryptPassword(in);
    }

    public IProfile getFixProfile() throws FixServiceException {
        return refreshProfile();
    }

    public File getManagerHomeDir() {
        // Caches the located directory; the result can still be null when neither lookup finds it.
        managerHomeDir = (managerHomeDir != null ? managerHomeDir : locateManagerHomeDir());
        return managerHomeDir;
    }

    public void setManagerHomeDir(File managerHomeDir) {
        this.managerHomeDir = FileUtil.resolveFilePath(managerHomeDir);
    }

    public IProfile getManagerProfile() throws FixServiceException {
        return getProfile(updateManagerInfo);
    }

    private IProfile refreshProfile() throws FixServiceException {
        return getProfile(managerInfo);
    }

    private IProfile getProfile(final FixManagerInfo fixManagerInfo) throws FixServiceException {
        IProfile profile = null;
        if (fixManagerInfo != null && fixManagerInfo.fixProfileDir != null && fixManagerInfo.profileId != null) {
            IProvisioningAgent agent = retrieveAgent(fixManagerInfo.fixProfileDir);
            IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
            profile = profileRegistry.getProfile(fixManagerInfo.profileId);
            // The agent is stopped right after the lookup, so each call creates a new agent and
            // rereads the registry from disk.
            agent.stop();
        }
        return profile;
    }

    private File locateManagerHomeDir() {
        // The manager file is a properties file whose "id" names the manager folder; the parent is
        // returned, e.g. id=/opt/um/mgr gives /opt/um.
        final File managerFile = new File(installDir, "install/fix/manager");
        if (managerFile.exists()) {
            try (final FileInputStream fis = new FileInputStream(managerFile)) {
                final Properties props = new Properties();
                props.load(fis);
                final String managerId = props.getProperty("id");
                // A missing id makes new File(null) throw NullPointerException, which the catch
                // logs before falling back below.
                final File managerDir = new File(managerId);
                if (managerDir.exists()) {
                    // This returns the path stripping off manager folder name and returning parent directory
                    return FileUtil.resolveFilePath(managerDir).getParentFile();
                }
            } catch (Exception e) {
                logger.warn("Cannot read location of update manager from {}. Reason {}.", managerFile, e);
            }
        }

        // Fallback folder under the Settings install directory; unlike the branch above, the
        // folder itself is returned, not its parent.
        final File managerDir = new File(Settings.getInstallDir(), "SAGUpdateManager");
        if (managerDir.exists()) {
            return FileUtil.resolveFilePath(managerDir);
        }

        return null;
    }

    private FixManagerInfo initializeFixManagerInfo(File profileDir) throws FixServiceException {
        // A missing directory returns null rather than failing, which getInstalledFixUnits treats
        // as nothing installed.
        if (!profileDir.exists()) {
            logger.info(String.format("Directory '%s' does not exists. Probably no fixes are installed so far", profileDir));
            return null;
        }
        // Retrieve self profile id from this agent
        IProvisioningAgent agent = retrieveAgent(profileDir);
        IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
        IProfile[] profiles = profileRegistry.getProfiles();
        // The profiles are read before stopping the agent and examined afterwards.
        agent.stop();

        IProfile profile = getSelfProfile(profiles);

        if (profile == null) {
            throw new FixServiceException("No profile found in Update Manager for the sepcified install directory");
        }

        String profileId = profile.getProfileId();
        // Set the fix manager info object with the info retrieved above
        FixManagerInfo managerToInitialize = new FixManagerInfo();
        managerToInitialize.fixProfileDir = profileDir;
        managerToInitialize.profileId = profileId;
        return managerToInitialize;
    }

    /**
     * Wraps ProvisionException so callers deal with one exception type.
     */
    private IProvisioningAgent retrieveAgent(File managerProfileDir) throws FixServiceException {
        try {
            IProvisioningAgent agent = getAgent(managerProfileDir.toURI());
            return agent;
        } catch (ProvisionException e1) {
            throw new FixServiceException("Error in creating provisioning agent", e1);
        }
    }

    /**
     * Returns the first profile whose id is "self", or null when none matches.
     */
    private IProfile getSelfProfile(IProfile[] profiles) {
        IProfile profile = null;

        for (IProfile p : profiles) {
            if ("self".equals(p.getProfileId())) {
                profile = p;
                break;
            }
        }
        return profile;
    }

    private Set<IInstallableUnit> getInstalledFixesAndDiagnosers(IProfile profile) {
        IQuery<IInstallableUnit> fixesQuery = QueryUtil.createIUPropertyQuery("com.zallador.wm.type.fix", "true");
        IQuery<IInstallableUnit> diagnosersQuery = QueryUtil.createIUPropertyQuery("com.zallador.wm.type.customdiagnoser", "true");
        IQuery<IInstallableUnit> emFixesQuery = QueryUtil.createIUPropertyQuery("com.zallador.wm.fix.emPhase", "true");
        IQuery<IInstallableUnit> latestVerQuery = QueryUtil.createLatestIUQuery();
        // With false the compound query is a union: a unit matches if any of the three properties
        // is "true". The pipe then keeps only the highest version per id, e.g. fix A 1.0 and 1.1
        // installed gives only 1.1.
        IQuery<IInstallableUnit> compoundQuery = QueryUtil.createCompoundQuery(Arrays.asList(fixesQuery, diagnosersQuery, emFixesQuery),
                false);

        return performQueryOnProfile(profile, QueryUtil.createPipeQuery(compoundQuery, latestVerQuery));
    }

    private Set<IInstallableUnit> getInstalledSelfUpdates(IProfile profile) {
        // Matches the self-update feature group by id, again narrowed to its latest installed
        // version.
        IQuery<IInstallableUnit> updateManagerFeatureQuery = QueryUtil.createIUQuery("com.zallador.fixinstall.feature.patch.feature.group");
        IQuery<IInstallableUnit> latestVerQuery = QueryUtil.createLatestIUQuery();

        return performQueryOnProfile(profile, QueryUtil.createPipeQuery(updateManagerFeatureQuery, latestVerQuery));
    }

    private Set<IInstallableUnit> performQueryOnProfile(IProfile profile, IQuery<IInstallableUnit> query) {
        // A null profile gives a new empty mutable set, so callers can iterate without null
        // checks.
        if (profile == null) {
            return new HashSet<>();
        }
        return profile.query(query, null).toSet();
    }

    /**
     * Returns 0 for null or non-numeric input, since Long.parseLong throws NumberFormatException
     * for both; e.g. "abc" yields 0, which becomes Date(0).
     */
    private long parseLongSilently(String number) {
        long result = 0;
        try {
            result = Long.parseLong(number);
        } catch (NumberFormatException nfe) {
            // ignoring exception here as long value is initialized with 0;
        }
        return result;
    }
}
