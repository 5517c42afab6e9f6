/*
 * Resolves the user's fix selection into a p2 provisioning plan and a separate resolved tree, and
 * serves readme and fix-content lookups for the same session. resolveFixTree resets shared context
 * state and adds the selected or filtered installable units to a new plan. It then runs the
 * dependency manager and inherited checks, and clones each unit the plan will add into
 * resolvedFixTree, marked resolved, dependant or unresolved. Failure paths return their status
 * inside the response instead of throwing. storeReadmeFiles reads the plan that resolveFixTree
 * leaves behind, and cloned sessions are initialized from this one and kept in clonedSessions.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.tree.AbstractFixNode;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixGroupNode;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.app.tree.SelectMode;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.common.UpdateManagerServiceImpl;
import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.common.filters.FixesFilteringManager;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.DependencyException;
import com.zallador.fixinstall.core.utils.FixUnitUtil;
import com.zallador.fixinstall.core.utils.ManualInstructionsUtil;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixProvisionSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;

@SuppressWarnings("restriction")
public class P2InstallSession extends InstallSession
{
   /**
    * Shared logger for all instances: progress messages prefixed with SUM_INFO> go through info,
    * and entry and exit markers go through debug.
    */
   private static final IFixLogger logger = com.zallador.fixinstall.core.logging.LoggerFactory
         .getLogger(P2InstallSession.class);

   public P2InstallSession(AppContext appContext)
   {
      super(appContext);
   }

   /**
    * This method resolves the selected fixes. It builds the provisioning plan
    * from the selected fixes, adds the dependent fixes and collects the
    * resolved fixes into a new tree.
    */
   @SuppressWarnings("unused")
   public ProvResponse.ResolvedTree resolveFixTree(Set<String> fixesRequested)
   {
      logger.debug("->resolveFixTree");
      // Clears statistics, admin-rights units, the plan and the missing-fixes set so nothing from
      // an earlier resolve carries into this one. The missing set is a TreeSet, so the names
      // reported at the end come out sorted.
      appContext.getProvisionStats().reset();
      appContext.resetIUsWithAdminRights();
      plan = null;
      ProvResponse.ResolvedTree response = new ProvResponse.ResolvedTree();

      // The resolved tree starts as an empty root group; addClonedFixEntry later copies each entry
      // together with its group path under it.
      FixGroupNode root = new FixGroupNode("root");
      resolvedFixTree = new FixTree(root);
      appContext.setMissingFixesFromRepo(new TreeSet<String>());

      StringBuilder unResolvedMessage = new StringBuilder();
      try
      {
    	  logger.info("SUM_INFO>InstallDir Resolving the selected fixes for install in: " + installDir.toString());
    	  
         // Only leaf entries take part; group nodes are filtered out before the cast, so the cast
         // never meets a group.
         List<FixEntryNode> nodes = fixTree.getIndexedNodes().stream().filter(n -> !(n instanceof IFixGroupNode))
               .map(FixEntryNode.class::cast).collect(Collectors.toList());
         logger.info("SUM_INFO>Resolving the selected fixes: " + nodes);

         // Both counts come from the original tree before any plan change. They are read only when
         // nothing ends up in the plan, to tell nothing left to install apart from nothing chosen.
         int selectableCount = (int)nodes.stream().filter(IFixNode::isSelectable).count();
         int selectedCount = (int)nodes.stream().filter(n -> n.getSelectMode() == SelectMode.SELECTED).count();

         // Every later step reads from or adds to this one plan, built against the current profile
         // and context.
         plan = engine.createPlan(profile, context);

         for (FixEntryNode node : nodes)
         {
            if (node.getSelectMode() == SelectMode.SELECTED)
            {
               logger.info("SUM_INFO>Selected fix:" + node + " " 
                     + CoreUtil.getFixEmpowerIdName(node.getIU()) + " " +   node.getFixName() + " " + node.getFixVersion());
               // Reinstall entries are recognised only by their display text ending in
               // (Reinstall), and here they are just logged.
               if (node.toString().endsWith("(Reinstall)")) {
            	   logger.debug("Node marked for (Reinstall): "  + node  );
               }
            }
         }

         Set<IInstallableUnit> installableUnitsToAdd = null;
         // With an explicit request, the tree's selection is ignored. The requested names are
         // filtered against every available fix with an empty product set, and the surviving units
         // go into the plan.
         if(fixesRequested != null) {

        	Set<IFixUnit> availableFixes = nodes.stream().filter(FixEntryNode::isAvailable).map(FixEntryNode::getIU)
   			.map(FixUnitUtil.mapIInstallableToFixUnit(artifactRepo)).collect(Collectors.toSet());
        		   
        	// init runs before getFilteredFixes, and the manager sees only the available fixes
        	// mapped through the artifact repository.
        	FixesFilteringManager ffm = new FixesFilteringManager(availableFixes, new UpdateManagerServiceImpl(), provisionOptions);
        	ffm.init();
			
        	InstallSession.FixesProductsTuple tuple = new InstallSession.FixesProductsTuple(fixesRequested, new HashSet<>() );
    		Set<IFixUnit> fixesForSelection = ffm.getFilteredFixes(tuple.getFixes(), tuple.getProducts());	
			
        	installableUnitsToAdd = fixesForSelection.stream().map(o -> o.getIU()).collect(Collectors.toSet());
        	
         } else {
        	 
        	// Without a request, the plan gets each entry that is both available and selected in
        	// the tree, and each is logged as it is collected.
        	installableUnitsToAdd = nodes.stream().map(FixEntryNode.class::cast).filter(FixEntryNode::isAvailable)
                  .filter(AbstractFixNode::isSelected).map(FixEntryNode::getIU)
                  .peek(iu -> logger.info("SUM_INFO>Adding to plan IU:" + iu)).collect(Collectors.toSet());
         }

         for (IInstallableUnit iu : installableUnitsToAdd)
         {
            plan.addInstallableUnit(iu);
         }

         // Reached when the request or the tree yields no unit; the method returns here without
         // building dependency data or the resolved tree.
         if (installableUnitsToAdd.isEmpty()) // no fixes selected
         {
            if (appContext.isSilentInstall()) // silent mode is set so we
                                              // report done but before check if
                                              // there are fixes selectable
            {
               IStatus status = null;
               // Example in silent mode: with 0 selectable nodes the answer is all installed; with
               // some selectable but 0 selected it is selected installed. Both cancel rather than
               // fail and clear the application error flag.
               if (selectableCount == 0)
               {
                  status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 0,
                        Messages.Core_FixNodes_All_Installed, null); // report
                                                                     // done
                  CoreUtil.clearApplicationErrorFlag();
                  response.setStatus(status);
                  return response;
               }
               
               if (selectedCount == 0)
               {
                  status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 0,
                        Messages.Core_FixNodes_Selected_Installed, null); // report
                                                                          // fixes
                                                                          // are
                                                                          // already
                                                                          // installed
                  CoreUtil.clearApplicationErrorFlag();
                  response.setStatus(status);
                  return response;
               }
               //Silent 
               response.setStatus(status);
               // In silent mode, a selection that still yields no units leaves the status null,
               // and the exit code property defaults to 0 unless it is already set.
               if( System.getProperty( "SUM.ExitCode" ) == null )
               {
            	  System.setProperty("SUM.ExitCode", "0");
   
               }

               if( status == null || !(status.isOK() || status.getSeverity() == IStatus.INFO ))
               {
            	   response.setStatus(status);
            	   return response;
               }
               return response;
               
            }//End of isSilentInstall()
            
            // When in GUI mode
            if (selectableCount == 0)
            {
               IStatus status = null;
               if (appContext.isSilentInstall()) // silent mode
               {
                  status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 0,
                        Messages.Core_FixNodes_All_Installed, null);
               }
               else
               // GUI mode leave
               {
                  status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 1,
                        Messages.Core_FixNodes_Not_Selected, null);
               }
               CoreUtil.clearApplicationErrorFlag();
               response.setStatus(status);
               return response;
            }
            
           
            
            // With selectable nodes but none selected, a launcher image makes the empty selection
            // a warning; otherwise it is an error. If some were selected but none reached the
            // plan, the response returns with no status.
            if (selectedCount == 0)
            {
               IStatus status;
               if (appContext.getLauncherImage() != null)
                  status = new Status(IStatus.WARNING, "com.zallador.fixinstall.core",
                        "By not selecting any fix Software AG Update Manager will create only launcher image"); //$NON-NLS-1$
               else
               {
                  status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", Messages.Core_FixNodes_NoSelection);
               }
               response.setStatus(status);
            }
            
            
            return response;
         }

         // Try to run dependency manager
         FixDependencyManager fdm = new FixDependencyManager(
               appContext, dependencyMap, plan, fixTree);

         try
         {
            fdm.initilizeManager();
         }
         catch (DependencyException e)
         {
            response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", e.getMessage()));
            return response;
         }

         loadDependentMap();
         loadRollbackMap();

         // Everything looks fine so we first proceed for SUM build check.
         Collection<IInstallableUnit> fixesToInstall =
               plan.getAdditions().query(QueryUtil.createIUAnyQuery(), null).toSet();
         selectedFixes.addAll(fixesToInstall);
   
         
         IStatus status = checkForRequireSUMBuild(fixesToInstall);
         if (!status.isOK())
         {
            response.setStatus(status);
            return response;
         }

         inspectPlan();

         // On Windows, units needing admin rights are added to those the context already holds;
         // other systems only record whether a sudo page is needed.
         if (appContext.isWindows())
         {
            Collection<IInstallableUnit> adminRights = appContext.getIUsWithAdminRights();
            adminRights.addAll(getIUsRequiringAdminRights());
            appContext.setIUsWithAdminRights(adminRights);
         }
         else
         {
            appContext.setSudoPageRequired(isSudoPageRequired());
         }

         long totalSelectedFixSize = 0;

         // The loop over user selections appends display names of unresolved fixes after this
         // header.
         unResolvedMessage.append("One or more fixes selected not resolved\n");

         // The plan is queried again after inspectPlan and the platform checks, so this set
         // reflects the plan as it now stands.
         IQueryResult<IInstallableUnit> finalResult = plan.getAdditions().query(QueryUtil.createIUAnyQuery(), null);
         Collection<IInstallableUnit> modifiedList = finalResult.toSet();

         if (appContext.isShowAll())
            checkIfMultipleVersionsSelected(modifiedList);

         // Check that all IUs to install exist in the tree
         // and collect the ones that are missing
         ArrayList<String> missingIUsInTree = new ArrayList<String>();
         FixEntryNode currNode;
         // Each addition is matched to an AVAILABLE node in the original tree. Selected nodes are
         // cloned as RESOLVED and counted as chosen; selectable but unselected ones become
         // DEPENDANT and are counted as dependent; other nodes are not cloned. Example: the user
         // picks A and the plan also adds B, so A is RESOLVED and B is DEPENDANT.
         for (IInstallableUnit iu : modifiedList)
         {
            currNode = (FixEntryNode)fixTree.findNodeByIU(iu, FixUnitState.AVAILABLE);
            if (currNode == null)
            {
            	missingIUsInTree.add(iu.getId()+" "+iu.getVersion());
               continue;
            }

            if (currNode.isAvailable() && currNode.isSelected())
            {
               FixEntryNode clone = resolvedFixTree.addClonedFixEntry(currNode);
               clone.setResolveStatus(ResolveStatus.RESOLVED);
               
               // Add to ProvisionStats
               appContext.getProvisionStats().addFix(iu.getId(), iu.getVersion().toString(), false);
            }
            else if (currNode.isSelectable() && currNode.isAvailable()
                  && currNode.getSelectMode() == SelectMode.NOT_SELECTED)
            {
               FixEntryNode clone = resolvedFixTree.addClonedFixEntry(currNode);
               clone.setResolveStatus(ResolveStatus.DEPENDANT);

               // Add to ProvisionStats
               appContext.getProvisionStats().addFix(iu.getId(), iu.getVersion().toString(), true);
            }
         }

         // Report error about missing IUs from repository
         if (!missingIUsInTree.isEmpty())
         {
            status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 0, Messages.Core_MissingFixes_Install_From_Empower+ " " + missingIUsInTree, null);
            CoreUtil.markDetailedError(status, 20);
            response.setStatus(status);
            return response;
         }

         // Selected available entries missing from the plan are cloned as UNRESOLVED, which sets
         // the tree to unresolved. When all versions are shown, they are left out instead.
         for (FixEntryNode user_selected : nodes)
         {
            if (user_selected.isAvailable() && user_selected.isSelected())
            {
               if (!modifiedList.contains(user_selected.getIU()))
               {
                  if (!appContext.isShowAll())
                  {
                     // addClonedFixEntry performs a deep clone
                     // including all the groups in the path
                     FixEntryNode clone = resolvedFixTree.addClonedFixEntry(user_selected);
                     clone.setResolveStatus(ResolveStatus.UNRESOLVED);
                     resolvedFixTree.setResolved(false);
                     unResolvedMessage.append(CoreUtil.getFixDisplayName(clone.getIU()));
                  }
               }

               // Sum up the download size of the selected fixes
               Collection<IArtifactKey> kesy = user_selected.getIU().getArtifacts();
               IArtifactDescriptor[] artifactDesc = artifactRepo.getArtifactDescriptors(kesy.iterator().next());
               if (artifactDesc != null && artifactDesc.length > 0)
               {
                  String iuSize = artifactDesc[0].getProperty("download.size");
                  totalSelectedFixSize += Long.parseLong(iuSize);
               }
            }
         }

         // The returned map carries the check status under status and a set of units under
         // patches. A null or non-OK status stops here unless special patch handling is on.
         HashMap<String, Object> cdsReturns =
               checkIfAllDiagnosersUninstalled(modifiedList);

         status = (IStatus)cdsReturns.get("status");
        
         if ((status == null || !status.isOK()) && !Settings.isSpecialHandleForPatches())
         {
            response.setStatus(status);
            return response;
         }

         // add CDs to be installed in case they have not already been installed
         Set<IInstallableUnit> cds =  (HashSet<IInstallableUnit>)cdsReturns.get("patches");
         // With special patch handling, the returned units are queued in specialCDs before their
         // requirements are checked below.
         if (Settings.isSpecialHandleForPatches() && cds != null && !cds.isEmpty())
         {
            specialCDs.addAll(cds);
         }

         status = checkCDsRequirements();
         if (!status.isOK())
         {
            response.setStatus(status);
            return response;
         }

         // An unresolved selection registers a dialog at position 0 that shows the collected names
         // and has a null silent-mode answer, and returns the same text as the error.
         if (!resolvedFixTree.isResolved())
         {
            CoreDialog dialog = new CoreDialog()
            {
               public String getMessage()
               {
                  return unResolvedMessage.toString();
               }
            };
            dialog.setSilentModeResponse(null);
            appContext.addPostResolvedTreeDialog(0, dialog);
            response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", unResolvedMessage.toString()));
            return response;
         }
         else if (resolvedFixTree.isResolved() && !appContext.getMissingFixesFromRepo().isEmpty())
         {
            // Report the applicable fixes that are missing from the repository
            StringBuilder buffer = new StringBuilder(24);
            buffer.append(Messages.Core_MissingFixes_Install_From_Empower).append('\n');
            buffer.append("\n\n");
            for (String fix : appContext.getMissingFixesFromRepo())
            {
                buffer.append(fix).append('\n');
            }
            if (appContext.isSilentInstall())
            {
               CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", buffer.toString()),
                                          20);
    
               //Print buffer
               logger.console(buffer.toString());
               
            }
            
            status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", buffer.toString());
            CoreUtil.markDetailedError(status, 15);
            response.setStatus(status);
            return response;
         }
        
         // The index is rebuilt only on success, after all clones are added and before the tree is
         // handed out.
         resolvedFixTree.refreshIndex();
         response.setFixTree(resolvedFixTree);
         response.setStatus(Status.OK_STATUS);
         if (appContext.isSilentInstall())
         {
            // Only silent runs log the resolved fixes that carry pre-provisioning instructions.
            ManualInstructionsUtil.logFixesWithPreProvisioningInstructions(appContext, resolvedFixTree);
         }
         
      }
      catch (Exception ex)
      {
         // Any exception sets the context error flag and becomes an error status carrying the
         // exception. A null message falls back to a fixed text; otherwise the class name prefixes
         // the message.
         logger.err(this.getClass(), "Exception in resolveFixTree: " + ex.getMessage(), ex);
         appContext.setErrorFlag(true);

         // Report this exception as error
         if (ex.getMessage() == null)
         {
            response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, "Error occurred in resolveFixTree",
                  ex));
         }
         else
         {
            response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,
                  ex.getClass().getName() + " " + ex.getMessage(), ex));
         }
      }
      finally
      {
         // Runs on every early return too, so each entry marker gets its exit marker.
         logger.debug("<-resolveFixTree");
      }

      return response;
   }

   /**
    * Hands each unit the current plan will add to the local store for readme download. It reads
    * the plan set by resolveFixTree, which stays null if that call failed before creating it.
    */
   public void storeReadmeFiles(AppAction action)
   {
      // Download the readme for all the fixes in the plan
      IQueryResult<IInstallableUnit> result = plan.getAdditions().query(QueryUtil.createIUAnyQuery(), null);
      Set<IInstallableUnit> ius = result.toUnmodifiableSet();

      sagContext.getLocalStore().downloadReadme(ius);
   }

   /**
    * Looks up the readme in the local store by display name, id, version string and the second
    * name derived from the unit. Exceptions reach the caller; the finally block only logs the
    * exit.
    */
   public ProvResponse.Readme getReadme(IFixEntryNode node)
   {
      logger.debug("->getReadme");
      ProvResponse.Readme readme = null;
      try
      {
         IInstallableUnit iu = node.getIU();

         String fixName = iu.getId();
         String fixVersion = iu.getVersion().toString();

         String strFixDisplayName = CoreUtil.getFixDisplayName(iu);

         String empowerFixName = CoreUtil.getFixEmpowerIdName(iu);

         readme = localStore.getReadme(strFixDisplayName, fixName, fixVersion, empowerFixName);
      }
      finally
      {
         logger.debug("<-getReadme");
      }
      return readme;
   }

   /**
    * Delegates straight to the local store by fix name and version.
    */
   public ProvResponse.FixContent getFixContent(String fixName, String fixVersion)
   {
      return localStore.getFixContent(fixName, fixVersion);
   }

   /**
    * The new session is initialized from this one with a progress monitor that reports nothing,
    * and is recorded in clonedSessions before it is returned.
    */
   public IFixProvisionSession cloneSession(AppContext appContextNew) throws Exception
   {
      P2InstallSession newSession = new P2InstallSession(appContextNew);
      newSession.initialize(new NullProgressMonitor(), this);
      clonedSessions.add(newSession);
      return newSession;
   }

}
