/*
 * Drives an offline session that returns an installation to its GA state by uninstalling installed
 * fixes and diagnosers. getFixTree lists installed units and marks those that cannot be removed.
 * resolveFixTree narrows installedIUs to removable units, builds the SessionDifference with its
 * plans and labels the resolved tree. processFixTree runs RevertService on that difference, and
 * populateResponse publishes reverted sessions and relabels entries with the outcome. Order
 * matters: resolveFixTree needs installedIUs from getFixTree, and processFixTree, getProductPanels
 * and the product getters need diff from resolveFixTree.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixGroupNode;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.app.tree.SelectMode;
import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.revert.RevertProvisioningPlaner;
import com.zallador.fixinstall.core.revert.RevertUtils;
import com.zallador.fixinstall.core.revert.SessionDifference;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.EquinoxUtils;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IFixProvisionSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

public class BackToGASession extends SUMSession {

    /**
     * Status suffixes appended to display names; setFinshLabels turns WILL_UNINSTALL into
     * UNINSTALLED, FAIL or SKIP by plain text replacement, so names without it keep their label.
     */
    private static final String WILL_UNINSTALL = "(Will uninstall)";
    private static final String UNINSTALLED = "(Uninstalled)";
    private static final String FAIL = "(Uninstall failed)";
    private static final String SKIP = "(Uninstall skipped)";
    private static final String CANNOT_BE_UNINSTALLED = "(Cannot be Uninstalled)";
    private static IFixLogger logger = LoggerFactory.getLogger(BackToGASession.class);
    /**
     * Set by resolveFixTree; null until then.
     */
    private SessionDifference diff;
    /**
     * Timestamps from successful reverts; entries accumulate across processFixTree calls, and all
     * of them are passed to publishRevertedSessions.
     */
    private List<Long> revertedSessionTimestamps = new ArrayList<>();
    /**
     * Refers to the list processFixTree places in appContext; populateResponse writes it back and
     * subtracts it from the reverted set.
     */
    private Collection<IInstallableUnit> failedIUs;
    /**
     * Tree passed to RevertService for the revert; setFinshLabels adds cloned entries for any
     * resolved fixes it lacks.
     */
    private FixTree provisionedFixTree;

    public BackToGASession(AppContext appContext) {
        super(appContext);
        setOnlineMode(false);
    }

    @Override
    public ProvResponse.Tree getFixTree(IProgressMonitor monitor) {
        logger.debug("->getFixTree");
        ProvResponse.Tree response = new ProvResponse.Tree();
        try {
            // Stored in the field so resolveFixTree can narrow it later; if getFixTree has not
            // run, resolveFixTree fails on the null collection and returns an error status.
            installedIUs = getInstalledIUs();
            IFixNode root = new FixGroupNode("All fixes");
            root.setSelectable(true);
            root.setSelectMode(SelectMode.NOT_SELECTED);
            FixTree tree = new FixTree(root);

            this.addFixesToTree(tree, installedIUs, iu -> {
                FixEntryNode entryNode = new FixEntryNode(iu, FixUnitState.INSTALLED);
                String displayName = CoreUtil.getFixDisplayName(iu);
                // Units that cannot be removed stay in the tree for display but cannot be
                // selected, and their name gets the CANNOT_BE_UNINSTALLED suffix.
                if (this.isNotUninstallable(iu)) {
                    entryNode.setSelectable(false);
                    displayName += " " + CANNOT_BE_UNINSTALLED;
                } else {
                    entryNode.setSelectable(true);
                }
                entryNode.setDisplayName(displayName);
                return entryNode;
            });
            tree.refreshIndex();
            tree.getRootNode().toggleNode();
            tree.refreshRelation(appContext);
            tree.refreshGroupNodeSelectable();
            response.setFixTree(tree);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            appContext.setErrorFlag(true);
            // A Status needs a message, so a null exception message is replaced by a fixed text
            // naming the method; the error flag is set in both cases.
            if (e.getMessage() == null) {
                response.setStatus(new Status(IStatus.ERROR, Activator.ID, 0, "Error occurred in getFixTree", e));
            } else {
                response.setStatus(new Status(IStatus.ERROR, Activator.ID, 0, e.getMessage(), e));
            }
        } finally {
            logger.debug("<-getFixTree");
        }
        return response;
    }

    /**
     * True if either CoreUtil check is true: isNotUninstallable on the unit, or isBackupRemoved
     * against this profile.
     */
    public boolean isNotUninstallable(IInstallableUnit iu) {
        return CoreUtil.isNotUninstallable(iu) || CoreUtil.isBackupRemoved(iu, this.profile);
    }

    @Override
    protected Collection<IInstallableUnit> getInstalledIUs() {
        logger.debug("->getInstalledIUs");
        // Returns every installed fix and diagnoser, removable or not; removal of the
        // non-removable ones happens later in calculateSessionDifference.
        Set<IInstallableUnit> installedFixes = EquinoxUtils.getAllInstalledFixesAndDiagnosers(this.profile);
        for (IInstallableUnit unit : installedFixes) {
            String msg = "Installed fix: " + unit.getId() + "_" + unit.getVersion();
            if (this.isNotUninstallable(unit)) {
                msg += " " + CANNOT_BE_UNINSTALLED;
            }
            logger.info(msg);
        }
        logger.debug("<-getInstalledIUs");
        return installedFixes;
    }

    @Override
    public ProvResponse.ResolvedTree resolveFixTree() {
        logger.debug("->resolveFixTree");
        ProvResponse.ResolvedTree response = new ProvResponse.ResolvedTree();
        try {
            // calculateSessionDifference also replaces installedIUs with the removable subset, so
            // the tree built below lists only uninstall candidates.
            this.diff = calculateSessionDifference();
            Collection<IInstallableUnit> fixesToUninstall = this.diff.getFixesForUnInstall();
            IFixNode root = new FixGroupNode("All fixes");
            root.setSelectable(true);
            root.setSelectMode(SelectMode.NOT_SELECTED);
            this.resolvedFixTree = new FixTree(root);
            addFixesToTree(this.resolvedFixTree, installedIUs, iu -> {
                FixEntryNode entryNode = new FixEntryNode(iu, FixUnitState.INSTALLED);
                String displayName = CoreUtil.getFixDisplayName(iu);
                // Only units in the planned uninstall list get WILL_UNINSTALL; every entry,
                // suffixed or not, is marked RESOLVED.
                if (fixesToUninstall.contains(iu)) {
                    displayName += " " + WILL_UNINSTALL;
                }
                entryNode.setDisplayName(displayName);
                entryNode.setResolveStatus(ResolveStatus.RESOLVED);
                return entryNode;
            });
            this.resolvedFixTree.refreshIndex();
            response.setFixTree(this.resolvedFixTree);
            response.setStatus(Status.OK_STATUS);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            appContext.setErrorFlag(true);
            if (e.getMessage() == null) {
                response.setStatus(new Status(IStatus.ERROR, Activator.ID, 0, "Error occurred in resolveFixTree", e));
            } else {
                response.setStatus(new Status(IStatus.ERROR, Activator.ID, 0, e.getMessage(), e));
            }
        } finally {
            logger.debug("<-resolveFixTree");
        }
        return response;
    }

    public SessionDifference calculateSessionDifference() {
        logger.debug("->calculateSessionDifference");
        // availableIUs is emptied and passed as both other arguments of SessionDifference, so no
        // units besides the filtered installed ones enter the difference.
        this.availableIUs = new ArrayList<>();
        // A copy is passed because iusGoodForBackToGAUninstall removes from the set it receives
        // and returns that same set.
        this.installedIUs = iusGoodForBackToGAUninstall(new HashSet<IInstallableUnit>(this.installedIUs));
        SessionDifference difference = new SessionDifference(this.installedIUs, this.availableIUs, this.availableIUs);
        // The planner derives uninstall and install plans from the difference, profile and
        // context; both are stored on the difference that processFixTree later hands to
        // performRevert.
        RevertProvisioningPlaner planner = RevertProvisioningPlaner.createPlanner(difference, this.profile, this.context);
        difference.setUninstallPlans(planner.getUninstallPlans());
        difference.setInstallPlans(planner.getInstallPlans());
        logger.debug("<-calculateSessionDifference");
        return difference;
    }

    @Override
    public ProvResponse.Panels getProductPanels() {
        FixTree tree = RevertUtils.createTreeForProductPanels(this.diff, logger);
        // The tree built from the difference temporarily takes the place of resolvedFixTree while
        // super.getProductPanels runs; the resolved tree is put back afterwards.
        FixTree oldTree = this.resolvedFixTree;
        this.resolvedFixTree = tree;
        ProvResponse.Panels panels = super.getProductPanels();
        this.resolvedFixTree = oldTree;
        return panels;
    }

    private IStatus addFixesToTree(FixTree tree, Collection<IInstallableUnit> ius, Function<IInstallableUnit, FixEntryNode> applyLabels) {
        return RevertUtils.addFixesToTree(tree, ius, applyLabels, logger);
    }

    @Override
    public ProvResponse.ProcessedTree processFixTree(IProgressMonitor monitor) {
        logger.debug("->processFixTree");
        try {
            // A fresh list is set for every run, so failures from an earlier processFixTree do not
            // carry over.
            appContext.setFailedIUs(new ArrayList<>());
            this.failedIUs = this.appContext.getFailedIUs();
            ProvResponse.ProcessedTree mainResponse = new ProvResponse.ProcessedTree();
            IFixNode root = new FixGroupNode("All fixes");
            root.setSelectable(true);
            root.setSelectMode(SelectMode.NOT_SELECTED);
            this.provisionedFixTree = new FixTree(root);
            this.provisionedFixTree.refreshIndex();
            monitor.subTask("Reverting installation to GA state");
            RevertService revertService = new RevertService(this.sagContext);
            revertService.initialize(monitor, this);
            // performRevert receives the difference from resolveFixTree and the still empty
            // provisionedFixTree.
            IStatus status = revertService.performRevert(monitor, this.diff, this.provisionedFixTree);
            // On a failed status the response carries only that status: no tree, no relabelling,
            // no publishing of reverted sessions, and this run's timestamps are not recorded.
            if (!status.isOK()) {
                mainResponse.setStatus(status);
                return mainResponse;
            } else {
                this.revertedSessionTimestamps.addAll(revertService.getRevertedSessionTimestamps());
            }

            return populateResponse(mainResponse, status);
        } finally {
            logger.debug("<-processFixTree");
        }
    }

    private ProvResponse.ProcessedTree populateResponse(ProvResponse.ProcessedTree mainResponse, IStatus status) {
        logger.debug("Intermediate profile timestamps: {}", this.revertedSessionTimestamps);
        // All recorded timestamps are published before labels are set and the response is filled.
        RevertUtils.publishRevertedSessions(this.revertedSessionTimestamps, this.profile, this.engine, this.context, logger);
        appContext.setFailedIUs(failedIUs);
        // Runs before the index refresh below because it may add cloned entries to
        // provisionedFixTree.
        setFinshLabels();
        mainResponse.setStatus(status);
        mainResponse.setFixTree(this.provisionedFixTree);
        mainResponse.setInstallDir(this.installDir);
        this.failedIUs.forEach(mainResponse::setFailedFix);
        this.provisionedFixTree.refreshIndex();
        // Every indexed entry IU not in failedIUs counts as reverted; for example, entries A and B
        // with failedIUs {B} give {A}.
        Set<IInstallableUnit> successfullyReverted = this.provisionedFixTree.getIndexedNodesWithoutGroups().stream()
                .map(IFixEntryNode::getIU).filter(iu -> !failedIUs.contains(iu)).collect(Collectors.toSet());
        mainResponse.setSuccessfullyInstalled(successfullyReverted, failedIUs);
        return mainResponse;
    }

    @Override
    public ProvResponse.Readme getReadme(IFixEntryNode node) {
        ProvResponse.Readme readme = new ProvResponse.Readme();
        readme.setStatus(Status.OK_STATUS);
        return readme;
    }

    @Override
    public ProvResponse.FixContent getFixContent(String fixName, String fixVersion) {
        ProvResponse.FixContent fixContent = new ProvResponse.FixContent();
        fixContent.setStatus(Status.OK_STATUS);
        return fixContent;
    }

    @Override
    public IFixDialog.Response openDialogForShutdown() {
        return IFixDialog.Response.OK;
    }

    @Override
    public IFixProvisionSession cloneSession(AppContext appContextNew) throws Exception {
        return null;
    }

    @Override
    public ProvResponse.ResolvedTree resolveFixTree(Set<String> fixesRequested) {
        // not implemented
        return null;
    }

    @Override
    protected Set<IFixProduct> getFixesTargetProducts() {
        // Both product getters use the same mapping: each unit in the difference's combined set is
        // mapped to its target products and the results are merged into one set; diff must already
        // be set by resolveFixTree.
        return this.diff.getAsOne().stream().map(this.installation::getTargetFixProducts).flatMap(set -> set.stream()).collect(Collectors.toSet());
    }

    @Override
    protected Set<IFixProduct> getFixesAffectedProducts() {
        return this.diff.getAsOne().stream().map(this.installation::getTargetFixProducts).flatMap(set -> set.stream()).collect(Collectors.toSet());
    }

    @Override
    protected Set<String> getPanelsListFromManifest() {
        return new HashSet<>(); // no panels for uninstall
    }

    /**
     * Removes from the given fixes those that cannot be uninstalled, together with
     * their lower versions and their dependencies.
     *
     * @param finalIus
     * @return the fixes left for uninstall
     */
    private Set<IInstallableUnit> iusGoodForBackToGAUninstall(Set<IInstallableUnit> finalIus) {
        // Holds units to keep; they are removed only after the loop, since removing from finalIus
        // while iterating over it would break the iteration.
        Set<IInstallableUnit> tempIus = new HashSet<>();
        // Collect fixes that cannot be uninstalled, their lower versions and their dependencies
        for (IInstallableUnit iu : finalIus) {
            if (this.isNotUninstallable(iu)) {
                // For a non-removable unit, every unit with the same id and a version no higher
                // than its own is kept, itself included, and each one's dependencies are
                // collected. Example: X 1.0, X 2.0 and X 3.0 with X 2.0 not removable keeps X 1.0
                // and X 2.0; X 3.0 stays a candidate.
                finalIus.stream().filter(dep -> iu.getId().equals(dep.getId())).filter(dep -> iu.getVersion().compareTo(dep.getVersion()) >= 0).forEach(fix -> {
                    logger.debug("IU is not uninstallable {}", fix);
                    tempIus.add(fix);
                    excludeDependencies(tempIus, fix);
                });
            }
        }
        finalIus.removeAll(tempIus);
        logger.debug("IUs left for uninstall, after removing dependencies of not-uninstallable fixes: " + finalIus);
        return finalIus;
    }

    /**
     * This method retrieves dependencies for a Fix or Diagnoser that was not marked for uninstall
     * and adds them to the given set.
     */
    public void excludeDependencies(Set<IInstallableUnit> tempIus, IInstallableUnit iu) {
        // Follows only the direct requirements of iu; requirements of the collected dependencies
        // are not walked.
        for (IRequirement req : iu.getRequirements()) {
            IQuery<IInstallableUnit> query = QueryUtil.createMatchQuery(req.getMatches());
            IQueryResult<IInstallableUnit> result = this.profile.query(query, null);
            // For each requirement, the installed matches are reduced to the lowest version of
            // each id before lower versions are looked up.
            Set<IInstallableUnit> depSet = getLowestVersionFixes(result);
            // Iterates over a copy because depSet grows inside the loop; units added here are not
            // expanded again.
            for (IInstallableUnit curr : new ArrayList<>(depSet)) {
                query = queryLowVersionsOfFix(curr);
                result = this.profile.query(query, null);
                // Adds every installed unit with the same id that falls in the range from
                // queryLowVersionsOfFix.
                depSet.addAll(result.toUnmodifiableSet());
            }
            if (depSet != null && !depSet.isEmpty()) {
                logger.debug("IU will not be uninstalled, cause it is dependency of not-uninstallable fix: " + depSet);
                tempIus.addAll(depSet);
            }
        }
    }

    /**
     * this method retrives the lowest version of installed fixes.
     *
     * @param profileResult
     * @return a set with one lowest version installed iu per fix
     */
    public Set<IInstallableUnit> getLowestVersionFixes(IQueryResult<IInstallableUnit> profileResult) {
        // Groups the matches by id and keeps the minimum version per group; for example, Y 1.0, Y
        // 1.2 and Z 5.0 give Y 1.0 and Z 5.0. An empty result gives an empty set, and each group
        // has at least one member, so every Optional is present.
        return profileResult.toSet().stream().collect(Collectors.groupingBy(IVersionedId::getId, Collectors.minBy(Comparator.comparing(IVersionedId::getVersion)))).values().stream().filter(Optional::isPresent).map(Optional::get).collect(Collectors.toSet());
    }

    /**
     * this method creates a query for all lower versions of a given fix, including patches for that fix.
     *
     * @param fix
     * @return query for all lower versions of a given fix
    */
    public IQuery<IInstallableUnit> queryLowVersionsOfFix(IInstallableUnit fix) {
        // The range comes from CoreUtil, built from the fix version and its patch build number;
        // the query matches units with the fix's id in that range, and the caller runs it against
        // the profile.
        VersionRange range = CoreUtil.getFullVersionRange(fix.getVersion(), "0000-0000", CoreUtil.getPachBuildNumber(fix.getVersion())); // Rule: versions with build number higher than that of the fix being uninstalled shouldn't be considered
        return QueryUtil.createIUQuery(fix.getId(), range);
    }

    private void setFinshLabels() {
        for (IFixEntryNode node : this.resolvedFixTree.getIndexedNodesWithoutGroups()) {
            // Each resolved entry is matched to a provisioned entry by IU; entries missing from
            // provisionedFixTree are cloned in, so every resolved fix appears in the final tree.
            FixEntryNode clone = (FixEntryNode) this.provisionedFixTree.findNodeByIU(node.getIU());
            if (clone == null) {
                clone = this.provisionedFixTree.addClonedFixEntry(node);
            }
            // Severity picks the suffix: ERROR gives FAIL, CANCEL gives SKIP and OK gives
            // UNINSTALLED; any other severity, such as WARNING, leaves the name as it is.
            if (clone.getProvisionResult().getSeverity() == IStatus.ERROR) {
                String fixName = clone.getDisplayName();
                fixName = fixName.replace(WILL_UNINSTALL, FAIL);
                clone.setDisplayName(fixName);
            } else if (clone.getProvisionResult().getSeverity() == IStatus.CANCEL) {
                String fixName = clone.getDisplayName();
                fixName = fixName.replace(WILL_UNINSTALL, SKIP);
                clone.setDisplayName(fixName);
            } else if (clone.getProvisionResult().getSeverity() == IStatus.OK) {
                String fixName = clone.getDisplayName();
                fixName = fixName.replace(WILL_UNINSTALL, UNINSTALLED);
                clone.setDisplayName(fixName);
            }
        }
    }
}
