package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.core.Activator;
import com.zallador.fixinstall.core.InstallationImpl;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.resources.Messages;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstalledProduct;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.ServiceReference;

public class FixDependencyUtil {

    private static final IFixLogger logger = LoggerFactory.getLogger(FixDependencyUtil.class);

    private FixDependencyUtil() {
    }

    /**
     * Walks every "self" profile snapshot in timestamp order and collects their units; from the
     * second snapshot on, units that reappear with the same id in a later snapshot are removed,
     * leaving units from earlier sessions.
     */
    public static Set<IInstallableUnit> affectedIUsIfUninstall(AppContext appContext)
            throws ProvisionException {
        // first of all, create a provisioning agent
        ServiceReference<?> sr = Activator.getContext().getServiceReference(IProvisioningAgentProvider.SERVICE_NAME);
        IProvisioningAgentProvider agentProvider = (IProvisioningAgentProvider) Activator.getContext().getService(sr);
        IProvisioningAgent agent = agentProvider.createAgent(new File(
                appContext.getInstallDirectory() + File.separator + "install" + File.separator + "fix"
                + File.separator + "profile").toURI());
        // next, get the profile registry from the agent
        IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);

        long[] timestamps = profileRegistry.listProfileTimestamps("self");
        Set<IInstallableUnit> allIus = new LinkedHashSet<>();
        Set<IInstallableUnit> profileIus = new LinkedHashSet<>();
        for (int i = 0; i < timestamps.length; i++) {
            profileIus = getFixesFromProfile(timestamps[i], profileRegistry);
            allIus.addAll(profileIus);
            // The first snapshot only seeds the set; there is nothing earlier to compare it
            // against.
            if (i == 0) {
                continue;
            }
            if (profileIus.isEmpty()) {
                continue;
            }
            logger.debug("Fixes detected in profile " + timestamps[i] + " are " + profileIus.toString());
            // When profileIus is empty this step is skipped, so nothing is removed for that
            // snapshot.
            allIus.removeAll(cleanIUsOfOldSessions(allIus, profileIus));
        }
        return allIus;
    }

    private static Set<IInstallableUnit> getFixesFromProfile(long timestamp, IProfileRegistry profileRegistry) {
        Set<IInstallableUnit> ius = new LinkedHashSet<>();

        IProfile profile = profileRegistry.getProfile("self", timestamp);
        IQueryResult<IInstallableUnit> queryResult = profile.query(
                QueryUtil.ALL_UNITS,
                new NullProgressMonitor());

        Iterator<IInstallableUnit> iterator = queryResult.iterator();
        while (iterator.hasNext()) {
            IInstallableUnit iu = iterator.next();
            ius.add(iu);
        }

        return ius;

    }

    /**
     * Collects the IUs that are not part of the current profile, i.e. the ones from the previous sessions/profiles
     */
    private static Set<IInstallableUnit> cleanIUsOfOldSessions(Set<IInstallableUnit> allIUs,
            Collection<IInstallableUnit> currIUs) {

        Set<IInstallableUnit> finalIUs = new LinkedHashSet<>();
        for (IInstallableUnit iuFromAll : allIUs) {
            // IUs (w/ same id) that are also contained in the current profile are skipped
            if (!(currIUs.contains(iuFromAll) &&
                    getIUIDs(currIUs).contains(iuFromAll.getId()))) {
                finalIUs.add(iuFromAll);
            }
        }
        return finalIUs;

    }

    private static List<String> getIUIDs(Collection<IInstallableUnit> iusToGetIDs) {
        List<String> ius = new ArrayList<>();
        for (IInstallableUnit iu : iusToGetIDs) {
            ius.add(iu.getId());
        }

        return ius;
    }

    /**
     * Reports the first diagnoser whose target products are absent from the installation; no
     * diagnosers in the plan means OK.
     */
    public static IStatus checkIfProductInstalled(IProvisioningPlan plan, InstallationImpl installation) {
        // query is plan for DIAGNOSERS only since they explicitly depends on Products in Installation
        IQueryResult<IInstallableUnit> queryResult = queryPlanForDiagnosers(plan);

        if (queryResult != null) {
            Set<IInstallableUnit> units = queryResult.toUnmodifiableSet();

            for (IInstallableUnit unit : units) {
                Collection<IInstalledProduct> installProducts = installation.getTargetInstalledProducts(unit);
                if (installProducts.isEmpty()) {
                    Collection<InstallationImpl.TargetProduct> lstTargetProducts = CoreUtil.getTargetProducts(unit);
                    return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", NLS.bind(
                            Messages.Core_Product_Not_Installed, new Object[] { lstTargetProducts.toString() }));
                }
            }
        }
        return Status.OK_STATUS;
    }

    public static IStatus checkIfRequirementsSatisfied(IProvisioningPlan plan, IProfile profile,
            IMetadataRepository srcMetaRepository) {
        IStatus status = Status.OK_STATUS;

        // Unlike checkIfProductInstalled, the result is not checked for null here.
        IQueryResult<IInstallableUnit> result = queryPlanForDiagnosers(plan);
        Set<IInstallableUnit> units = result.toUnmodifiableSet();
        for (IInstallableUnit iu : units) {
            Collection<IRequirement> requirements = iu.getRequirements();
            for (IRequirement requirement : requirements) {
                // The first match parameter decides the check: ids starting with "GA" trigger the
                // GA state check, all others the dependent fix check. The first failing
                // requirement ends the scan.
                String reqGA = requirement.getMatches().getParameters()[0].toString();
                if (reqGA.startsWith("GA")) {
                    status = checkForGAStateOfProduct(iu, profile);
                } else {
                    status = checkIfDependantFixesInstalled(plan, iu, requirement, profile, srcMetaRepository);
                }

                if (!status.isOK()) {
                    return status;
                }
            }
        }
        return status;
    }

    private static IStatus checkIfDependantFixesInstalled(IProvisioningPlan plan, IInstallableUnit iu, IRequirement requirement,
            IProfile profile, IMetadataRepository srcMetaRepository) {

        Object[] reqParameters = requirement.getMatches().getParameters();
        try {

            // The upper bound of the range is the minimum version with "0000" replaced by "9999"
            String productMinVersion = reqParameters[2].toString();
            // Example: a minimum of "1.0.0.0000" gives an upper bound of "1.0.0.9999", both ends
            // inclusive.
            String productMaxVersion = productMinVersion.replace("0000", "9999");

            VersionRange range = new VersionRange(Version.create(productMinVersion), true, Version.create(productMaxVersion),
                    true);
            // If the plan already contains a unit satisfying this requirement, there is nothing to check
            if (!planHasRequirement(plan, requirement, range)) {
                return Status.OK_STATUS;
            }

            // Otherwise check whether the required fix is installed
            return hasExactFixInstalled(iu, requirement, profile, srcMetaRepository, range);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }

    }

    /**
     * Check if the plan has the requirement. Uses the range to query the installable unit to see if it's included in the
     * plan
     * 
     * @param plan
     *        The provisioning plan
     * @param req
     *        The requirement to search for
     * @param range
     *        The range (min req version to its "9999" upper bound)
     * @return boolean true if no unit of the plan satisfies the requirement
     */
    private static boolean planHasRequirement(IProvisioningPlan plan, IRequirement req, VersionRange range) {
        IQueryResult<IInstallableUnit> result = plan.getAdditions().query(
                QueryUtil.createIUQuery(req.getMatches().getParameters()[0].toString(), range),
                new NullProgressMonitor());

        // True if the requirement is not in the plan
        return result == null || result.isEmpty();
    }

    /**
     * Check if the registry has a fix that meets the IRequires
     * 
     * @param iu
     *        installable unit for looking for fixes
     * @param requirement
     *        the requirement to match
     * @param profile
     *        the profile to look into
     * @param srcMetaRepository
     *        the metadata repository
     * @param range
     *        the version range
     *        
     * @return Status describing the outcome of the search
     */
    private static IStatus hasExactFixInstalled(IInstallableUnit iu, IRequirement requirement, IProfile profile,
            IMetadataRepository srcMetaRepository, VersionRange range) {

        Object[] reqParameters = requirement.getMatches().getParameters();
        String productID = reqParameters[0].toString();
        String productMinVersion = reqParameters[2].toString();

        // Check if the registry has it
        // a second query will refine the results and answer the question whether an fix for the required
        // product version and target product has been installed
        IQuery<IInstallableUnit> exactFixQuery = QueryUtil.createIUQuery(productID, range);
        
        // query to get the latest version of installed IU
        IQuery<IInstallableUnit> latestQuery = QueryUtil.createLatestIUQuery();
        // Only the latest installed version of each id is tested against the range, so an older
        // in-range version alone does not count.
        IQueryResult<IInstallableUnit> latestResult = profile.query(latestQuery, null);
        latestResult = latestResult.query(exactFixQuery, null);
        if (latestResult != null && !latestResult.isEmpty()) {
            // fix is installed, return ok status
            return Status.OK_STATUS;
        }

        // Not installed
        IQuery<IInstallableUnit> mquery = QueryUtil.createMatchQuery(requirement.getMatches(), new Object[0]);
        // now try to find the required fixes in the source repository
        IQueryResult<IInstallableUnit> result = srcMetaRepository.query(mquery, null);
        if (result == null) {
            throw new IllegalStateException("Server repository query is  NULL");
        }

        result = result.query(exactFixQuery, null);
        Set<IInstallableUnit> ius = result.toSet();

        // A source repository match lets the message name the required fix's display name;
        // otherwise the message falls back to the id plus the version before its last '-', if any.
        if (ius.iterator().hasNext()) {
            IInstallableUnit reqUnit = ius.iterator().next();
            return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", NLS.bind(Messages.Core_Fix_Not_Installed_Alert,
                    new Object[] { iu.getProperty("com.zallador.wm.fix.displayName"),
                            reqUnit.getProperty("com.zallador.wm.fix.displayName") }));
        }

        // indicate the unmet requirement
        return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", NLS.bind(Messages.Core_Fix_Not_Installed_Alert,
                new Object[] { iu.getProperty("com.zallador.wm.fix.displayName"),
                        productID + "_" + (productMinVersion.lastIndexOf('-') < 0 ? productMinVersion
                                : productMinVersion.substring(0, productMinVersion.lastIndexOf('-'))) }));
    }

    /**
     * Fails if a unit with the same target product is already installed in the profile
     * 
     * @param iu installable unit
     * @param profile profile
     * @return the status of the operation
     */
    public static IStatus checkForGAStateOfProduct(IInstallableUnit iu, IProfile profile) {

        // Throws a NullPointerException if the unit lacks the target product property.
        String iuProduct = iu.getProperty("com.zallador.wm.fix.targetProductName").replace("wMProduct.", "")
                .trim();

        IQuery<IInstallableUnit> matchQuery = QueryUtil.createMatchQuery(
                "properties[$0] == $1",
                new Object[] { "com.zallador.wm.fix.targetProductName",
                        iu.getProperty("com.zallador.wm.fix.targetProductName").trim() });
        IQueryResult<IInstallableUnit> res = profile.query(matchQuery, new NullProgressMonitor());
        String msg;
        // Any installed unit with the same target product name blocks the install.
        if (res != null && !res.isEmpty()) {
            msg = NLS.bind(Messages.Core_Fix_Not_InstalledOnGA_Alert, new Object[] { iuProduct, iu, iuProduct });
            logger.debug(msg);
            return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", msg);
        }
        logger.debug(Messages.SP_Success_Validation + iuProduct);
        return Status.OK_STATUS;
    }

    /**
     * Query the plan for all diagnosers.  This can return a null value
     * 
     * @param plan
     *        the plan
     * @return collection of matching installable units
     */
    public static IQueryResult<IInstallableUnit> queryPlanForDiagnosers(IProvisioningPlan plan) {
        IQueryResult<IInstallableUnit> queryResult = plan.getAdditions().query(EquinoxUtils.createDiagnoserQuery(), null);
        return queryResult;
    }

    /**
     * Check if the given plan contains diagnosers
     * 
     * @param plan the provisioning plan
     * @return boolean true if contains diagnoser, false otherwise 
     */
    public static boolean doesPlanContainDiagnosers(IProvisioningPlan plan) {
        // query is plan for DIAGNOSERS only since they explicitly depends on Products in Installation
        IQueryResult<IInstallableUnit> queryResult = queryPlanForDiagnosers(plan);
        return (queryResult != null && !queryResult.isEmpty());
    }

    /**
     * Check if there is any other version of the Diagnoser already installed.  This helps 
     * prevent multiple overlapping versions of diagnosers
     * 
     * @param appContext
     *        the App context
     * @param cdCode
     *        the custom diagnoser code
     * @param profile
     *        the profile
     * 
     * @return OK status, or an error status if an older diagnoser is still installed
     */
    public static IStatus checkIfOlderDiagnosersUninstalled(AppContext appContext, String cdCode, IProfile profile) {

        if (profile == null) {
            throw new IllegalStateException("profile is null");
        }

        // create the query
        String id = cdCode.substring(0, cdCode.lastIndexOf('_'));
        IQuery<IInstallableUnit> specificDiagQuery = QueryUtil.createIUQuery(id);

        IQueryResult<IInstallableUnit> installedCDsUnit = profile.query(specificDiagQuery, null);

        // See if there are any installed, if not proceed with the install
        if (installedCDsUnit == null || installedCDsUnit.isEmpty() || isSupportPatchForReinstall(appContext, cdCode)) {
            return Status.OK_STATUS;
        } else {
            // retrieve the Display Name property for the installed IU
            String msg;
            IInstallableUnit unit = null;
            // Only the last unit returned is used to name the installed diagnoser.
            for (Iterator<IInstallableUnit> it = installedCDsUnit.iterator(); it.hasNext();) {
                unit = it.next();
            }
            if (unit != null) {
                msg = unit.getProperty("com.zallador.wm.fix.displayName");
            } else {
                msg = "Any CD is null.";
            }

            IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", NLS.bind(Messages.Core_Uninstall_Older_Diagnoser, msg, cdCode));
            logger.error(status.getMessage());
            return status;
        }
    }

    private static boolean isSupportPatchForReinstall(AppContext appContext, String  cdKey) {
        for (IInstallableUnit iu : appContext.getMarkedForReinstall()) {
            // Throws a NullPointerException if a custom diagnoser lacks the key property.
            if (CoreUtil.isIUCustomDiagnoser(iu) && iu.getProperty("com.zallador.wm.customdiagnoser.key").equals(cdKey)) {
                return true;
            }
        }
        return false;
    }
}
