/*
 * Reverts earlier fix sessions by running the uninstall and install plans of a SessionDifference
 * through an InstallService and an UninstallService that both start from this session's p2 state.
 * initialize must run first, because it takes the agent, planner, engine, profile and resolved fix
 * tree from an existing session. performRevert then downloads every install plan, runs the
 * uninstall plans, and then runs the install plans, with a SAGPreRevertPhase placed first in both
 * services. It stops at the first error status or failed IU, and writes per-fix results into the
 * provisioned fix tree as clones of resolved-tree nodes.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.core.logging.AuditingEvent;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.phases.SAGPreRevertPhase;
import com.zallador.fixinstall.core.phases.SAGProvPhase;
import com.zallador.fixinstall.core.revert.SessionDifference;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;

public class RevertService extends P2InstallSession {

  private static final IFixLogger logger = LoggerFactory.getLogger(RevertService.class);

  /**
   * One profile timestamp is appended for each uninstall or install plan that performRevert
   * executes, even when that plan's status is not OK; the list is never cleared, so repeated
   * reverts on one instance keep adding to it.
   */
  private List<Long> revertedSessionTimestamps = new ArrayList<Long>();

  /**
   * Copied into the InstallService when performRevert creates it, so it must be set before
   * performRevert to take effect.
   */
  private boolean downloadReadmes = false;

  public List<Long> getRevertedSessionTimestamps() {
    return revertedSessionTimestamps;
  }

  public RevertService(final SAGProvContext sagContext) {
    super(sagContext.getAppContext());
    this.sagContext = sagContext;
  }

  /**
   * @param downloadReadmes true if we have to download readmes
   */
  public void setDownloadReadmes(boolean downloadReadmes) {
    this.downloadReadmes = downloadReadmes;
  }

  /**
   * Takes over the shared p2 objects and resolved fix tree of the given session instead of
   * creating new ones, then refreshes the resolved tree's index before the status methods walk its
   * indexed nodes; the monitor is not used.
   */
  @Override
  public void initialize(final IProgressMonitor monitor, final SUMSession origSession) {
    agent = origSession.agent;
    planner = origSession.planner;
    engine = origSession.engine;
    profile = origSession.profile;
    context = origSession.context;
    sagProvEngine = origSession.sagProvEngine;
    localStore = origSession.localStore;
    installation = origSession.installation;
    resolvedFixTree = origSession.resolvedFixTree;
    getResolvedFixTree().refreshIndex();
  }

  /**
   * Reverts/undo the fixes represented by the <code>box</code> argument.
   * 
   * @param box
   *          that contains the uninstall and install plans to execute.
   * @param provisionedFixTree
   *          tree that receives the provisioning results.
   * @return the status of the revert
   */
  public IStatus performRevert(
    final IProgressMonitor monitor,
    final SessionDifference box,
    final FixTree provisionedFixTree) {
    logger.debug("->performFixRevert");

    // The original actions are saved so that the finally block can restore them on every exit,
    // including early returns on failure; the appAction field set below is not restored.
    ProvisionAction origProvAction = sagContext.getProvisionAction();
    AppAction origAction = appContext.getAction();
    sagContext.setProvisionAction(ProvisionAction.REVERT);
    appContext.setAction(AppAction.REVERT);
    appAction = AppAction.REVERT;

    try {
      int completedProcent = 0;
      monitor.subTask("Preparing for revert. Plase wait...");
      provisionedFixTree.refreshIndex();
      completedProcent += 10;
      monitor.worked(completedProcent);

      this.provisionedFixTree = provisionedFixTree;

      Collection<IProvisioningPlan> uninstallPlans = box.getUninstallPlans();
      Collection<IProvisioningPlan> installPlans = box.getInstallPlans();

      completedProcent += 10;
      monitor.worked(completedProcent);

      InstallService installService = createInstallService(monitor);

      // Example: after the two 10 percent steps completedProcent is 20; with 2 uninstall plans and
      // 3 install plans the increment is 80 / (2 + 2 * 3) = 10, because each install plan is
      // counted once for its download and once for its install.
      int inc = calculateIncrement(completedProcent, uninstallPlans, installPlans);

      for (IProvisioningPlan plan : installPlans) {
        this.plan = plan;
        IStatus status = installService.preformDownload(monitor, plan);

        if (!status.isOK()) {
          return status;
        }

        completedProcent += inc;
        monitor.worked(completedProcent);
      }

      int planCount = 1;

      UninstallService uninstallService = createUninstallService(monitor);
      SAGProvPhase revertPhase = new SAGPreRevertPhase(agent, box);

      // Replaces the first phase of the uninstall service with the pre-revert phase built from the
      // same box; the same phase instance is later put first in the install service.
      uninstallService.removePhase(0);
      uninstallService.addPhase(0, revertPhase);

      for (IProvisioningPlan plan : uninstallPlans) {
        this.plan = plan;
        planCount++;
        logger.debug("Uninstalling fixes from plan {}", planCount);
        IStatus status = uninstallService.performUninstall(plan, provisionedFixTree, monitor);
        // The timestamp is recorded before the status check, so a plan that returns an error is
        // still listed.
        revertedSessionTimestamps.add(profile.getTimestamp());
        if (!status.isOK()) {
          return status;
        }

        // Here the plan status is OK, so this branch returns OK even though IUs failed, and the
        // failure shows only in the per-fix results: later plans are marked cancelled and the
        // remaining fixes get a default result.
        failedIUs = appContext.getFailedIUs();
        if (!failedIUs.isEmpty()) {
          // check all remaining uninstall and install plans and mark fixes as
          // skipped
          markSkippedFixes(box, plan);
          setStatusForUnproecessedFixes();
          return status;
        }

        completedProcent += inc;
        monitor.worked(completedProcent);
      }

      installService.removePhase(0);
      installService.addPhase(revertPhase, 0);

      for (IProvisioningPlan plan : installPlans) {
        planCount++;
        logger.debug("Installing fixes from plan {}", planCount);
        this.plan = plan;
        IStatus status = installService.performInstall(monitor, plan, provisionedFixTree);
        revertedSessionTimestamps.add(profile.getTimestamp());
        if (!status.isOK()) {
          return status;
        }

        failedIUs = appContext.getFailedIUs();
        if (!failedIUs.isEmpty()) {
          // check all remaining install plans and mark fixes as skipped
          markSkippedFixes(box, plan);
          setStatusForUnproecessedFixes();
          return status;
        }

        monitor.worked(completedProcent += inc);
      }

      monitor.worked(100);
      logger.info("Revert completed!");

      uninstallService.logComplete(monitor);
      // Reinstalled fixes get their OK or error result first, so the following call, which fills
      // in only results that are still null for resolved nodes, leaves those results as set.
      addReinstalledFixesToProccTree();
      setStatusForUnproecessedFixes();
      return Status.OK_STATUS;
    } finally {
      sagContext.setProvisionAction(origProvAction);
      appContext.setAction(origAction);
      logger.debug("<-performFixRevert");
    }
  }

  /**
   * Integer division by zero throws ArithmeticException when both collections are empty, and the
   * catch turns that case into 100; example: 80 percent left with 1 uninstall plan and 1 install
   * plan gives 80 / 3 = 26.
   */
  public int calculateIncrement(
    int completedProcent,
    Collection<IProvisioningPlan> uninstallPlans,
    Collection<IProvisioningPlan> installPlans) {
    int inc;
    try {
      inc = ((100 - completedProcent) / (uninstallPlans.size() + 2 * installPlans.size()));
    } catch (ArithmeticException e) {
      // uninstallplans and installplans both sizes were 0
      inc = 100;
    }
    return inc;
  }

  public InstallService createInstallService(IProgressMonitor monitor) {
    InstallService installService = new InstallService(sagContext);
    installService.setDownloadReadmes(downloadReadmes);
    installService.initialize(monitor, this);
    return installService;
  }

  /**
   * Completion display is turned off here because performRevert calls logComplete once, after all
   * plans have run.
   */
  public UninstallService createUninstallService(IProgressMonitor monitor) {
    UninstallService uninstallService = new UninstallService(sagContext);
    uninstallService.initialize(monitor, this);
    uninstallService.setShowCompleted(false);
    return uninstallService;
  }

  /**
   * Example: with uninstall plans A, B and C and a failure in B, plan C and every install plan are
   * cancelled, while B itself is not. A failed install plan cancels only the install plans after
   * it. If the failed plan is in neither list, indexOf gives -1 and the index becomes 0, so every
   * install plan is cancelled.
   */
  private void markSkippedFixes(SessionDifference box, IProvisioningPlan failedPlan) {
    logger.debug("->markSkippedFixes");
    List<IProvisioningPlan> uninstallPlans = new ArrayList<>(box.getUninstallPlans());
    List<IProvisioningPlan> installPlans = new ArrayList<>(box.getInstallPlans());
    List<IProvisioningPlan> skipped;
    int index;
    if (uninstallPlans.contains(failedPlan)) {
      logger.debug("Failed plan is a uninstall plan");
      // check all remaining uninstall and install plans and mark fixes as
      // skipped
      index = uninstallPlans.indexOf(failedPlan) + 1;
      skipped = uninstallPlans.subList(index, uninstallPlans.size());
      logger.debug("Skipping fixes which sould have been uninstalled");
      skipFixesInTree(skipped);
      logger.debug("Skipping fixes which sould have been installed");
      // if one of uninstall plans failed, skip all install plans
      skipFixesInTree(installPlans);
    } else {
      logger.debug("Failed plan is a install plan");
      // check all remaining install plans and mark fixes as skipped
      index = installPlans.indexOf(failedPlan) + 1;
      skipped = installPlans.subList(index, installPlans.size());
      logger.debug("Skipping fixes which sould have been installed");
      skipFixesInTree(skipped);
    }
    logger.debug("<-markSkippedFixes");
  }

  /**
   * For each skipped plan, the IUs it would remove and add are collected. Every resolved node
   * without groups then gets a clone in the provisioned tree if it has none, so clones are made
   * for all nodes, and only clones whose IU is in that set get CANCEL_STATUS.
   */
  private void skipFixesInTree(List<IProvisioningPlan> skipped) {
    logger.debug("->skipFixesInTree");
    for (IProvisioningPlan plan : skipped) {
      Set<IInstallableUnit> skippedFixes =
        getAllFixesFromPlan(plan, IProvisioningPlan::getRemovals);
      skippedFixes.addAll(getAllFixesFromPlan(plan, IProvisioningPlan::getAdditions));
      logger.debug("Skipping fixes: {}", skippedFixes);
      for (IFixEntryNode node : resolvedFixTree.getIndexedNodesWithoutGroups()) {
        FixEntryNode clone = (FixEntryNode) provisionedFixTree.findNodeByIU(node.getIU());

        // if there is no clone do the clone
        if (clone == null) {
          clone = provisionedFixTree.addClonedFixEntry(node);
        }

        if (skippedFixes.contains(clone.getIU())) {
          clone.setProvisionResult(Status.CANCEL_STATUS);
        }
      } // end of tree nodes iteration
    } // end of remaining plans iteration
    logger.debug("<-skipFixesInTree");
  }

  /**
   * The method reference picks getRemovals or getAdditions; all units are queried without progress
   * reporting and returned as a set so that both sides can be merged.
   */
  private Set<IInstallableUnit> getAllFixesFromPlan(
    IProvisioningPlan plan,
    Function<IProvisioningPlan, IQueryable<IInstallableUnit>> method) {
    return method.apply(plan).query(QueryUtil.ALL_UNITS, new NullProgressMonitor()).toSet();
  }

  /**
   * Gives every resolved node a clone in the provisioned tree and fills in results: unresolved
   * nodes are always set to OK, overwriting any earlier result, while resolved nodes keep an
   * existing result and get CANCEL_STATUS only when none was set.
   */
  public void setStatusForUnproecessedFixes() {
    logger.debug("->setStatusForUnproecessedFixes");

    for (IFixEntryNode node : resolvedFixTree.getIndexedNodesWithoutGroups()) {
      FixEntryNode clone = (FixEntryNode) provisionedFixTree.findNodeByIU(node.getIU());

      // if there is no clone do the clone
      if (clone == null) {
        clone = provisionedFixTree.addClonedFixEntry(node);
      }

      if (node.getResolveStatus() == ResolveStatus.UNRESOLVED) {
        clone.setProvisionResult(Status.OK_STATUS);
      } else if (clone.getProvisionResult() == null) {
        clone.setProvisionResult(Status.CANCEL_STATUS);
      }

      logger.debug(
        "Setting status {} for fix {} {}",
        clone.getProvisionResult(),
        clone.getDisplayName(),
        clone.getIU());
    }
    logger.debug("<-setStatusForUnproecessedFixes");

  }

  /**
   * Only nodes that are selectable, marked reinstall and RESOLVED are handled. Each gets OK and a
   * REINSTALLED audit event, unless its IU is in the failedIUs field, in which case it gets an
   * ERROR status and a REINSTALL_FAILED event.
   */
  public void addReinstalledFixesToProccTree() {
    logger.debug("->addReinstalledFixesToProccTree");
    for (IFixEntryNode node : resolvedFixTree.getIndexedNodesWithoutGroups()) {
      ResolveStatus resolveStatus = node.getResolveStatus();
      if (node.isSelectable() && node.isReinstall() && resolveStatus == ResolveStatus.RESOLVED) {

        FixEntryNode clone = (FixEntryNode) provisionedFixTree.findNodeByIU(node.getIU());

        // if there is no clone do the clone
        if (clone == null) {
          clone = provisionedFixTree.addClonedFixEntry(node);
        }

        AuditingEvent event = null;
        if (!failedIUs.contains(node.getIU())) {
          clone.setProvisionResult(Status.OK_STATUS);
          event = new AuditingEvent(profile, clone.getIU(), AuditingEvent.Type.REINSTALLED);
        } else {
          clone.setProvisionResult(new Status(Status.ERROR, "com.zallador.fixinstall.core", "Error"));
          event = new AuditingEvent(profile, clone.getIU(), AuditingEvent.Type.REINSTALL_FAILED);
        }
        logger.debug(
          "Setting status {} for fix {} {}",
          clone.getProvisionResult(),
          clone.getDisplayName(),
          clone.getIU());
        logger.audit(event);
      }
    }

    logger.debug("<-addReinstalledFixesToProccTree");
  }

}
