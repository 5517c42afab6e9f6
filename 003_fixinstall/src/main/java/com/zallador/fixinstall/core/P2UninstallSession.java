/*
 * Uninstalls installed fixes through the p2 engine and the session's SAG engine. The session is
 * used in a fixed order. getFixTree builds fixTree from the profile's installed units.
 * resolveFixTree turns the user's or caller's selection into resolvedFixTree and a removal plan,
 * checking it against a dependency map. processFixTree then runs the SAG uninstall phases, commits
 * the successful removals to the p2 profile, audits each fix and runs post-commit actions. The
 * session fields plan, fixTree, resolvedFixTree, provisionedFixTree and failedIUs carry state from
 * one call to the next, so each call relies on the one before it.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.FixProgressMonitor;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixGroupNode;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.app.tree.SelectMode;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.core.logging.AuditingEvent;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.phases.SAGPostCommitPhase;
import com.zallador.fixinstall.core.phases.SAGProvPhase;
import com.zallador.fixinstall.core.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.DependencyException;
import com.zallador.fixinstall.core.utils.ManualInstructionsUtil;
import com.zallador.fixinstall.core.utils.SCGUtil;
import com.zallador.fixinstall.core.utils.SaveListFlag;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IFixProvisionSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IPhaseSet;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

public class P2UninstallSession extends SUMSession
{
	static final private IFixLogger logger = LoggerFactory.getLogger(P2UninstallSession.class);
	/**
	 * Tree of installed fixes built by getFixTree; resolveFixTree reads its selection, and stays
	 * null until getFixTree succeeds.
	 */
	private FixTree	fixTree	= null;
	/**
	 * Sessions made by cloneSession, kept so this session holds a reference to each clone.
	 */
	private List<P2UninstallSession> clonedSessions;
	// TODO for processFixTree
	private FixTree provisionedFixTree = null;
	/**
	 * Units whose SAG provisioning status was not OK. Step 3 fills it and reads it back to decide
	 * which removals reach the p2 profile and which audit event each fix gets; the same collection
	 * object is also handed to appContext.
	 */
	Collection<IInstallableUnit> failedIUs = new HashSet<IInstallableUnit>();

	public P2UninstallSession(AppContext appContext)
	{
		super(appContext);
		// Hands over the collection before any call can add to it, so appContext sees the units
		// that processFixTreeStep3 later records as failed.
		appContext.setFailedIUs(failedIUs);
		clonedSessions = new ArrayList<P2UninstallSession>();
	}

	@Override
	public  ProvResponse.ResolvedTree resolveFixTree()
	{
		// A null set means only the selection already made in fixTree counts; no fixes are picked
		// by name and version.
		return resolveFixTree(null);
	}

	/**
	 * 1) build dependency map 2) construct provisioning plan out of the selected fixes. The provisioning plan does NOT contain
	 * dependencies of the selected fixes
	 */
	@Override
	public ProvResponse.ResolvedTree resolveFixTree(Set<String> fixesToUninstall)
	{
		logger.debug("->resolveFixTree");
		// Starts each resolution from a clean state: admin-rights units, plan, resolved tree and
		// missing-fix set are reset, so a repeated call does not mix in results from an earlier
		// one.
		appContext.resetIUsWithAdminRights();
		plan = null;

		ProvResponse.ResolvedTree response = new ProvResponse.ResolvedTree();

		FixGroupNode root = new FixGroupNode("root");
		resolvedFixTree = new FixTree(root);
		appContext.setMissingFixesFromRepo(new TreeSet<String>());
		StringBuilder unResolvedMessage = new StringBuilder();
		try
		{
			// TODO check if no fix selected for uninstall
			logger.info("SUM_INFO>InstallDir Resolving the selected fixes for uninstall in: " + installDir.toString());
			// Only entry nodes are kept. Group nodes carry no installable unit, so every later
			// cast to FixEntryNode in this method holds.
			List<IFixNode> nodes = fixTree.getIndexedNodes().stream().filter(n -> !(n instanceof IFixGroupNode))
			        .collect(Collectors.toList());
			logger.info("SUM_INFO>Resolving the selected fixes: " + nodes);
			boolean selected = false;
			// These counts decide which early-exit status is returned when nothing ends up in the
			// plan.
			int selectableCount = (int) nodes.stream().filter(IFixNode::isSelectable).count();
			int selectedCount = (int) nodes.stream().filter(n -> n.getSelectMode() == SelectMode.SELECTED).count();

			// Start processing the fixes for the required action to perform
			plan = engine.createPlan(profile, context);
			
			// in case of backtoGA
			Set<String> selectedFixesToUninstall = new HashSet<>();
			// Listed fixes that are marked not uninstallable are collected here instead of being
			// selected.
			Set<String> notUninstallableFixes = new HashSet<>();

			for (int i = 0; i < nodes.size(); i++)
			{
				FixEntryNode node = (FixEntryNode) nodes.get(i);
				// When an explicit name_version set is passed in, the listed entry nodes are
				// selected. Listed entries that cannot be uninstalled are skipped.
				if (fixesToUninstall!=null && fixesToUninstall.contains(node.getFixName()+"_"+node.getFixVersion())) {
					// Keys are fix name and version joined by an underscore. For example, name "a"
					// with version "1.0" gives "a_1.0", and the caller's set must use the same
					// form.
					String currentFixNameAndVersion = node.getFixName()+"_"+node.getFixVersion();
					if (fixesToUninstall.contains(currentFixNameAndVersion) && CoreUtil.isNotUninstallable(node.getIU())) {
						notUninstallableFixes.add(currentFixNameAndVersion);
						continue;
					}
					node.setSelectMode(SelectMode.SELECTED);
					selectedFixesToUninstall.add(currentFixNameAndVersion);
				}

				if (node.getSelectMode() == SelectMode.SELECTED)
				{
					logger.info("SUM_INFO>Selected fix:" + node + " " + CoreUtil.getFixEmpowerIdName(node.getIU()) + " "
					        + node.getFixName() + " " + node.getFixVersion());
				}

				// This first pass only adds installed, selected units to a throwaway plan. The
				// plan feeds the dependency manager and is replaced before the resolved tree is
				// built.
				if (node.isInstalled() && node.isSelected())
				{
					plan.removeInstallableUnit(node.getIU());
					selected = true;
				}
			}
			//backToGA
			if (fixesToUninstall != null && fixesToUninstall.size() != (selectedFixesToUninstall.size() + notUninstallableFixes.size())) {
					//TODO handle not all selected -> what message here?
			}

			// TODO add select mode check
			AppAction sumAction = appAction;
			// Nothing installed was selected, so no plan work follows. Every path in this block
			// returns a status that tells why, or returns no status at all.
			if (!selected)
			{
				// In silent mode, when at least one fix is selectable and one is selected but none
				// of them made it into the plan, neither CANCEL branch applies. The response is
				// then returned with a null status, and SUM.ExitCode is set to 0 unless it is
				// already set.
				if (appContext.isSilentInstall())
				{
					IStatus status = null;
					if (selectableCount == 0)
					{
						status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 0,
						        Messages.Core_FixNodes_All_Uninstalled, null);

						CoreUtil.clearApplicationErrorFlag();
						response.setStatus(status);

						return response;
					}
					else if (selectedCount == 0 && selectedFixes.size() >= 0)
					{
						status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 0,
						        Messages.Core_FixNodes_Selected_Installed, null);

						CoreUtil.clearApplicationErrorFlag();
						response.setStatus(status);
						return response;
					}

					response.setStatus(status);
					if (System.getProperty("SUM.ExitCode") == null)
					{ // Set the exit code here
						System.setProperty("SUM.ExitCode", "0");
					}

					if (status != null && (status.isOK() || status.getSeverity() == IStatus.INFO))
					{
						return response;
					}
					response.setStatus(status);
					return response;
				}

				if (selectableCount == 0)
				{
					IStatus status = null;
					// An explicit uninstall action with nothing selectable is an error. Other
					// actions end with a CANCEL status, and the application error flag is cleared.
					if (sumAction == AppAction.UNINSTALL) {
						status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", Messages.Core_FixNodes_NoSelection);
						response.setStatus(status);
						return response;						
					}
					
					if (appContext.isSilentInstall()) {
						status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 0,
						    Messages.Core_FixNodes_All_Uninstalled, null);
					} else {
						status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 1, Messages.Core_FixNodes_Not_Selected, null);
					}

					CoreUtil.clearApplicationErrorFlag();
					response.setStatus(status);

					return response;
				}
				else if (selectedCount == 0)
				{
					// Fixes can be selected but none is; with a launcher image configured this is
					// only a warning, otherwise an error.
					IStatus status;
					// check if the Image option was selected
					if (appContext.getLauncherImage() != null)
						status = new Status(IStatus.WARNING, "com.zallador.fixinstall.core",
						        "By not selecting any fix Software AG Update Manager will create only launcher image");
					else
						status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
						        Messages.Core_FixNodes_NoSelection);
					response.setStatus(status);
				}
				// Reached when selected nodes exist but none was installed; the response then goes
				// back without a status.
				return response;
			}

			/* Dependency map is filled by the dependency manager */
			dependencyMap = new HashMap<>();

			/*
			 * Initialize Dependency Manager.
			 */
			FixDependencyManager fdm = new FixDependencyManager(appContext, dependencyMap, plan, fixTree);
			// The dependency manager reads fixTree and the throwaway plan and fills dependencyMap,
			// which maps a unit to the installed units that depend on it. A DependencyException
			// stops resolution with its message as the error.
			try
			{
				fdm.initilizeManager();
			}
			catch (DependencyException e)
			{
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", e.getMessage()));
				return response;
			}

			/* Now do inspection. */
			IQueryResult<IInstallableUnit> res = plan.getRemovals().query(QueryUtil.createIUAnyQuery(), null);
			// Reads the removals after the dependency manager has run, so units it added to the
			// plan are included too. The same result set is reused in the second pass below.
			selectedFixes.addAll(res.toSet());

			inspectPlan();

			// On Windows the units needing admin rights are added to the context's set; on other
			// platforms only a yes/no flag for a sudo page is recorded.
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

			/*
			 * Prepare resolvedFixTree According to the action, desire plan was built
			 */
			plan = engine.createPlan(profile, context);
			// Second pass over a fresh plan. Each node that is selectable, installed and either
			// selected or among the removals is checked against dependencyMap. A node with no
			// dependents is cloned as RESOLVED and added to the new plan. A node with dependents
			// is either deferred for backToGA or cloned as UNRESOLVED with a message.
			for (int i = 0; i < nodes.size(); i++)
			{
				FixEntryNode node = null;
				if (!(nodes.get(i) instanceof IFixGroupNode))
				{
					node = (FixEntryNode) nodes.get(i);
					// selected, or (spmMode) requiring a selected fix: the dependency manager added it to the removals
					if (node.isSelectable() && node.isInstalled() && (node.isSelected() || res.toUnmodifiableSet().contains(node.getIU()))) {
						// A null map entry means no installed fix requires this one, so removing
						// it is allowed.
						if (dependencyMap.get(node.getIU()) == null) {
							// Clone fix entry, related node and their child, 
							// then add them into to resolvedFixTree
							FixEntryNode clone = resolvedFixTree.addClonedFixEntry(node);
							clone.setResolveStatus(ResolveStatus.RESOLVED);
							plan.removeInstallableUnit(node.getIU());
						} else {
							// if backtoGA needed, do not mark this node as unresolved
							if ("backToGA".equals(appContext.getWildCardType())) {
								// In backToGA mode the node is toggled in fixTree and its unit is
								// saved in the context. performBackToGAUninstall later adds it
								// back for removal after the plain uninstall has run.
								fixTree.toggleNode(node);
								appContext.setBackToGAIus(node.getIU());
							} else {
								// in this case pop up error message, tell to uninstall all fixes
								FixEntryNode clone = resolvedFixTree.addClonedFixEntry(node);
								// The unresolved clone keeps a message that lists each dependent
								// fix by display name, empower id (blank if none) and unit. The
								// same text also goes into the detailed error, the shared
								// unresolved message and the dialog.
								clone.setResolveStatus(ResolveStatus.UNRESOLVED);

								// Add dependent fixes name
								StringBuilder message = new StringBuilder();
								message.append("You can't uninstall " + clone + " as it is required by other fixes:\n ");
								SaveListFlag.SAVE_LIST_FLAG.setFlag(true);
								for (IInstallableUnit dependent : dependencyMap.get(node.getIU()))
								{
									String strDisplayName = CoreUtil.getFixDisplayName(dependent);
									message.append(strDisplayName);
									message.append(' ');

									String strEmpowerId = CoreUtil.getFixEmpowerIdName(dependent);
									if (strEmpowerId == null)
										strEmpowerId = "";
									message.append(strEmpowerId);
									message.append(' ');
									message.append(dependent);
									message.append('\n');
								}
								clone.setMessage(message.toString());
								CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
									        message.toString()), 30);
								resolvedFixTree.setResolved(false);
								unResolvedMessage.append(message.toString());
								unResolvedMessage.append("\n \n");
							}														
						}
					}
				}
			}

			// Any unresolved node blocks the whole uninstall. A dialog is queued at index 0 of the
			// post-resolve dialogs, with a null silent-mode response, and the response carries the
			// combined unresolved message as an error.
			if (!resolvedFixTree.isResolved())
			{
				CoreDialog dialog = new CoreDialog() {

					@Override
					public String getMessage() {
						return unResolvedMessage.toString();
					}

				};
				dialog.setSilentModeResponse(null);
				appContext.addPostResolvedTreeDialog(0,dialog);
				
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", unResolvedMessage.toString()));
				return response;
			}

			/* If still there are some missing fixes, then inform the user */
			if (resolvedFixTree.isResolved() && !appContext.getMissingFixesFromRepo().isEmpty())
			{
				// The header text depends on the action: image creation on all or only installed
				// products, install from image, or anything else. Missing fixes are then listed
				// one per line, and the result is always an error.
				StringBuilder buffer = new StringBuilder(24);
				if (sumAction == AppAction.CREATE_IMAGE && appContext.isCreateEmpowerImage())
				{
					buffer.append(Messages.Core_MissingFixes_Image_On_AllProducts);
				}
				else if (sumAction == AppAction.CREATE_IMAGE && !appContext.isCreateEmpowerImage())
				{
					buffer.append(Messages.Core_MissingFixes_Image_On_InstalledProducts);
				}
				else if (sumAction == AppAction.INSTALL_IMAGE)
				{
					buffer.append(Messages.Core_MissingFixes_Install_From_Image);
				}
				else
				{
					buffer.append(Messages.Core_MissingFixes_Install_From_Empower);
				}
				buffer.append('\n').append("\n\n");
				for (String fix : appContext.getMissingFixesFromRepo())
				{
					buffer.append(fix);
					buffer.append('\n');
				}
				if (appContext.isSilentInstall())
				{
					Status status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", buffer.toString());
					CoreUtil.markDetailedError(status, 20);
					logger.console(buffer.toString());
				}

				/* Set the status as Error */
				Status status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", buffer.toString());
				// Marked as a detailed error at level 15 in every mode; silent mode also marks it
				// at level 20 and writes it to the console first.
				CoreUtil.markDetailedError(status, 15);

				response.setStatus(status);
				return response;
			}

			// We have built the resolved fix tree...
			resolvedFixTree.refreshIndex();
			// Success: the resolved tree, its index refreshed, goes back with OK. The field plan
			// now holds only the units of RESOLVED nodes.
			response.setFixTree(resolvedFixTree);
			response.setStatus(Status.OK_STATUS);
			if (appContext.isSilentInstall()) {
				logFixesWithPreProvisioningInstructions();
			}
		}
		catch (Exception ex)
		{
			// Any other exception sets the error flag and becomes an ERROR status. The status text
			// is the exception's class name plus message, or a fixed text when the message is
			// null.
			logger.err(this.getClass(), "Exception in resolveFixTree: " + ex.getMessage(), ex);
			appContext.setErrorFlag(true);
			if (ex.getMessage() == null)
			{
				response.setStatus(
				        new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, "Error occurred in resolveFixTree", ex));
			}
			else
			{
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,
				        ex.getClass().getName() + " " + ex.getMessage(), ex));
			}
			return response;

		}
		finally
		{
			logger.debug("<-resolveFixTree");
		}
		return response;
	}
	
	@Override
	public IFixProvisionSession cloneSession (AppContext appContextNew) throws Exception {
		// The clone gets the new context and is initialised with this session and a
		// NullProgressMonitor, so its setup reports no progress.
		P2UninstallSession newSession = new P2UninstallSession(appContextNew);
		newSession.initialize(new NullProgressMonitor(),this);
		clonedSessions.add(newSession);
		return newSession;
	}

	@Override
	public ProvResponse.ProcessedTree processFixTree(final IProgressMonitor monitor)
	{
		logger.debug("->processFixTree");
		ProvResponse.ProcessedTree mainResponse = new ProvResponse.ProcessedTree();

		try
		{
			// Steps run in order and the first status that is not OK is returned at once. Step 1
			// creates provisionedFixTree, which step 3 fills, so the order cannot change.
			IStatus status = processFixTreeStep1(monitor);
			monitor.worked(20);
			if (!status.isOK())
			{
				mainResponse.setStatus(status);
				return mainResponse;
			}

			// For script creation only step 1 runs; nothing is uninstalled, and the returned tree
			// is the empty provisioned tree.
			if (appAction != AppAction.CREATE_SCRIPT)
			{
				status = processFixTreeStep2(monitor);
				monitor.worked(20);
				if (!status.isOK())
				{
					mainResponse.setStatus(status);
					return mainResponse;
				}

				status = processFixTreeStep3(monitor);
				if (!status.isOK())
				{
					mainResponse.setStatus(status);
					return mainResponse;
				}
			}

			// The response carries installDir, the provisioned tree and OK even when step 3's p2
			// status was OK but some fixes failed. Per-fix failures are kept on each clone's
			// provision result.
			mainResponse.setInstallDir(installDir);
			mainResponse.setFixTree(provisionedFixTree);
			mainResponse.setStatus(Status.OK_STATUS);
			if (appContext.isSilentInstall()) {
				logFixesWithPostProvisioningInstructions();
			}
			monitor.worked(9);
		}
		catch (IllegalStateException ex)
		{
			// Concurrent Operation Failure IllegalStateException: Profile is currently locked.
			String strMess = ex.getMessage();
			// A locked profile from another running instance gets its own message; every other
			// IllegalStateException goes to the generic handler.
			if (CoreUtil.isConcurentSUMInstrancesDetected(strMess))
			{
				mainResponse.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,
				        Messages.Multiple_Instances_of_Update_Manager, ex));
				return mainResponse;
			}
			processExc(mainResponse, ex);
			return mainResponse;
		}
		catch (Exception ex)
		{
			processExc(mainResponse, ex);
			return mainResponse;
		}
		finally
		{
			logger.debug("->processFixTree");
		}

		return mainResponse;
	}

	/**
	 * Checks that the resolved tree is resolved and prepares an empty provisioned tree.
	 * 
	 * @param monitor
	 * @return
	 */
	
	private IStatus processFixTreeStep1(IProgressMonitor monitor)
	{
		// Must run after a successful resolveFixTree, because it reads resolvedFixTree, which is
		// null until then.
		monitor.subTask("Processing selected fixes");

		if (!resolvedFixTree.isResolved())
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
			        "GUI or cmdline not to request for processing tree when the tree status is unresolved");
		
		FixProgressMonitor.setShowInformation(false);
		
		logger.info("Start provisioning operation for the selected fixes");
		FixGroupNode root = new FixGroupNode("root");
		provisionedFixTree = new FixTree(root);
		return Status.OK_STATUS;
	}

	public IStatus processExc (Exception ex) {
		// Shared error path for the steps: it sets the error flag, logs, and returns an ERROR
		// status holding the exception's message, or a fixed text when the message is null.
		String message = "Error occurred in processFixTreeStep1";
		
		if (ex.getMessage() != null) {
			message = ex.getMessage();
		}

		appContext.setErrorFlag(true);
		IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,
		        message, ex);

		logger.error(message, ex);
		return status;
	}

	/**
	 * Runs the SAG uninstall phases for the plan.
	 * 
	 * @param monitor
	 * @return
	 */
	private IStatus processFixTreeStep2(IProgressMonitor monitor)
	{
		try {
		// TODO we need to add the Prov and Execution Environment status to the
		// status collector
		String actionMsg = null;
		String loggerMsg = null;
		SAGProvPhase[] sagPhases = null;
		/* Mark the phases for the plan accordingly */
		// Uninstall also performs checks in SAG Phases
		actionMsg = "Start uninstalling the fixes...";
		loggerMsg = "Send the p2 plan to SAG engine for uninstallation";
		// The SAG engine runs the uninstall phases on the plan built by resolveFixTree. Step 3
		// later reads the per-unit results of this run from sagContext.
		sagPhases = getUninstallPhases();

		monitor.subTask(actionMsg);
		logger.console(actionMsg);
		logger.info(loggerMsg);

		sagProvEngine.execute(plan, sagPhases, sagContext, monitor);
		// Prints a final 100% line only when the SAG engine has not already printed its own
		// completion message.
		if (!sagContext.isCompleteMessagePrinted())
		{
			logger.console("Completed : 100% of 100%");
			monitor.subTask("Completed : 100% of 100%");
		}
		// start backToGA 
		if ("backToGA".equals(appContext.getWildCardType())) {
			// backToGA works on the units this plan removes: performBackToGAUninstall leaves them
			// out and removes the remaining uninstallable units in a separate plan.
			IQueryResult<IInstallableUnit> queryResult = null;
			queryResult = plan.getRemovals().query(QueryUtil.createIUAnyQuery(), null);
			performBackToGAUninstall(queryResult.toSet());
		}
		// end backToGA		
		logger.console(" completed");
		monitor.subTask(" completed");

		}
		catch (IllegalStateException ex)
		{
			// Concurrent Operation Failure IllegalStateException: Profile is currently locked.
			String strMess = ex.getMessage();
			if (CoreUtil.isConcurentSUMInstrancesDetected(strMess))
			{
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,
				        Messages.Multiple_Instances_of_Update_Manager, ex);
			}
			return processExc(ex);
		}
		catch (FileNotFoundException e)
		{
			String strMess = e.getMessage();
			String message = "Error occurred in processFixTreeStep2 (session uninstall 1) ";
			int iIndexOf = strMess
			        .indexOf("The process cannot access the file because it is being used by another process");
			// The special hint applies only when the sharing-violation text is found after the
			// start of the message and the action is IMAGE; in every other case the generic step 2
			// message is kept.
			if (iIndexOf > 0)
				if (provisionAction == ProvisionAction.IMAGE)
					message = "Please close all the other SUM instances and anything that might use the image file";
			appContext.setErrorFlag(true);
			logger.error(message, e);
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, message, e);
		}
		catch (Exception ex)
		{
			// When run from SPM, Settings.startSPMandCCE is called before the error is reported.
			if (Settings.isRunFromSPM())
			{
				Settings.startSPMandCCE();
			}
			appContext.setErrorFlag(true);
			String message = "Error occurred in processFixTreeStep2 (session uninstall 2) : " + ex.getMessage();
			logger.error(message, ex);
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, message, ex);
		}

		return Status.OK_STATUS;
	}

	private void performBackToGAUninstall(Set<IInstallableUnit> iuRemovals) {
		// Starts from every unit in the profile, drops the ones this uninstall already removed,
		// and adds back the units deferred in resolveFixTree because other fixes depended on them.
		IQueryResult<IInstallableUnit> queryResult = profile.query(QueryUtil.ALL_UNITS, null);
		Set<IInstallableUnit> finalIus = queryResult.toSet();
		// We should skip removing the fixes, that where removed in previous attempts to uninstall
		for (IInstallableUnit iuRem : iuRemovals) {
			finalIus.remove(iuRem);
			logger.debug("Fix should be uninstalled already in previous attempt: " + iuRem.toString());
		}
		// add back the IUs skipped in the previous attempt because they were dependencies
		for (IInstallableUnit iuGA : appContext.getBackToGAIus()) {
			finalIus.add(iuGA);
			logger.debug("Adding for removing since we skip it in previous attempt, because it is dependency: " + iuGA.toString());
		}
		iusGoodForBackToGAUninstall(finalIus);
	}
	
	private void iusGoodForBackToGAUninstall(Set<IInstallableUnit> finalIus) {
		// The loop walks a copy because finalIus loses members inside the loop. Removing from the
		// set being iterated would throw ConcurrentModificationException.
		Set<IInstallableUnit> tempIus = new HashSet<>();
		tempIus.addAll(finalIus);
		// not-uninstallable fixes and their dependencies are kept
		for (IInstallableUnit iu : tempIus) {
			// Each not-uninstallable unit is kept, together with the latest profile unit matching
			// each of its direct requirements. For example, if it requires X and the profile holds
			// X 1.0 and X 2.0, only X 2.0 is kept, and X 1.0 stays in the removal set.
			// Requirements of those dependencies are not followed.
			if (CoreUtil.isNotUninstallable(iu)) {
				finalIus.remove(iu);
				for (IRequirement req : iu.getRequirements()) {
					// if dependency can be found in final list of IUs, we can not delete it
					IQuery<IInstallableUnit> query = QueryUtil.createMatchQuery(req.getMatches());
					IQueryResult<IInstallableUnit> result = profile.query(query, null);
					result = result.query(QueryUtil.createLatestIUQuery(), null);
					Set<IInstallableUnit> depSet = result.toUnmodifiableSet();
					if (depSet != null && !depSet.isEmpty()) {
						logger.debug("IU will not be uninstalled, cause it is dependency of not-uninstallable fix: "+depSet);
						finalIus.removeAll(depSet);
					}
				}
			}
		}
		logger.debug("IUs left for uninstall, after removing dependencies of not-uninstallable fixes: "+finalIus);
		performBackToGAPlan(finalIus);
	}
	
	private void performBackToGAPlan(Set<IInstallableUnit> finalIus) {
		// This local plan hides the field plan, so the session's plan is unchanged and step 3
		// still reads the removals of the original uninstall.
		IProvisioningPlan plan = engine.createPlan(profile, context);
		for (IInstallableUnit iu : finalIus) {
			plan.removeInstallableUnit(iu);
			logger.debug("Removing the dependent fixes too, cause we are in backToGA state: " + iu.toString());
		}
		performUninstallPlan(plan);
	}
	
	private IStatus processFixTreeStep3(IProgressMonitor monitor)
	{
		// Tracks the unit being handled so the error log can name it if an exception escapes.
		IInstallableUnit iuLastUsed = null;
		IStatus status;
		try
		{
			Collection<IInstallableUnit> provisionIUs = null;

			IQueryResult<IInstallableUnit> queryResult = null;
			// The removals from the plan executed by step 2. For INSTALL and UNINSTALL they are
			// split into failed and successful units below.
			queryResult = plan.getRemovals().query(QueryUtil.createIUAnyQuery(), null);
			provisionIUs = queryResult.toSet();
			monitor.worked(10);

			if (provisionAction == ProvisionAction.INSTALL || provisionAction == ProvisionAction.UNINSTALL)
			{
				// populate failedIUs for auditing
				for (IInstallableUnit iu : provisionIUs)
				{
					// A unit with no recorded status is not counted as failed, so it is committed
					// to the profile like a successful one.
					iuLastUsed = iu;
					FixProvStatus provStatus = sagContext.getProvStatus(iu);
					if (provStatus != null)
					{
						if (!provStatus.isOK())
							failedIUs.add(iu);
						provStatus.logStatus(logger);
					}
				}
				
				
				// A fresh plan holds only units the SAG phases removed successfully. Failed units
				// stay installed in the p2 profile, which keeps the profile in line with what is
				// actually on disk.
				plan = null; // Reinstantiate the plan and use again!
				plan = engine.createPlan(profile, context);
				for (IInstallableUnit iu : provisionIUs)
				{
					iuLastUsed = iu;
					if (!failedIUs.contains(iu))
					{
						plan.removeInstallableUnit(iu);
						// clear the install timestamp profile property of the successfully removed units
						plan.setInstallableUnitProfileProperty(iu, "installTimestamp", null);
					}
				}
			}
			monitor.worked(10);
			// Only the uninstall and property phases run, which removes the units from the profile
			// and applies the cleared timestamp property. For other provision actions the plan
			// from step 2 is committed as is.
			status = p2PlanToP2Engine(new String[] {PhaseSetFactory.PHASE_UNINSTALL, PhaseSetFactory.PHASE_PROPERTY});

			List<IFixNode> nodes = resolvedFixTree.getIndexedNodes();
			logger.info("Completed provisioning operation for the selected fixes: " + nodes);
			for (int i = 0; i < nodes.size(); i++)
			{
				FixEntryNode node = null;
				if (!(nodes.get(i) instanceof IFixGroupNode))
				{
					node = (FixEntryNode) nodes.get(i);
					// Now dealt with fixes we selected at UI level for provisioning.
					if (node.isSelectable() && node.isInstalled()
					        && node.getResolveStatus() == ResolveStatus.RESOLVED)
					{
						// Each RESOLVED node gets a clone in the provisioned tree with OK or
						// ERROR. It also gets an UNINSTALLED or UNINSTALL_FAILED audit event,
						// chosen by membership in failedIUs.
						FixEntryNode clone = provisionedFixTree.addClonedFixEntry(node);
						AuditingEvent event = null;

						if (!failedIUs.contains(node.getIU()))
						{
							clone.setProvisionResult(Status.OK_STATUS);
							event = new AuditingEvent(profile, clone.getIU(),
							        AuditingEvent.Type.UNINSTALLED);
						}
						else
						{
							clone.setProvisionResult(
							        new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error"));
							event = new AuditingEvent(profile, clone.getIU(),
							        AuditingEvent.Type.UNINSTALL_FAILED);
						}
						logger.audit(event);
					}
				}
			}

			/*
			 * Executing post commit phase.
			 */
			if (provisionAction == ProvisionAction.INSTALL || provisionAction == ProvisionAction.UNINSTALL)
			{
				logger.console("Starting post commit actions.");
				// The post-commit phase runs on the plan just committed, so it sees only the
				// successfully removed units for INSTALL and UNINSTALL.
				SAGProvPhase[] sagPhases = new SAGProvPhase[1];
				sagPhases[0] = new SAGPostCommitPhase(agent);
				sagProvEngine.execute(plan, sagPhases, sagContext, monitor);
				logger.console("Completed post commit actions.");
			}
			monitor.worked(10);

			provisionedFixTree.refreshIndex();
		}
		catch (IllegalStateException ex)
		{// Concurrent Operation Failure IllegalStateException: Profile is currently locked.
			String strMess = ex.getMessage();
			if (CoreUtil.isConcurentSUMInstrancesDetected(strMess))
			{
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,
				        Messages.Multiple_Instances_of_Update_Manager, ex);
			}
			return processExc(ex);
		}
		catch (Exception ex)
		{
			if (Settings.isRunFromSPM())
			{
				Settings.startSPMandCCE();
			}
			StringBuilder message = new StringBuilder(37);
			message.append("Error occurred in processFixTreeStep3");
			if (ex.getMessage() != null)
			{
				// The exception message is appended directly after the fixed prefix, with no
				// separator between them.
				message.append(ex.getMessage());
			}

			appContext.setErrorFlag(true);
			if (iuLastUsed == null) {
				logger.error(message.toString(), ex);
			} else {
				logger.error("Exception processing iu:"+iuLastUsed.getId()+" "+iuLastUsed.getVersion()+" . "+message, ex);
			}
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, message.toString(), ex);
		}
		// Returns the p2 engine's status, so a failed profile commit is reported even though the
		// tree was filled and the post-commit phase ran.
		return status;
	}


	protected IStatus p2PlanToP2Engine(String[] include)
	{
		{
			logger.info("Send the p2 plan to p2 engine for updating profile");
			// Builds a phase set containing only the named phases, so no other p2 phase runs.
			IPhaseSet phaseSet = PhaseSetFactory.createPhaseSetIncluding(include);
			// Stamps the profile with the current time in milliseconds as part of the same plan.
			plan.setProfileProperty("lastUpdatedTime", String.valueOf(System.currentTimeMillis()));
			IStatus status = engine.perform(plan, phaseSet, new NullProgressMonitor());
			logger.err(this.getClass(), status);
			return status;
		}
	}

	@Override
	protected Set<IFixProduct> getFixesTargetProducts()
	{
		// Needs resolveFixTree to have run, since it reads resolvedFixTree. The result is the
		// union of target products of every RESOLVED, installed, selectable fix, with duplicates
		// dropped by the set.
		logger.debug("->getResolvedFixesProducts");
		Set<IFixProduct> products = null;
		try
		{
			products = new HashSet<IFixProduct>();

			List<IFixNode> nodes;

			nodes = resolvedFixTree.getIndexedNodes();

			for (int i = 0; i < nodes.size(); i++)
			{
				FixEntryNode node = null;
				if (!(nodes.get(i) instanceof IFixGroupNode))
				{
					node = (FixEntryNode) nodes.get(i);

					if (node.isSelectable() && node.isInstalled() && node.getResolveStatus() == ResolveStatus.RESOLVED)
					{
						products.addAll(installation.getTargetFixProducts(node.getIU()));
					}
				}
			}
		}
		finally
		{
			logger.debug("<-getResolvedFixesProducts");
		}
		return products;
	}

	@Override
	protected Set<String> getPanelsListFromManifest() {
		// Requires resolvedFixTree. For each RESOLVED fix, a panelsCnt of n reads panels.1 through
		// panels.n, so "2" adds panels.1 and panels.2.
		logger.debug("->getPanelsListFromManifest");
		Set<String> panels = null;
		try
		{
			panels = new HashSet<>();

			List<IFixNode> nodes;

			nodes = resolvedFixTree.getIndexedNodes();

			for (int i = 0; i < nodes.size(); i++)
			{
				FixEntryNode node = null;
				if (!(nodes.get(i) instanceof IFixGroupNode))
				{
					node = (FixEntryNode) nodes.get(i);

					if (node.isSelectable() && node.isInstalled() && node.getResolveStatus() == ResolveStatus.RESOLVED)
					{
						IInstallableUnit iu = node.getIU();
						String panelsCntProp = iu.getProperty("com.zallador.wm.fix.panelsCnt");
						if(panelsCntProp != null && !panelsCntProp.trim().equals("")) {
							// A count that is not a number throws NumberFormatException, which is
							// not caught here.
							int panelsCnt = Integer.parseInt(panelsCntProp.trim());
							for(int cnt = 1; cnt<=panelsCnt; cnt++) {
								panels.add(iu.getProperty("com.zallador.wm.fix.panels." + cnt));
							}
						}
					}
				}
			}
		}
		finally
		{
			logger.debug("<-getResolvedFixesProducts");
		}
		return panels;
	}

	/**
	 * Collects the affected products of the resolved fixes.
	 */
	@Override
	protected Set<IFixProduct> getFixesAffectedProducts()
	{
		// Requires resolvedFixTree. It gathers the affected products of each RESOLVED, installed,
		// selectable fix from its affectedProducts property through getAffectedProducts.
		logger.debug("->getResolvedFixesProducts");
		Set<IFixProduct> products = null;
		try
		{
			products = new HashSet<IFixProduct>();

			List<IFixNode> nodes;

			nodes = resolvedFixTree.getIndexedNodes();

			for (int i = 0; i < nodes.size(); i++)
			{
				FixEntryNode node = null;
				if (!(nodes.get(i) instanceof IFixGroupNode))
				{
					node = (FixEntryNode) nodes.get(i);

					if (node.isSelectable() && node.isInstalled() && node.getResolveStatus() == ResolveStatus.RESOLVED)
					{
						products.addAll(getAffectedProducts(node.getIU()));
					}
				}
			}
		}
		finally
		{
			logger.debug("<-getResolvedFixesProducts");
		}

		return products;
	}

	@Override
	public ProvResponse.Tree getFixTree(final IProgressMonitor monitor)
	{
		logger.debug("->getFixTree");

		ProvResponse.Tree response = new ProvResponse.Tree();

		try
		{
			// Clears the results of any earlier resolve or provision, so resolveFixTree and
			// processFixTree must run again after this.
			resolvedFixTree = null;
			provisionedFixTree = null;
			plan = null;

			monitor.subTask("Constructing fix tree");
			logger.info("Constructing fix tree");

			IStatus status = null;
			FixTree temp = null;

			// The tree is built into a temporary root, and fixTree is replaced only when
			// construction returns OK.
			IFixNode root = new FixGroupNode("All fixes");
			root.setSelectable(true);
			root.setSelectMode(SelectMode.NOT_SELECTED);
			temp = new FixTree(root);

			status = constructTree(temp);

			if (status != null && status.isOK())
			{
				fixTree = temp;

				// The index is refreshed first, then relations and group selectability, which work
				// on the indexed nodes.
				fixTree.refreshIndex();

				fixTree.refreshRelation(appContext);

				fixTree.refreshGroupNodeSelectable();

				response.setFixTree(fixTree);
			}

			response.setStatus(status);
			logger.info("Completed constructing fix tree");
		}
		catch (Exception e)
		{
			logger.err(this.getClass(), e.getMessage(), e);
			appContext.setErrorFlag(true);
			if (e.getMessage() == null)
			{
				response.setStatus(
				        new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, "Error occurred in getFixTree", e));
			}
			else
			{
				response.setStatus(
				        new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, e.getMessage(), e));
			}
			return response;

		}
		finally
		{
			logger.debug("<-getFixTree");
		}

		return response;
	}

	/**
	 * Get the installed IUs from p2 profile. For each installed IU, create a FixEntryNode instance, populate it, and
	 * add it to the tree.
	 * 
	 * @param tree
	 * @return IStatus OK_STATUS though
	 */
	private IStatus constructTree(FixTree tree)
	{
		// Returns OK once the loop completes; failures come out as exceptions, which getFixTree
		// turns into an error status.
		logger.debug("->constructTree");

		IStatus status = null;
		try
		{
			// Get installed fixes
			installedIUs = getInstalledIUs();
			appContext.setInstalledIUs(installedIUs);
			/* Add installed custom diagnosers selected in the script. */
			if (appContext.isSilentInstall()) {
				// In silent mode, installed custom diagnosers are added only when the script lists
				// them as id_version, for example "d_1.0".
				Collection<String> scriptDiagnosers	= appContext.getScriptSelectedFixes().getCdsToInclude();
				Collection<IInstallableUnit> installedDiagnosers	= getInstalledCustomDiagnoser();
				List<IInstallableUnit> selectedDiagnosers = new ArrayList<>();
				for (IInstallableUnit diagnoser:installedDiagnosers) {
					if (scriptDiagnosers.contains(diagnoser.getId()+"_"+diagnoser.getVersion())) {
						selectedDiagnosers.add(diagnoser);
					}
				}
				installedIUs.addAll(selectedDiagnosers);
			}
			
			// When the context ignores installed units, the tree keeps only its root and the
			// installed units are still stored in the context.
			if (!appContext.isIgnoreInstalledInTree()) {
				for (IInstallableUnit unit : installedIUs)
				{
					// A unit without a display group goes under UnAssociated. Otherwise its group
					// string is split on '.' by CoreUtil.getTokens into the path passed to
					// getGroupNode.
					String groupString = unit.getProperty("com.zallador.wm.fix.displayGroupName");
					if (groupString == null)
						groupString = "UnAssociated";
	
					String[] groupsArray = CoreUtil.getTokens(groupString, '.', '\\');
					FixGroupNode parent = (FixGroupNode) tree.getGroupNode(groupsArray);
					FixEntryNode entryNode = new FixEntryNode(unit, FixUnitState.INSTALLED);
	
					applyInstalledEntryNodeStatus(entryNode, unit);
	
					// Add entry for the iInstallableUnit under the group node
					// Ensure group node for the entry always exists
					parent.addChild(entryNode);
				}
			}
			status = Status.OK_STATUS;
		}
		finally
		{
			logger.debug("<-constructTree");
		}
		return status;
	}

	private void applyInstalledEntryNodeStatus(FixEntryNode entryNode, IInstallableUnit unit)
	{
		// Un-selectable properties
		String notUninstallableFlag = unit.getProperty("com.zallador.wm.fix.uninstallable");
		// The uninstallable property is read first; only if it is absent is notUninstallable used.
		// A value of "true" in any letter case makes the fix unselectable.
		if(notUninstallableFlag == null){
			notUninstallableFlag = unit.getProperty("com.zallador.wm.fix.notUninstallable");
		}
		if (notUninstallableFlag != null && notUninstallableFlag.equalsIgnoreCase("true"))
		{
			entryNode.setSelectable(false);
			String displayName = CoreUtil.getFixDisplayName(unit) + "(Cannot be Uninstalled)";
			entryNode.setDisplayName(displayName);
		}
		else		
			entryNode.setSelectable(true);
		
		// no ability to uninstall a fix, if the backup directory was removed.
		String removeBackup = profile.getInstallableUnitProperty(unit, "removeBackup");
        // A removeBackup profile property of "true" also makes the fix unselectable and adds the
        // same marker to its display name.
        if(removeBackup != null && removeBackup.equalsIgnoreCase("true")){
        	entryNode.setSelectable(false);
			String displayName = CoreUtil.getFixDisplayName(unit) + "(Cannot be Uninstalled)";
			entryNode.setDisplayName(displayName);
        }

		// Every installed entry starts unselected, whatever its selectability.
		entryNode.setSelectMode(SelectMode.NOT_SELECTED);
	}

	@Override
	public ProvResponse.Readme getReadme(IFixEntryNode node)
	{
		logger.debug("->getReadme");

		ProvResponse.Readme readme = null;
		try
		{
			// The readme is looked up in the local store by display name, unit id, version string
			// and empower id together.
			IInstallableUnit iu = node.getIU();
			String fixName = iu.getId();
			String fixVersion = iu.getVersion().toString();

			String strFixDisplayName = CoreUtil.getFixDisplayName(iu);
			String empowerFixId = CoreUtil.getFixEmpowerIdName(iu);
			readme = localStore.getReadme(strFixDisplayName, fixName, fixVersion, empowerFixId);
		}
		finally
		{
			logger.debug("<-getReadme");
		}

		return readme;
	}

	private Collection<IFixProduct> getAffectedProducts(IInstallableUnit iu)
	{
		logger.debug("->getAffectedProducts");
		Collection<IFixProduct> ret = new ArrayList<IFixProduct>();

		// Reads a comma-separated list of product ids and returns the products the installation
		// knows. For example, "A, B" looks up "A" and "B" after trimming, and any id without a
		// product is dropped.
		String affectedProducts = iu.getProperty("com.zallador.wm.fix.affectedProducts");

		if (affectedProducts != null && !affectedProducts.isEmpty())
		{
			// The marker value SCGAffectedProducts is replaced by the list that SCGUtil returns
			// before splitting.
			if (affectedProducts.equalsIgnoreCase("SCGAffectedProducts"))
			{
				affectedProducts = SCGUtil.getSCGAffectedProducts(affectedProducts);
			}

			int index = 0;
			int start = 0;
			while (true)
			{
				index = affectedProducts.indexOf(',', start);

				String productId = null;
				if (index >= 0)
				{
					productId = affectedProducts.substring(start, index);
				}
				else
				{
					productId = affectedProducts.substring(start);
				}
				productId = productId.trim();

				IFixProduct product = installation.getFixProduct(productId);
				if (product != null)
				{
					ret.add(product);
				}

				// The last segment has no comma after it; a negative index ends the loop after
				// that segment is handled.
				if (index < 0)
				{
					break;
				}

				start = index + 1;
			}
		}

		logger.debug("<-getAffectedProducts");
		return ret;
	}
	
	public IFixDialog.Response openDialogForRollback(final Object[] failedFixes) {
		final StringBuilder buf = new StringBuilder(65);
		buf.append("The following fixes failed to install").append('\n').append("Do you want to rollback ?").append('\n');
		for (Object failedFixe : failedFixes) {
			buf.append(failedFixe).append('\n');
		}
		// An empty array returns CANCEL without opening a dialog.
		if(failedFixes.length == 0){
			logger.debug("<-openDialogForRollback");
			return IFixDialog.Response.CANCEL;
		}
		CoreDialog dialog = new CoreDialog() {			
			public String getMessage() {
				return buf.toString();
			}
		};
		dialog.setType(IFixDialog.Type.YES_NO);
		// Silent mode answers NO, so no rollback happens without a user.
		dialog.setSilentModeResponse(IFixDialog.Response.NO);
		IFixDialog.Response response = dialog.open();
		logger.debug("<-openDialogForShutdown");
		return response;
	}

	@Override
	public IFixDialog.Response openDialogForShutdown()
	{

		logger.debug("->openDialogForShutdown");

		IQueryResult<IInstallableUnit> result = null;

		// Needs plan from resolveFixTree. It collects the runtime server names of the target and
		// affected products of each unit being removed, skipping blank names.
		result = plan.getRemovals().query(QueryUtil.createIUAnyQuery(), null);

		Iterator<IInstallableUnit> iterator = result.iterator();

		Set<String> serversToShutdown = new HashSet<String>();

		while (iterator.hasNext())
		{
			IInstallableUnit iu = iterator.next();

			Collection<IFixProduct> targetProducts = installation.getTargetFixProducts(iu);
			for (IFixProduct targetProduct : targetProducts)
			{
				String runtimeName = targetProduct.getRuntimeServerName();
				if (runtimeName != null && !runtimeName.trim().isEmpty())
				{
					serversToShutdown.add(targetProduct.getRuntimeServerName());
				}
			}

			Collection<IFixProduct> affectProducts = getAffectedProducts(iu);
			for (IFixProduct affectProduct : affectProducts)
			{
				String runtimeName = affectProduct.getRuntimeServerName();
				if (runtimeName != null && !runtimeName.trim().isEmpty())
				{
					serversToShutdown.add(affectProduct.getRuntimeServerName());
				}
			}

		}

		final StringBuilder promptMessage = new StringBuilder();
		// The shutdown prompt header is added only for UNINSTALL; for other actions the message is
		// just the server list.
		if (provisionAction == ProvisionAction.UNINSTALL)
		{
			promptMessage.append(Messages.Core_UnInstall_Shutdown_Prompt);
		}

		// With no server to stop, OK is returned without showing a dialog.
		if (serversToShutdown.isEmpty())
		{
			logger.debug("<-openDialogForShutdown");
			return IFixDialog.Response.OK;
		}
		else if (!serversToShutdown.isEmpty())
		{
			for (String server : serversToShutdown)
			{
				promptMessage.append(server);
				promptMessage.append('\n');

			}

			CoreDialog dialog = new CoreDialog() {
				
				public String getMessage() {
					return promptMessage.toString();
				}

			};
			dialog.setType(IFixDialog.Type.OK_CANCEL);
			// Silent mode answers OK, so the uninstall goes on without confirmation.
			dialog.setSilentModeResponse(IFixDialog.Response.OK);

			IFixDialog.Response response = dialog.open();
			logger.debug("<-openDialogForShutdown");
			return response;
		}

		logger.debug("<-openDialogForShutdown");
		return IFixDialog.Response.OK;

	}

	@Override
	public ProvResponse.FixContent getFixContent(String fixName, String fixVersion)
	{
		// Delegates to the local store by fix name and version.
		return localStore.getFixContent(fixName, fixVersion);
	}
	
	private void logFixesWithPostProvisioningInstructions(){
		
		ArrayList<String> fixNames = new ArrayList<String>();
		
		// Lists fixes that uninstalled with an OK provision result and that ManualInstructionsUtil
		// marks as having post-provisioning instructions for this action. A header, the names and
		// a readme pointer go to both console and log.
		for(IFixNode node : provisionedFixTree.getIndexedNodes()){
			if(!(node instanceof FixEntryNode)){
				continue;
			}
			FixEntryNode fixNode = (FixEntryNode)node;
			if(fixNode.getProvisionResult().isOK()){
				if(ManualInstructionsUtil.hasPostProvisioningInstructions(fixNode.getIU(), provisionAction)){
					fixNames.add(fixNode.getDisplayName());
				}
			}
		}

		if (!fixNames.isEmpty()) {
			logger.console(Messages.Core_PostUninstall_Message);
			logger.info(Messages.Core_PostUninstall_Message);
			for (String name : fixNames) {
				logger.console(name);
				logger.info(name);
			}
			logger.console(Messages.Core_UninstallReadme_Message);
			logger.info(Messages.Core_UninstallReadme_Message);
		}
	}
	
	/**
	 * Lists RESOLVED fixes with pre-provisioning instructions in the same form. It does nothing
	 * when no resolved tree exists.
	 */
	private void logFixesWithPreProvisioningInstructions(){

		if(resolvedFixTree == null){
			return;
		}
		ArrayList<String> fixNames = new ArrayList<String>();
		
		for(IFixNode node : resolvedFixTree.getIndexedNodes()){

			if(node == null || !(node instanceof FixEntryNode)){
				continue;
			}
			FixEntryNode fixNode = (FixEntryNode)node;
			if(fixNode.getResolveStatus() == ResolveStatus.RESOLVED)
			if(ManualInstructionsUtil.hasPreProvisioningInstructions(fixNode.getIU(), provisionAction)){
				fixNames.add(fixNode.getDisplayName());
			}
		}

		if (!fixNames.isEmpty()) {
			logger.console(Messages.Core_PreUninstall_Message);
			logger.info(Messages.Core_PreUninstall_Message);
			for (String name : fixNames) {
				logger.console(name);
				logger.info(name);
			}
			logger.console(Messages.Core_UninstallReadme_Message);
			logger.info(Messages.Core_UninstallReadme_Message);
		}
	}

	public HashMap<String, Long> installationHistory() throws NumberFormatException, IOException{	
		// Reads install/fix/prop_tracker under the installation base directory. A missing file
		// throws FileNotFoundException to the caller.
		File productsHistoryFile = new File(installation.baseDirectory, "install/fix/prop_tracker");
		HashMap<String, Long> productsTS=new HashMap<>();
				
		try (FileInputStream fReader = new FileInputStream(productsHistoryFile);
		     InputStreamReader isr = new InputStreamReader(fReader, Charset.availableCharsets().get("UTF-8"));
		     BufferedReader br = new BufferedReader(isr);)
		{
			String line = null;
			while ((line = br.readLine()) != null)
			{
				// Blank lines and any line containing '#' are skipped. Every other line needs a
				// '.' and an '=' followed by a number, or substring or Long.valueOf throws.
				if (!line.trim().isEmpty() && !line.contains("#"))
				{
					int indexDot = line.indexOf('.');
					int indexEqual = line.indexOf('=');
					// The key is the text before the first '.', and the value is the number after
					// the first '='. For example, "abc.ts=1234" stores abc mapped to 1234.
					productsTS.put(line.substring(0, indexDot), Long.valueOf(line.substring(indexEqual + 1)));
				}
			}
		}
		logger.debug("Collected products with their timestamps.");
		return productsTS;
	}
	
}
