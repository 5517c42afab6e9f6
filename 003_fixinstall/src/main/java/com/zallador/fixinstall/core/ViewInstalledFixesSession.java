/*
 * Builds a session that lists the fixes already installed in the profile as a selectable tree.
 * getFixTree creates an 'All fixes' root. constructTree places each installed IU under the group
 * path taken from its display-group property, and applyInstalledEntryNodeStatus decides whether
 * each entry may be selected. The product, affected-product and panel sets are empty. Readme and
 * fix content come from the local fix store, and the shutdown dialog is answered OK without being
 * shown.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixGroupNode;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.app.tree.SelectMode;
import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IFixProvisionSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * This class is responsible for retaining the state for the viewInstalledFixes session.
 */
public class ViewInstalledFixesSession extends SUMSession
{
  private static final IFixLogger logger = LoggerFactory.getLogger(ViewInstalledFixesSession.class);

  /**
   * Construct a ViewInstalledFixesSession
   * 
   * @param appContext
   */
  public ViewInstalledFixesSession(AppContext appContext)
  {
    super(appContext);
  }

  @Override
  protected Set<IFixProduct> getFixesTargetProducts(){
    Set<IFixProduct> intarget = Collections.emptySet();
    return intarget;    
  }

  @Override
  protected Set<IFixProduct> getFixesAffectedProducts(){
    Set<IFixProduct> affected = Collections.emptySet();
    return affected;    
  }
  
  @Override
  protected Set<String> getPanelsListFromManifest(){
    Set<String> panels = Collections.emptySet();
    return panels;    
  }
  
  @Override
  public ProvResponse.Tree getFixTree(IProgressMonitor monitor)
  {
    logger.debug("->getFixTree");
    ProvResponse.Tree response = new ProvResponse.Tree();
    IStatus status = null;
    FixTree fixTree = null;
    try
    {
      // plan is set to null before building, so this session holds no provisioning plan while the
      // tree is made.
      plan = null;
      monitor.subTask("Constructing fix tree");
      logger.info("Constructing fix tree");
      fixTree = null;
      FixTree temp = null;
      // Root node of this fix tree will be the "All fixes" node.
      IFixNode root = new FixGroupNode("All fixes");
      root.setSelectable(true);
      root.setSelectMode(SelectMode.NOT_SELECTED);
      temp = new FixTree(root);

      // The tree is built on a temporary object and placed in the response only when constructTree
      // returns OK; otherwise the response carries just the status.
      status = constructTree(temp);
      if (status != null && status.isOK())
      {
        fixTree = temp;
        // Index, relations and group selectability are refreshed only after all entries have been
        // added.
        fixTree.refreshIndex();
        fixTree.refreshRelation(appContext);
        fixTree.refreshGroupNodeSelectable();
        response.setFixTree(fixTree);
      }
      response.setStatus(status);
      logger.info("Completed constructing fix tree");
    } catch (Exception e)
    {
      logger.err(getClass(), e.getMessage(), e);
      appContext.setErrorFlag(true);
      // The error status uses the exception message, or a fixed text when that message is null.
      // The error flag is set in both cases.
      if (null == e.getMessage())
      {
        response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, "Error occurred in getFixTree", e));
        return response;
      } else
      {
        response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, e.getMessage(), e));
        return response;
      }
    } finally
    {
      logger.debug("<-getFixTree");
    }
    return response;
  }

  private IStatus constructTree(FixTree tree)
  {
    logger.debug("->constructTree");

    // installedIUs is inherited and is handed to appContext before any diagnosers are appended to
    // it.
    installedIUs = getInstalledIUs(); 
    appContext.setInstalledIUs(installedIUs);
    
    if (appContext.isSilentInstall())
    {
      // In silent installs, installed custom diagnosers listed by the script are added. A
      // diagnoser matches when its id and version joined by '_' equal a script entry, so id a.b
      // with version 1.0.0 matches 'a.b_1.0.0'.
      Collection<String> scriptDiagnosers = appContext.getScriptSelectedFixes().getCdsToInclude();
      Collection<IInstallableUnit> installedDiagnosers = getInstalledCustomDiagnoser();
      List<IInstallableUnit> selectedDiagnosers = new ArrayList<IInstallableUnit>();
      for (IInstallableUnit diagnoser : installedDiagnosers)
      {
        if (scriptDiagnosers.contains(diagnoser.getId() + "_" + diagnoser.getVersion()))
        {
          selectedDiagnosers.add(diagnoser);
        }
      }
      installedIUs.addAll(selectedDiagnosers);
    }
    // When isIgnoreInstalledInTree is set, the tree holds only the root and the status is still
    // OK.
    if (!appContext.isIgnoreInstalledInTree())
    {
      FixEntryNode entryNode;
      for (IInstallableUnit unit : installedIUs)
      {
        // IUs without this property go under 'UnAssociated'. The value is tokenized into group
        // names, and getGroupNode returns the node for that path, cast here to FixGroupNode.
        String groupString = unit.getProperty("com.zallador.wm.fix.displayGroupName");
        if (groupString == null)
        {
          groupString = "UnAssociated";
        }
        String[] groupsArray = CoreUtil.getTokens(groupString, '.', '\\');
  
        FixGroupNode parent = (FixGroupNode) tree.getGroupNode(groupsArray);
        entryNode = new FixEntryNode(unit, FixUnitState.INSTALLED);
        // Each entry starts as INSTALLED and gets its selectability before it is attached to its
        // group.
        applyInstalledEntryNodeStatus(entryNode, unit);
        parent.addChild(entryNode);
        // The UI will set the selections.
      }
    }

    return Status.OK_STATUS;
  } 

  private void applyInstalledEntryNodeStatus(FixEntryNode entryNode, IInstallableUnit unit)
  {
    // notUninstallable is read only when uninstallable is absent. Whichever one is found, the
    // value true (case-insensitive) makes the entry unselectable and adds a '(Cannot be
    // Uninstalled)' suffix to its name.
    String notUninstallableFlag =
        unit.getProperty("com.zallador.wm.fix.uninstallable");

    if (notUninstallableFlag == null) 
    {
      notUninstallableFlag = unit.getProperty("com.zallador.wm.fix.notUninstallable");
    }
    if (notUninstallableFlag != null
        && notUninstallableFlag.equalsIgnoreCase("true"))
    {
      //If the fix is not uninstallable, it is not selectable
      entryNode.setSelectable(false); 
      String displayName = CoreUtil.getFixDisplayName(unit) + "(Cannot be Uninstalled)";
      entryNode.setDisplayName(displayName);
    }else {
      entryNode.setSelectable(true);
    }
    
    // profile property marking fixes whose backup was removed
    String removeBackup = profile.getInstallableUnitProperty(unit, "removeBackup");
    
    // This profile check runs after the property check and can only turn selectability off, never
    // back on.
    if (removeBackup != null
        && removeBackup.equalsIgnoreCase("true"))
    {
      //If removeBackup is set to true, the fix cannot be uninstalled and is not selectable
      entryNode.setSelectable(false); 
      String displayName = CoreUtil.getFixDisplayName(unit) + "(Cannot be Uninstalled)";
      entryNode.setDisplayName(displayName);
    }
    // Every entry starts unselected, whether or not it can be selected.
    entryNode.setSelectMode(SelectMode.NOT_SELECTED);
  }

  @Override
  public ProvResponse.Readme getReadme(IFixEntryNode node)
  {
    logger.debug("->getReadme");
    ProvResponse.Readme readme = null;
    try
    {
      // Exceptions from these lookups propagate to the caller; the finally block only logs the
      // exit.
      IInstallableUnit iu = node.getIU();

      String fixName = iu.getId();
      String fixVersion = iu.getVersion().toString();

      // Get the name to be displayed
      String strFixDisplayName = CoreUtil.getFixDisplayName(iu);
      // get empower IDs
      String empowerFixId = CoreUtil.getFixEmpowerIdName(iu);
      // get Readme file from local Fix store
      readme = localStore.getReadme(strFixDisplayName, fixName, fixVersion, empowerFixId);
    } finally
    {
      logger.debug("<-getReadme"); 
    }
    return readme;
  }

  @Override
  public ProvResponse.FixContent getFixContent(String fixName, String fixVersion)
  {
    ProvResponse.FixContent fixContent = localStore.getFixContent(fixName, fixVersion);
    return fixContent;
  }
 
  @Override
  public IFixDialog.Response openDialogForShutdown()
  {
    return IFixDialog.Response.OK;
  }

  @Override
  public IFixProvisionSession cloneSession(AppContext appContextNew) throws Exception
  {
    return null;
  }

  @Override
  public ProvResponse.ResolvedTree resolveFixTree(Set<String> fixesRequested)
  {
    return null;
  }

  @Override
  public ProvResponse.ResolvedTree resolveFixTree()
  {
    return null;
  }

  @Override
  public ProvResponse.ProcessedTree processFixTree(IProgressMonitor monitor)
  {
    return null;
  }

}
