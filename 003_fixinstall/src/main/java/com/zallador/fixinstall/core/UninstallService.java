/*
 * Runs the uninstall of fixes through the SAG provisioning engine and then records the outcome.
 * initialize copies the engine, agent, profile, installation and resolved fix tree from an
 * existing session, and rebuilds the phase list that addPhase and removePhase can then edit.
 * performUninstall executes the removal plan with those phases. afterUninstallCheck then marks IUs
 * whose provisioning status is not OK as failed, removes only the rest from the profile, records
 * per-fix results and audit events in the provisioned tree, and runs a post-commit phase. Errors
 * become ERROR statuses and set the application error flag.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.logging.AuditingEvent;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.phases.SAGPostCommitPhase;
import com.zallador.fixinstall.core.phases.SAGProvPhase;
import com.zallador.fixinstall.core.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixNode;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * Responsible for uninstalling fixes from location, this class executes the uninstall plan.
 */
@SuppressWarnings("rawtypes")
public class UninstallService extends P2UninstallSession {  
  
  private static final IFixLogger logger = LoggerFactory.getLogger(UninstallService.class);
  /**
   * Holds the IU handled by the current loop; afterUninstallCheck uses it only to name that IU in
   * its error log.
   */
  private IInstallableUnit iuLastUsed = null;
  /**
   * Phases that performUninstall passes to the engine, in list order.
   */
  private List<SAGProvPhase> uninstallPhases = new ArrayList<>();
  /**
   * When false, performUninstall skips printing the 'Completed' progress lines.
   */
  private boolean showCompleted = true;
  /**
   * uninstall service constructor
   * @param sagContext
   */
  public UninstallService(SAGProvContext sagContext) {
    super(sagContext.getAppContext());
    this.sagContext = sagContext;
  }
  
  /**
   * session initialization
   */
  @Override
  public void initialize(IProgressMonitor monitor, SUMSession origSession) {
    // performUninstall and afterUninstallCheck use these fields, so they work with the original
    // session's engine, profile and resolved tree.
    this.agent = origSession.agent;
    this.engine = origSession.engine; 
    this.sagProvEngine = origSession.sagProvEngine;
    this.installation = origSession.installation;
    this.profile  = origSession.profile;
    this.sagContext.setInstallation(installation);
    this.resolvedFixTree = origSession.resolvedFixTree;
    sagContext.setProvisionAction(ProvisionAction.UNINSTALL);
    // Clearing first means phases added or removed before a later initialize are discarded, and
    // the list again matches the superclass phases.
    uninstallPhases.clear();
    for (SAGProvPhase phase : super.getUninstallPhases())
    {
      uninstallPhases.add(phase);
    }
  }
  @Override
  protected SAGProvPhase[] getUninstallPhases() { 
    // Returns the list as a new array, so changing the array does not change the phase list.
    return uninstallPhases.toArray(new SAGProvPhase[0]);
  } 
  public void addPhase(int position, SAGProvPhase phase)
  {
    // Positions follow ArrayList rules: an index outside 0..size throws IndexOutOfBoundsException,
    // and removal accepts only 0..size-1.
    uninstallPhases.add(position, phase);
  }
  public void removePhase(int position)
  { 
    uninstallPhases.remove(position); 
  }
  /**
   * perform the uninstall step (execute the plan in the SAG engine)
   * @param monitor
   */
  public IStatus performUninstall(IProvisioningPlan uninstallPlan, FixTree provisionedFixTree, IProgressMonitor monitor) {
    try {
      this.plan = uninstallPlan;
      monitor.subTask("Start uninstalling the fixes...");
      logger.console("Start uninstalling the fixes...");
      logger.info("Send the p2 plan to SAG engine for uninstallation");
      // The application action is switched to UNINSTALL for the engine run and then set back to
      // the previous value.
      AppAction oldAction = appContext.getAction();
      appContext.setAction(AppAction.UNINSTALL);
      sagProvEngine.execute(plan, getUninstallPhases(), sagContext, monitor);
      this.appAction = AppAction.UNINSTALL;
      appContext.setAction(oldAction);// set back to the previous action
      // The completion lines are printed only when the context has not printed them already and
      // showCompleted is true.
      if (!sagContext.isCompleteMessagePrinted() && isShowCompleted()) {
        logComplete(monitor);
      }
      return afterUninstallCheck(monitor, provisionedFixTree);
    } catch (IllegalStateException ex){
      String strMess = ex.getMessage();
      // A concurrent-instance message from the engine is mapped to a dedicated user message. Other
      // IllegalStateExceptions go to the single-argument processExc.
      if(CoreUtil.isConcurentSUMInstrancesDetected(strMess)){
        return  new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, Messages.Multiple_Instances_of_Update_Manager, ex); 
      }else{              
        return processExc(ex);
      }
    } catch (FileNotFoundException e) {
      String message = "Error occurred in callProvEngineForUninstall";
      appContext.setErrorFlag(true);
      logger.error(message, e); 
      return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, message, e);
    } catch (Exception ex) {
      // When Settings.isRunFromSPM is true, Settings.startSPMandCCE is called before the error is
      // reported.
      if (Settings.isRunFromSPM()) {
        Settings.startSPMandCCE();
      }
      appContext.setErrorFlag(true);
      String message = "Error occurred in UninstallService.callProvEngineForUninstall: " + ex.getMessage();
      logger.error(message, ex);
      return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, message, ex);
    }
  }
  
  public void logComplete(IProgressMonitor monitor) {
    logger.console("Completed : 100% of 100%");
    monitor.subTask("Completed : 100% of 100%");
    
    logger.console(" completed");
    monitor.subTask(" completed");
  }
  
  public IStatus processExc(Exception ex, String method){
    // The exception message is used when present. Otherwise the method name is used, so method
    // 'save' with a null message gives 'Error occurred in save'.
    String message = "Error occurred in " + method;
    if(null != ex.getMessage()){
      message = ex.getMessage();
    }
    appContext.setErrorFlag(true);
    IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, message, ex);
    logger.error(message, ex);
    return status;    
  }
  /**
   * after the uninstall operation is done check the result and save it to local profile
   * @param monitor
   * @return status of the operation
   */
  public IStatus afterUninstallCheck(IProgressMonitor monitor, FixTree provisionedFixTree) {
    // Cleared so that an error log names only an IU touched during this check.
    iuLastUsed = null;
    try {
      // The removal set must be read here, because saveToProfile later replaces the plan field
      // with a new profile plan.
      Collection<IInstallableUnit> provisionIUs = plan.getRemovals().query(QueryUtil.createIUAnyQuery(), null).toSet();
      monitor.worked(10);
      // failedIUs must be filled before saveToProfile and setFixStatusInProvTree run, since both
      // consult it.
      findFailedIUs(provisionIUs);
      IStatus status = saveToProfile(monitor, provisionIUs);
      // status of operation = either success or false (could be partial - do not differentiate)
      setFixStatusInProvTree(provisionedFixTree, status);
      logger.console("Starting post commit actions.");
      // The post-commit phase runs alone, after the profile save and the tree update.
      SAGProvPhase [] sagPhases = {new SAGPostCommitPhase(agent)}; 
      sagProvEngine.execute(plan, sagPhases, sagContext, monitor);
      logger.console("Completed post commit actions.");
      // Progress advances 10 units before the profile save, 10 inside saveToProfile and 10 here,
      // 30 in total.
      monitor.worked(10);
      
      // Refreshed after setFixStatusInProvTree, which may have added cloned entries to this tree.
      provisionedFixTree.refreshIndex(); 
      return status;
    } catch (IllegalStateException ex){
      String strMess = ex.getMessage();
      if(CoreUtil.isConcurentSUMInstrancesDetected(strMess)){
        return  new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, Messages.Multiple_Instances_of_Update_Manager, ex); 
      }else{              
        return processExc(ex);
      }
    } catch (Exception ex) {
      if (Settings.isRunFromSPM()) {
        Settings.startSPMandCCE();
      }
      StringBuilder message = new StringBuilder(37);
      message.append("Error occurred in UninstallService.afterUninstallCheck");
      if (ex.getMessage() != null) {
        message.append(ex.getMessage());
      }
      appContext.setErrorFlag(true);
      if (iuLastUsed == null) {
        logger.error(message.toString(), ex);
      } else {
        logger.error("Exception processing iu:" + iuLastUsed.getId() + " " + iuLastUsed.getVersion()
            + " . " + message, ex);
      }
      return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, message.toString(), ex);
    }
  }
  
  /**
   * after the uninstall operation is done set the fix status in the provisioned fix tree
   * @param provisionedFixTree tree receiving the results
   * @param status overall status of the operation
   */
  @SuppressWarnings("unchecked")
  private void setFixStatusInProvTree(FixTree provisionedFixTree, IStatus status) { 
    // Iterates the resolved tree rather than provisionedFixTree. Only selectable, installed and
    // RESOLVED entries receive a result.
    List<IFixNode> nodes = resolvedFixTree.getIndexedNodes();
    logger.info("Completed provisioning operation for the selected fixes: " + nodes);
    for (int i = 0; i < nodes.size(); i++) {
      if(nodes.get(i) instanceof IFixGroupNode) continue;
      FixEntryNode node = (FixEntryNode) nodes.get(i);
      if (node.isSelectable() && node.isInstalled()
          && node.getResolveStatus() == ResolveStatus.RESOLVED) { 
        FixEntryNode clone = (FixEntryNode) provisionedFixTree.findNodeByIU(node.getIU());
        // Entries not yet present in the provisioned tree are cloned into it.
        if(null == clone){
          clone = provisionedFixTree.addClonedFixEntry(node);
        }
        clone.setProvisionResult(status);
        AuditingEvent event = null;
        // The per-IU result replaces the overall status set just above. An IU not in failedIUs
        // gets OK and an UNINSTALLED audit event; a failed IU gets ERROR and UNINSTALL_FAILED.
        if(!failedIUs.contains(node.getIU())) {
          clone.setProvisionResult( org.eclipse.core.runtime.Status.OK_STATUS );  
          event = new AuditingEvent(this.profile, clone.getIU(), AuditingEvent.Type.UNINSTALLED);
        } else {
          clone.setProvisionResult( new org.eclipse.core.runtime.Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error") );  
          event = new AuditingEvent(this.profile, clone.getIU(), AuditingEvent.Type.UNINSTALL_FAILED);
        }
        logger.audit(event);
      }
    }
  }

  /**
   * remove the successfully uninstalled IUs from the profile
   * @param monitor 
   * @param provisionIUs IUs removed by the plan
   */
  private IStatus saveToProfile(IProgressMonitor monitor,
      Collection<IInstallableUnit> provisionIUs) {

    // A fresh plan against the profile replaces the uninstall plan in the plan field.
    plan = engine.createPlan(profile, context);
    for (IInstallableUnit iu : provisionIUs) {
      iuLastUsed = iu;
      // Failed IUs stay in the profile. Every other IU is removed, and its installTimestamp
      // profile property is set to null.
      if(!failedIUs.contains(iu)){
        plan.removeInstallableUnit(iu);
        plan.setInstallableUnitProfileProperty(iu, "installTimestamp", null); 
      }
    }
    monitor.worked(10);
    // Only the p2 uninstall and property phases run for this profile plan.
    return p2PlanToP2Engine(new String[] {PhaseSetFactory.PHASE_UNINSTALL, PhaseSetFactory.PHASE_PROPERTY});
  }

  /**
   * from the provisoning status, identify all failed IUs
   * @param provisionIUs IUs removed by the plan
   */
  private void findFailedIUs(Collection<IInstallableUnit> provisionIUs) {
    // failedIUs is inherited and rebuilt from scratch on every check.
    failedIUs.clear();
    for (IInstallableUnit iu : provisionIUs) {
      iuLastUsed = iu;
      FixProvStatus provStatus = sagContext.getProvStatus(iu);
      // An IU with no recorded status counts as succeeded and logs nothing.
      if(null != provStatus){ 
        if(!provStatus.isOK()){
          failedIUs.add(iu);
        }
        provStatus.logStatus(logger);
      }
    }
  }

  public boolean isShowCompleted() {
    return showCompleted;
  }

  public void setShowCompleted(boolean showCompleted) {
    this.showCompleted = showCompleted;
  }

}
