/*
 * Drives one fix-install session: it lists installation-specific fixes for selection, resolves the
 * fix dependencies of the selected fixes against the session's metadata repository, and then
 * provisions them by running the Update Manager (SUM) with a generated property script.
 * resolveSelectedFixes fills the inherited derivedFixList that executeProvision later installs, so
 * it must run first; executeProvision throws if that collection is null or empty. The inherited
 * isDirty flag links the steps: every executeProvision call marks the session dirty, and a
 * resolution with missing or duplicate dependencies does too unless the validation override clears
 * it. A dirty session refuses further provisioning. Install outcomes are judged by re-reading the
 * installed fix units after each SUM run, not only by the SUM exit code.
 */
package com.zallador.fixinstall.spm.internal.provision;

import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.FixUnitState;
import com.zallador.fixinstall.spm.api.IFixDependencyResult;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.IProvisionResult;
import com.zallador.fixinstall.spm.api.OperationStatus;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescLocal;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescRemote;
import com.zallador.fixinstall.spm.internal.FixDependencyResult;
import com.zallador.fixinstall.spm.internal.FixServiceFacade;
import com.zallador.fixinstall.spm.internal.FixUnit;
import com.zallador.fixinstall.spm.internal.MissingFixUnit;
import com.zallador.fixinstall.spm.internal.util.BootstrapUpdateManager;
import com.zallador.fixinstall.spm.internal.util.FixQueryUtils;
import com.zallador.fixinstall.spm.internal.util.FixUnitUtil;
import com.zallador.fixinstall.spm.internal.util.FunctionThrow;
import com.zallador.fixinstall.spm.internal.util.InstallationUtil;
import com.zallador.fixinstall.spm.internal.util.SUMScriptConstants;
import com.zallador.fixinstall.spm.internal.util.UpdateManagerExecutor;
import com.zallador.fixinstall.spm.internal.util.UpdateManagerProfileHelper;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.management.OperationsDiskSpaceManager;
import com.zallador.plm.sd.common.management.ProgressMonitorManager;
import com.zallador.plm.sd.security.UserCredentials;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.osgi.framework.FrameworkUtil;

public class InstallFixProvisionSession
        extends AbstractFixProvisionSession {

    /** The plugin id. */
    private static final String PLUGIN_ID =
            FrameworkUtil.getBundle(InstallFixProvisionSession.class).getSymbolicName();

    /** The logger. */
    private static final Logger logger = LoggerFactory.getLogger(InstallFixProvisionSession.class);

    /**
     * Creates an install session with default provision options.
     * @param fixService
     * @param repo
     * @throws FixServiceException
     */
    public InstallFixProvisionSession(FixServiceFacade fixService, FixRepoDesc repo)
            throws FixServiceException {
        // Uses a fresh ProvisionOptions instance, which the other constructor then marks
        // installation-specific.
        this(fixService, repo, new ProvisionOptions());
    }

    /**
     * Creates an install session.
     * @param fixService
     * @param repo
     * @param options
     * @throws FixServiceException
     */
    public InstallFixProvisionSession(FixServiceFacade fixService, FixRepoDesc repo,
                                      ProvisionOptions options)
            throws FixServiceException {
        super(fixService, repo, options);

        // This changes the very options instance passed in, which super has already received, so
        // the caller sees the flag set as well.
        options.setInstallationSpecific(true); // only installation specific fixes allowed
        this.isInstallSession = true;
    }

    /**
     * Retrieve fixes for selection.
     * @param monitor
     * @return the list of fix units
     */
    public OperationStatus<Collection<IFixUnit>> retrieveFixesForSelection(IProgressMonitor monitor) {
        // A null product set is passed on unchanged to filterInstallationSpecificFixes, which
        // decides how null is treated.
        return retrieveFixesForSelection(null, monitor);
    }

    /**
     * Retrieve fixes for selection with productID.
     * @param productID
     * @param monitor
     * @return the list of fix units
     */
    public OperationStatus<Collection<IFixUnit>> retrieveFixesForSelection(Set<String> productID,
                                                                           IProgressMonitor monitor) {

        // Lists the fixes through the base class, then narrows them to installation-specific ones
        // for the given products. The result is always wrapped with an OK status.
        Collection<IFixUnit> fixList = listFixes();
        fixList = filterInstallationSpecificFixes(fixList, productID);

        logger.debug("Retrieved fixes for install " + fixList.toString());

        return new OperationStatus<>(Status.OK_STATUS, fixList);
    }

    /**
     * <b>Execute Provisioning!</b><br>
     * Invoke command script (containing SUM instructions) installing all fix
     * units for this session. Monitor to be updated respectively.
     * @param monitor Monitor for feedback about progress status
     * @return Overall status and results for provisioning operation
     * @throws FixServiceException Thrown, if the session is no longer valid or
     * no fixes are selected
     */
    public OperationStatus<IProvisionResult> executeProvision(IProgressMonitor monitor)
            throws FixServiceException {

        logger.debug("Fixes To install in this session {}", derivedFixList);

        // check if valid session: If dirty, throw-exception
        if (isDirty) {
            throw new FixServiceException("Provision-session is no longer valid!");
        }

        // The session is marked dirty before the empty check. Even a call that throws "No fixes
        // selected!" therefore uses up the session, and any later call fails with the
        // invalid-session exception.
        isDirty = true;
        if (derivedFixList == null || derivedFixList.isEmpty()) {
            throw new FixServiceException("No fixes selected!");
        }

        // Update Manager Self-Update has to be performed before all other fixes
        checkForLauncherComponents();

        // get disk space requirements and check availability
        long totalSelfUpdatesSize = new UpdateManagerProfileHelper(this.fixService, this.metaRepo, this.artRepo)
                .getTotalSizeForAvailableUpdatePatch();
        // Usable space is measured at the directory named by the com.zallador.install.root
        // system property.
        OperationsDiskSpaceManager odsm = new OperationsDiskSpaceManager(
                FileUtils.getUsableSpace(Paths.get(System.getProperty("com.zallador.install.root")), new Settings(),
                        logger));
        // Two named budgets are registered: the size of the fixes to install and the size of
        // pending Update Manager self-update patches. The same names are used below to obtain the
        // progress sub-monitors, so they must stay in sync.
        odsm.addOperation("installFixes", FixUnitUtil.getFixesSize(derivedFixList));
        odsm.addOperation("sumOperations", totalSelfUpdatesSize);
        // On a non-OK disk status the method returns that status with null data before any Update
        // Manager step runs.
        IStatus operationsDiskSpaceStatus = odsm.getOperationsDiskSpaceStatus();
        if (!operationsDiskSpaceStatus.isOK()) {
            logger.error(operationsDiskSpaceStatus.toString());
            return new OperationStatus<>(operationsDiskSpaceStatus, null);
        }

        // Derives the per-operation sub-monitors for the two steps below from the registered
        // operations and the caller's monitor.
        ProgressMonitorManager pmm = new ProgressMonitorManager(odsm, monitor);

        // ======================================================= STEP 1: self-update UM
        final BootstrapUpdateManager bum = BootstrapUpdateManager.getInstance(fixService); // Get bootstrap
        // 'singleton'
        bum.setProxyData(this.options.getProxyData(this.srcRepo)); // set proxy-data to be applied
        // The bootstrap instance is shared, so proxy data and the source repository must be set on
        // it before execute is called.
        bum.setRemoteRepoDesc(this.srcRepo); // set source repository
        // The self-update runs before the fix install, and its return value is not inspected here.
        // The install step follows unless this call throws.
        InstallationUtil.trackIndeterminedProgress(type -> bum.execute(), pmm.getSubMonitor("sumOperations"));

        // ======================================================= STEP 2: install fixes
        // now install the fixes
        OperationStatus<IProvisionResult> result = InstallationUtil
                .trackIndeterminedProgress(applyInstallFixes(), pmm.getSubMonitor("installFixes"));

        // ======================================================= final result
        result = new OperationStatus<>(result, result.getData());

        return result;
    }

    /**
     * Build function to install fixes on SPM
     * @return fix installation status
     */
    private FunctionThrow<Void, OperationStatus<IProvisionResult>, FixServiceException> applyInstallFixes() {
        // Returned as a deferred function so that trackIndeterminedProgress can run it while
        // reporting indeterminate progress on the installFixes sub-monitor.
        return new FunctionThrow<Void, OperationStatus<IProvisionResult>, FixServiceException>() {
            @Override
            public OperationStatus<IProvisionResult> applyThrows(Void v) throws FixServiceException {
                OperationStatus<IProvisionResult> result;

                // Check configuration property for installing custom diagnosers separately
                if (Settings.isInstallCDInOneSession()) { // do partial installs

                    // Partition derived fixes in two groups - CD's and plain fixes
                    List<IFixUnit> plainFixes = derivedFixList.stream()
                            .filter((IFixUnit fixunit) -> !fixunit.isCustomDiagnoser())
                            .collect(Collectors.toList());
                    // The same stream is split with the opposite filter, so every derived fix
                    // lands in exactly one of the two lists.
                    List<IFixUnit> customDiagnosers = derivedFixList.stream().filter(IFixUnit::isCustomDiagnoser)
                            .collect(Collectors.toList());

                    // Install as single instance for optimization
                    result = installFixes(plainFixes);
                    // allInstalledFixes is the live map held by the first result, so each putAll
                    // below accumulates every run's per-fix statuses into it. A new
                    // ProvisionResult is built on each pass so that its passed and failed sets are
                    // recomputed from the merged map.
                    Map<IFixUnit, IStatus> allInstalledFixes = result.getData().getStatusForAllFixes();
                    // Install CDs one at a time
                    for (int i = 0; i < customDiagnosers.size() && result.isOK(); i++) {
                        OperationStatus<IProvisionResult> provResult = installFixes(
                                Arrays.asList(customDiagnosers.get(i)));
                        allInstalledFixes.putAll(provResult.getData().getStatusForAllFixes());
                        // Merge all CD install results to return singular result object
                        result = new OperationStatus<>(provResult,
                                new ProvisionResult(allInstalledFixes));
                    }
                } else { // default behaviour - 1 script for install
                    // Copied into a list so that all derived fixes, diagnosers included, go to a
                    // single SUM run.
                    result = installFixes(new ArrayList<>(derivedFixList));
                }

                return result;
            }
        };
    }

    /**
     * Install supplied Fix Units
     * @param fixesToInstall
     * @return the installation status for supplied fixes
     * @throws FixServiceException
     */
    private OperationStatus<IProvisionResult> installFixes(List<IFixUnit> fixesToInstall) throws FixServiceException {
        // An empty list returns OK with an empty result and never invokes SUM. The partitioned
        // path relies on this when no plain fixes were selected.
        if (fixesToInstall.isEmpty()) {
            return new OperationStatus<>(Status.OK_STATUS, new ProvisionResult());
        }
        // Generate Script Properties
        Properties scriptProperties = generateScriptProperties(fixesToInstall);

        // invoke SUM
        File sumHomeDir = this.fixService.getSUMHomeDir();
        // Builds the executor from the generated properties, the install directory, the SUM home
        // directory, the source repository and the session options.
        UpdateManagerExecutor sumExecutor = new UpdateManagerExecutor.Builder()
                .setInstallDirectory(this.fixService.getInstallDir()).setPropertyFile(scriptProperties)
                .setUpdateManagerHome(sumHomeDir).setRemoteDescriptor(this.srcRepo).setOptions(this.options).build();

        IStatus status = Status.OK_STATUS;
        UpdateManagerExitCodes executeResult = sumExecutor.execute();
        // A non-OK exit code turns the status into an error carrying the exit code's text, but
        // per-fix results are still gathered below.
        if (executeResult != UpdateManagerExitCodes.OK) {
            logger.error("Operation failed " + executeResult.toString());
            status = new Status(IStatus.ERROR, PLUGIN_ID, executeResult.toString());
        }
        IProvisionResult result;
        try {
            result = generateResults(fixesToInstall);
            // handle error cases - like fix not installed, UM has returned exit code 0
            Collection<IFixUnit> failedFixes = result.getFailedFixes();
            // Covers SUM reporting success while some fixes are not among the installed units; an
            // error already taken from the exit code is kept rather than replaced. Example: fixes
            // A and B with exit OK and only A installed give an error message naming B.
            if (!failedFixes.isEmpty() && status.isOK()) {
                status = new Status(IStatus.ERROR, PLUGIN_ID,
                        String.format(
                                "Following fixes are not installed: '%s'."
                                        + " Please refer to Update Manager logs for additional details.",
                                String.join(",",
                                        failedFixes.stream().map(IFixUnit::getName).collect(Collectors.toList()))));
            }
        } catch (FixServiceException fse) {
            logger.error("Failed to generate provision results: " + fse.getMessage(), fse);
            // If the installed fixes cannot be read, the result is an empty map, so no fix is
            // reported as either passed or failed.
            result = new ProvisionResult(new HashMap<IFixUnit, IStatus>());
            status = new Status(IStatus.ERROR, PLUGIN_ID, "Failed to generated provisioning results!");
        }

        // message to be sent to client
        result = new ProvisionResult(result.getStatusForAllFixes(), status.getMessage());
        return new OperationStatus<>(status, result);
    }

    /**
     * Recursively collects the fix dependencies of iu and of its sub-fix unit, if any, as units
     * tagged MISSING, NOT_APPLICABLE, RESOLVED, UNRESOLVED or DUPLICATE. visitedRequirements is
     * shared across a whole resolution, so each requirement is examined once, which also ends
     * cycles. As a side effect the method adds each applicable matched unit to derivedFixList and
     * may flip an already derived unit to DUPLICATE.
     */
    private Collection<IFixUnit> computeDependency(IInstallableUnit iu,
                                                   Collection<IRequirement> visitedRequirements,
                                                   IProgressMonitor monitor) {
        Collection<IFixUnit> dependencies = new HashSet<>();
        Set<IRequirement> requirements = new HashSet<>(iu.getRequirements());

        // add the requirements from the sub-fix unit, if there is one
        IInstallableUnit subIU = getSubFixIU(iu);

        if (subIU != null) {
            // The sub-fix unit's requirements are merged with the unit's own, and the set drops
            // repeats.
            requirements.addAll(subIU.getRequirements());
        }

        for (IRequirement req : requirements) {

            if (visitedRequirements.contains(req)) {
                continue; // visit and analyze fixed requirement only once
            }
            // Assumes the match expression's second parameter is the unit namespace; only
            // requirements on com.zallador.wm.fix units are followed.
            if (!req.getMatches().getParameters()[1].equals("com.zallador.wm.fix")) {
                continue; // check and include only fix dependencies
            }

            // Recorded as visited before the existence check, so a requirement already met by a
            // derived or installed fix is not examined again on another branch.
            visitedRequirements.add(req);

            if (isExistingRequirement(req)) {
                continue; // don't compute dependencies for existing requirements
            }

            // Only the latest matching unit in the session's metadata repository is considered.
            IQueryResult<IInstallableUnit> queryResult = FixQueryUtils.queryLatestUnit(req, metaRepo, monitor);

            if (queryResult == null || queryResult.isEmpty()) { // missing fix!

                // Starts as a placeholder built from the requirement alone. It is replaced below
                // by a real unit if the full repository has one; that unit stays MISSING unless it
                // does not apply to the installed product versions.
                IFixUnit fixUnit = new MissingFixUnit(req, FixUnitState.MISSING);

                // now check the full metadata repository
                IMetadataRepository fullMetaRepo = getFullMetadataRepository();
                if (fullMetaRepo != null) {
                    IQueryResult<IInstallableUnit> queryResultFromFullRepository =
                            FixQueryUtils.queryLatestUnit(req, fullMetaRepo, monitor);
                    if (!queryResultFromFullRepository.isEmpty()) {
                        IInstallableUnit fixInGA = queryResultFromFullRepository.iterator().next();
                        fixUnit = FixUnitUtil.createFixUnit(fixInGA, FixUnitState.MISSING);
                        if (!FixUnitUtil.isFixApplicable(fixUnit, installedProductVersions)) {
                            fixUnit.setState(FixUnitState.NOT_APPLICABLE);// set to 'N/A' if 'appliesTo' doesn't
                            // match installed Product's version
                        }
                    }
                }

                dependencies.add(fixUnit);

            } else {

                // single match
                IInstallableUnit matchedIU = queryResult.toSet().iterator().next();
                // The first element of the result set is taken as the single match.
                IFixUnit matchedFix = new FixUnit(matchedIU, FixUnitState.RESOLVED);
                dependencies.add(matchedFix);

                // A non-applicable match is returned, but it is neither added to derivedFixList
                // nor followed, so its own dependencies are never resolved.
                if (!FixUnitUtil.isFixApplicable(matchedFix, installedProductVersions)) {
                    matchedFix.setState(FixUnitState.NOT_APPLICABLE); // set to 'N/A' if 'appliesTo' doesn't match
                    // installed Product's version
                } else {

                    // duplicate?
                    for (IFixUnit alreadyDerived : derivedFixList) {
                        // Duplicates are detected by equal unit id alone, whatever the versions.
                        // Both units become DUPLICATE, and the earlier one is also returned as a
                        // dependency.
                        if (alreadyDerived.getP2Unit().getId().equals(matchedFix.getP2Unit().getId())) {
                            matchedFix.setState(FixUnitState.DUPLICATE);
                            alreadyDerived.setState(FixUnitState.DUPLICATE);
                            dependencies.add(alreadyDerived); // already a derived dependency, therefore DUPLICATE
                        }
                    }

                    // track as derived fix before resolving its own dependencies
                    derivedFixList.add(matchedFix);
                    // The recursion shares visitedRequirements. All child results are flattened
                    // into this level's set, and any MISSING among them marks this match
                    // UNRESOLVED.
                    Collection<IFixUnit> childDependencies = computeDependency(matchedIU, visitedRequirements,
                            monitor);

                    for (IFixUnit dependency : childDependencies) {
                        dependencies.add(dependency);
                        if (dependency.getState() == FixUnitState.MISSING) {
                            matchedFix.setState(FixUnitState.UNRESOLVED);
                        }

                    }
                }

            }

        }

        return dependencies;
    }

    /**
     * True when some derived fix or some installed fix satisfies the requirement; derived fixes
     * are checked first. Such a requirement produces no dependency entry at all.
     */
    private boolean isExistingRequirement(IRequirement requirement) {
        for (IFixUnit fix : this.derivedFixList) {
            if (requirement.isMatch(fix.getP2Unit())) {
                return true;
            }
        }

        for (IFixUnit fix : this.installedFixes) {
            if (requirement.isMatch(fix.getP2Unit())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resets derivedFixList to the selected fixes, resolves their fix dependencies and files each
     * dependency into a FixDependencyResult. The worst outcome is folded into a bitmask that picks
     * the returned status.
     */
    public OperationStatus<IFixDependencyResult> resolveSelectedFixes(Collection<IFixUnit> selectedFixes,
                                                                      IProgressMonitor monitor) {

        logger.trace("resolveSelectedFixes ENTER");
        logger.debug("Selected fixes for resolve: " + selectedFixes.toString());

        byte retStatus = 0;

        // Every call starts a fresh derived set, discarding whatever a previous resolution
        // derived.
        this.derivedFixList = new HashSet<>(selectedFixes);
        FixDependencyResult dependencyResult = new FixDependencyResult();
        IStatus status = Status.OK_STATUS;

        // determine if a Custom Diagnoser Bundle (CD) fix is selected i.e. only one fix is selected -> if true then
        // we can ignore all other dependency resolution
        if (selectedFixes.size() == 1) {
            // A lone custom diagnoser skips resolution entirely: the result is OK with no
            // dependencies, and the fix's state is left untouched.
            boolean singleFixSelectedIsCD = selectedFixes.iterator().next().isCustomDiagnoser();
            if (singleFixSelectedIsCD) {
                return new OperationStatus<>(status, dependencyResult);
            }
        }

        // Shared by all selected fixes, so a requirement common to two selected fixes is reported
        // only under the first one visited.
        Collection<IRequirement> visitedRequirements = new ArrayList<>();
        for (IFixUnit fix : selectedFixes) {

            fix.setState(FixUnitState.RESOLVED); // initially set to resolved, ...
            Collection<IFixUnit> dependencies = computeDependency(fix.getP2Unit(), visitedRequirements, monitor);
            for (IFixUnit dependency : dependencies) {

                // Bits follow the Eclipse IStatus severities, WARNING 2 and ERROR 4, with 8 used
                // for duplicates. Example: one MISSING dependency yields 4|2 = 6 through the
                // fall-through, and any duplicate raises the mask to 8 or more.
                switch (dependency.getState()) {
                // Resolved and unresolved dependencies are recorded without changing the state of
                // the selecting fix.
                case UNRESOLVED:
                case RESOLVED:
                    dependencyResult.addComputedDependency(dependency);
                    break;
                case MISSING:
                    // A missing dependency marks the selecting fix UNRESOLVED and, through the
                    // fall-through, is also recorded as unsatisfied.
                    fix.setState(FixUnitState.UNRESOLVED);
                    dependencyResult.addMissingFixUnitDependencies(fix, dependency); // fall-through intended
                    retStatus = (byte) (retStatus | IStatus.ERROR);
                case NOT_APPLICABLE:
                    dependencyResult.addUnsatisfiedDependency(fix, dependency);
                    retStatus = (byte) (retStatus | IStatus.WARNING); // set retStatus for unsatisfied
                    // dependencies
                    break;
                case DUPLICATE:
                    retStatus = (byte) (retStatus | 8);
                    dependencyResult.addDuplicateDependencies(fix, dependency);
                    break;
                }
            }
        }

        // Narrowed through the base-class filter only after every selected fix is resolved, and
        // executeProvision installs this narrowed set.
        this.derivedFixList = filterLatestFixes(this.derivedFixList);

        // handle overall status
        if (retStatus >= 8) {
            // Duplicates outrank missing dependencies, which outrank non-applicable ones, and only
            // the first two mark the session dirty. The duplicate status uses code 8 and prefers
            // detailed messages computed against the installed fixes, falling back to a generic
            // text listing the duplicates.
            isDirty = true; // session is dirty
            Set<String> statusMessages = dependencyResult.getDuplicationsDetailedMessages(this.installedFixes);
            status = new Status(IStatus.ERROR, PLUGIN_ID, 8,
                    statusMessages.isEmpty() ? "Duplicate fix-dependencies detected! "
                            + dependencyResult.getDuplicateDependencies()
                            : String.join(",", statusMessages),
                    null);
        } else if (retStatus >= IStatus.ERROR) {
            isDirty = true; // session is dirty
            status = new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, "Missing fix-dependencies detected!", null);
        } else if (retStatus >= IStatus.WARNING) {
            // no error status for non-applicable fixes
            status = new Status(IStatus.WARNING, PLUGIN_ID, IStatus.WARNING, "Non-applicable fix-dependencies detected!",
                    null);
        }

        // Error logging and message formatting
        if (!status.isOK()) {
            // Unsatisfied dependencies are logged at info and missing ones at error. The status
            // message itself is logged only when duplicates exist.
            dependencyResult.getUnsatisifedDependenciesMap().entrySet()
                    .forEach(entry -> logger.info(String.format(
                            "Following fix '%s' has unsatisfied dependencies '%s'", entry.getKey(), entry.getValue())));

            Collection<IFixUnit> duplicateFixes = dependencyResult.getDuplicateDependencies();
            if (duplicateFixes.size() > 0) {
                logger.error(status.getMessage());
            }

            dependencyResult.getMissingDependenciesMap().entrySet()
                    .forEach(entry -> logger.error(String.format(
                            "Following fix '%s' has following missing dependencies '%s'", entry.getKey(),
                            entry.getValue())));
        }

        logger.debug("Resolved dependencies: " + dependencyResult.toString());

        // The property defaults to true, which keeps the computed status. Only an explicit false
        // replaces it with OK and clears isDirty, and that case logs both the reported and the
        // computed status.
        boolean skipValidation = Boolean.parseBoolean(
                System.getProperty("com.softwareg.plm.sum.cc.override.resolve.validation", Boolean.TRUE.toString()));
        if (!skipValidation) {// override the isDirty and set status to OK
            IStatus oldStatus = status;
            status = Status.OK_STATUS;
            isDirty = false;
            logger.info(
                    String.format("Property '%s' is set to '%s'. Reported status is '%s', but actual status was '%s'",
                            "com.softwareg.plm.sum.cc.override.resolve.validation", skipValidation, status, oldStatus));
        }

        logger.trace("resolveSelectedFixes EXIT");

        return new OperationStatus<>(status, dependencyResult);

    }

    /**
     * @param fixesToInstall
     * @return the generated script properties
     * @throws FixServiceException
     */
    private Properties generateScriptProperties(Collection<IFixUnit> fixesToInstall) throws FixServiceException {

        // imageFile stays empty for online installs but is written anyway. The credential fields
        // are written only for non-image repositories.
        String empowerUser = "";
        String empowerPwd = "";
        String imageFile = "";

        // add fixes to install to SUM-script
        boolean isImage = (this.srcRepo.getRepoType() == FixRepoDesc.FixRepoType.IMAGE);
        SUMScriptConstants.SUMAction action; // depending on type of transport

        // An image repository must be a FixRepoDescLocal for this cast to succeed. Remote
        // repositories supply credentials, and any other repository type aborts script generation.
        if (isImage) {
            action = SUMScriptConstants.SUMAction.INSTALL_IMAGE;
            imageFile = ((FixRepoDescLocal) this.srcRepo).getImageFile().getAbsolutePath();
        } else if (this.srcRepo instanceof FixRepoDescRemote) {
            action = SUMScriptConstants.SUMAction.INSTALL_ONLINE;
            UserCredentials uc = ((FixRepoDescRemote) this.srcRepo).getUserCredentials();
            empowerUser = uc.getUser();
            empowerPwd = String.valueOf(uc.getPass());
            try {
                // The password is trimmed, UTF-8 encoded and encrypted by the fix service before
                // it goes into the script.
                empowerPwd = fixService.encryptPassword(empowerPwd.trim().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException uee) {
                throw new FixServiceException("Failed to encrypt Empower password!", uee);
            }
        } else { // fail - unsupported repository type
            throw new FixServiceException(
                    "Unable to generate SUM-script: Unsupported repository-type [" + this.srcRepo.getClass() + "]");
        }

        SUMScriptConstants.SUMComboOption comboOption = SUMScriptConstants.SUMComboOption.FIX_MGMT;
        Set<IFixUnit> customDiagnosers = fixesToInstall.stream().filter(f -> f.isCustomDiagnoser()).collect(Collectors.toSet());
        Properties scriptProperties = new Properties();

        // add fields for CD
        if (!customDiagnosers.isEmpty()) {
            // If any diagnoser is among the fixes, the whole run switches to the diagnoser action
            // and the FIX_DIAG combo option. diagnoserKey and spKey both get the same comma-joined
            // keys, such as "k1,k2" for two diagnosers, in the set's iteration order.
            action = isImage ? SUMScriptConstants.SUMAction.INSTALL_DIAGNOSER_FROM_IMAGE : SUMScriptConstants.SUMAction.INSTALL_DIAGNOSER;
            comboOption = SUMScriptConstants.SUMComboOption.FIX_DIAG;

            String customDiagnoserKeys = customDiagnosers.stream().map(f -> f.getCustomDiagnoserKey()).collect(Collectors.joining(","));

            scriptProperties.put("diagnoserKey", customDiagnoserKeys);
            scriptProperties.put("spKey", customDiagnoserKeys);
        }

        scriptProperties.put("combooption", comboOption.toString());
        scriptProperties.put("action", action.toString());
        if (!isImage) {
            scriptProperties.put("empowerUser", empowerUser);
            scriptProperties.put("empowerPwd", empowerPwd);
        }
        scriptProperties.put("installDir", this.fixService.getInstallDir().getAbsolutePath());
        scriptProperties.put("imageFile", imageFile);

        StringBuilder selectedFixes = new StringBuilder();
        int counter = 0;
        for (IFixUnit iFixUnit : fixesToInstall) {
            // Comma-joins internal names without a trailing separator; for example, A, B and C
            // give "A,B,C".
            if (counter++ > 0) {
                selectedFixes.append(',');
            }
            selectedFixes.append(iFixUnit.getInternalName());
        }
        scriptProperties.put("selectedFixes", selectedFixes.toString());

        // keep the password out of the log
        Properties loggedProperties = new Properties();
        // The mask is applied to a copy, so the returned properties keep the real encrypted value.
        // For image installs there is no empowerPwd key, and replace does nothing.
        loggedProperties.putAll(scriptProperties);
        loggedProperties.replace("empowerPwd", "****");
        logger.info("SUM-script contents: " + loggedProperties.toString());

        return scriptProperties;
    }

    /**
     * Marks each requested fix OK if the fix service lists it as installed after the run, and
     * otherwise gives it one shared error status. The membership test relies on IFixUnit equality.
     */
    private IProvisionResult generateResults(List<IFixUnit> fixesForInstall) throws FixServiceException {

        HashMap<IFixUnit, IStatus> results = new HashMap<>();
        IStatus failedStatus = new Status(IStatus.ERROR, PLUGIN_ID, "Failed to install fix.");

        Collection<IFixUnit> installedFixList = this.fixService.getInstalledFixUnits();

        for (IFixUnit fix : fixesForInstall) {
            if (installedFixList.contains(fix)) {
                results.put(fix, Status.OK_STATUS);
            } else {
                results.put(fix, failedStatus);
            }
        }

        return new ProvisionResult(results);
    }

}
