/*
 * Reinstalls fixes from the local download cache instead of a remote repository. Only installed
 * units count as available, no custom diagnosers are offered, and downloads cost zero bytes.
 * resolveFixTree turns the selected fix nodes into a p2 plan, checks that the cache holds them,
 * and builds resolvedFixTree from clones marked RESOLVED, DEPENDANT or UNRESOLVED. It also sets
 * the plan and artifactRepo fields. processFixTree runs InstallService with that plan and tree,
 * then populateResponse marks each fix reinstalled or failed, so resolveFixTree must run first.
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
import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.core.logging.AuditingEvent;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.resources.Messages;
import com.zallador.fixinstall.core.revert.FixAvailabilityResolver;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.FixDependencyUtil;
import com.zallador.fixinstall.core.utils.ManualInstructionsUtil;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;

/**
 * Shares the inherited fields plan, resolvedFixTree, provisionedFixTree, selectedFixes, specialCDs
 * and artifactRepo across resolve and install, so one instance serves one resolve-then-install
 * cycle at a time.
 */
public class CacheInstallSession extends P2InstallSession {
	private static final IFixLogger logger = LoggerFactory.getLogger(CacheInstallSession.class);

	public CacheInstallSession(AppContext appContext) {
		super(appContext);
	}

	@Override
	public void initialize(IProgressMonitor monitor, SUMSession origSession) throws Exception {
		super.initialize(monitor, origSession);
	}

	@Override
	protected Collection<IInstallableUnit> getAvailableIUs(Collection<IInstallableUnit> installedIUs) {
		// A fresh list copied from the installed units, so only fixes already in the installation
		// can be offered, and later edits to the result leave the caller's collection untouched.
		return new ArrayList<IInstallableUnit>(installedIUs);
	}

	@Override
	protected Set<IInstallableUnit> getAvailableCustomDiagnosers() throws Exception {
		// An empty set, so no custom diagnoser is offered for a cache install.
		return new HashSet<>();
	}

	@Override
	protected int getDownloadBytes(IInstallableUnit unit) throws ProvisionException {
		// Artifacts come from the local cache, so every unit reports zero bytes to download.
		return 0;
	}

	@Override
	public ProvResponse.ProcessedTree processFixTree(IProgressMonitor monitor) {
		// Cleared before installing, so the failures read later in populateResponse come from this
		// run only.
		appContext.setFailedIUs(new ArrayList<IInstallableUnit>());
		InstallService isntallService = new InstallService(sagContext);
		ProvResponse.ProcessedTree mainResponse = new ProvResponse.ProcessedTree();
		// Readmes are not fetched during a cache install.
		isntallService.setDownloadReadmes(false);
		isntallService.initialize(monitor, this);
		// The provisioned tree is the same object as the resolved tree, not a copy, so changes
		// made during install show in both; refreshIndex rebuilds its node index first.
		this.provisionedFixTree = resolvedFixTree;
		this.provisionedFixTree.refreshIndex();

		// Uses the plan built by resolveFixTree; a non-OK install status is returned with no tree
		// or per-fix results.
		IStatus status = isntallService.performInstall(monitor, plan, this.provisionedFixTree);
		if ( !status.isOK()) {
			mainResponse.setStatus(status);
			return mainResponse;
		}
		return populateResponse(mainResponse, status);

	}

	@Override
	public ProvResponse.ResolvedTree resolveFixTree(final Set<String> fixesRequested) {

		logger.debug("->resolveFixTree");
		// Statistics and admin-rights lists are reset so that each resolve reports only its own
		// fixes.
		appContext.getProvisionStats().reset();
		appContext.resetIUsWithAdminRights();

		this.plan = null; // reset
		ProvResponse.ResolvedTree response = new ProvResponse.ResolvedTree();
		FixGroupNode root = new FixGroupNode("root");
		this.resolvedFixTree = new FixTree(root);
		appContext.setMissingFixesFromRepo(new TreeSet<String>());
		final StringBuilder unResolvedMessage = new StringBuilder();
		try {
			IStatus status;
			logger.info("SUM_INFO>InstallDir Resolving the selected fixes for install in: " + this.installDir.toString());
			// Any early return before the second createPlan below leaves this fresh plan, with no
			// units added, in the field.
			plan = this.engine.createPlan(this.profile, context);

			// Keeps only entry nodes; the cast assumes every indexed node that is not a group is a
			// FixEntryNode.
			List<FixEntryNode> nodes = this.fixTree.getIndexedNodes()
				.stream().filter(n -> !(n instanceof IFixGroupNode))
				.map(n -> (FixEntryNode) n).collect(Collectors.toList());
			logger.info("SUM_INFO>Resolving the selected fixes: " + nodes);

			// Both counts feed whenNoFixesAreSelected; a node can be selectable without being
			// selected.
			int selectableCount = (int) nodes.stream().filter(IFixNode::isSelectable).count();
			int selectedCount = (int) nodes.stream().filter(n -> n.getSelectMode() == SelectMode.SELECTED).count();

			for (FixEntryNode node : nodes) {
				if (node.getSelectMode() == SelectMode.SELECTED) {
					logger.info("SUM_INFO>Selected fix:" + node + " " + CoreUtil.getFixEmpowerIdName(node.getIU()) + " " + node.getFixName() + " " + node.getFixVersion());
					if (node.toString().endsWith("(Reinstall)")) {
						logger.debug("Node marked for (Reinstall): " + node);
					}
				}
			}

			// Collecting into a set collapses duplicate units, so a unit shared by two nodes is
			// added to the plan once.
			Set<IInstallableUnit> installableUnitsToAdd = nodes.stream()
					.map(n -> n)
					.filter(FixEntryNode::isAvailable).filter(AbstractFixNode::isSelected)
					.map(FixEntryNode::getIU).peek(iu -> logger.info("SUM_INFO>Adding to plan IU:" + iu)).collect(Collectors.toSet());

			if (installableUnitsToAdd.isEmpty()) {
				return whenNoFixesAreSelected(response, selectableCount, selectedCount);
			}

			// The inherited selectedFixes set is replaced, not merged, so fixes from an earlier
			// resolve do not carry over.
			selectedFixes.clear();
			selectedFixes.addAll(installableUnitsToAdd);

			status = checkForRequireSUMBuild(selectedFixes);
			if ( !status.isOK()) {
				response.setStatus(status);
				return response;
			}

			// Besides checking the cache, this sets artifactRepo, which the size lookup further
			// down reads, so it must run before that loop.
			status = areFixesExistInCache(selectedFixes);
			if ( !status.isOK()) {
				response.setStatus(status);
				return response;
			}

			this.plan = engine.createPlan(this.profile, context);
			selectedFixes.forEach(plan::addInstallableUnit);
			this.inspectPlan();

			// On Windows the units needing admin rights are appended to the list already held;
			// elsewhere only a sudo-page flag is set.
			if (appContext.isWindows()) {
				Collection<IInstallableUnit> adminRights = appContext.getIUsWithAdminRights();
				adminRights.addAll(getIUsRequiringAdminRights());
				appContext.setIUsWithAdminRights(adminRights);
			} else {
				appContext.setSudoPageRequired(isSudoPageRequired());
			}

			long totalSelectedFixSize = 0;

			unResolvedMessage.append("One or more fixes selected not resolved\n");
			// The plan's additions include units pulled in as requirements, not just the selected
			// ones.
			IQueryResult<IInstallableUnit> finalResult = plan.getAdditions()
					.query(QueryUtil.createIUAnyQuery(), null);
			Collection<IInstallableUnit> modifiedList = finalResult.toSet();

			if (appContext.isShowAll()) {
				checkIfMultipleVersionsSelected(modifiedList);
			}

			ArrayList<String> missingIUsInTree = new ArrayList<>();

			for (IInstallableUnit iu : modifiedList) {

				// Each added unit is matched to its AVAILABLE node in the original tree; units
				// with no node are collected and stop the resolve below.
				FixEntryNode node = (FixEntryNode) this.fixTree.findNodeByIU(iu, FixUnitState.AVAILABLE);

				if (node == null) {
					missingIUsInTree.add(iu.getId() + " " + iu.getVersion());
					continue;
				}
				// A selected node becomes RESOLVED and is counted as not dependent; a selectable
				// but unselected node became part of the plan through a requirement, so it is
				// DEPENDANT and counted with the true flag. Any other node is left out of the
				// resolved tree.
				if (node.isAvailable() && node.isSelected()) {
					FixEntryNode clone = this.resolvedFixTree.addClonedFixEntry(node);
					clone.setResolveStatus(ResolveStatus.RESOLVED);
					appContext.getProvisionStats().addFix(iu.getId(), iu.getVersion().toString(), false);
				} else if (node.isSelectable() && node.isAvailable() && (node.getSelectMode() == SelectMode.NOT_SELECTED)) {
					FixEntryNode clone = resolvedFixTree.addClonedFixEntry(node);
					clone.setResolveStatus(ResolveStatus.DEPENDANT);
					appContext.getProvisionStats().addFix(iu.getId(), iu.getVersion().toString(), true);
				}
			}

			// For example, missing units "a.b 1.0.0" and "c.d 2.0.0" give a CANCEL status whose
			// message ends with "[a.b 1.0.0, c.d 2.0.0]".
			if ( !missingIUsInTree.isEmpty()) {
				status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 0,
						Messages.Core_MissingFixes_Install_From_Empower + " " + missingIUsInTree, null);
				CoreUtil.markDetailedError(status, 20);
				response.setStatus(status);
				return response;
			}

			// Set failed reason for fixes which cannot install from cache but show it as
			// available.
			for (FixEntryNode node : nodes) {
				// A selected fix missing from the additions is cloned as UNRESOLVED, marks the
				// whole tree unresolved and adds its display name to the message, unless show-all
				// mode is on.
				if (node.isAvailable() && node.isSelected()) {
					if (!modifiedList.contains(node.getIU()) && !appContext.isShowAll()) {
						FixEntryNode clone = this.resolvedFixTree.addClonedFixEntry(node);
						clone.setResolveStatus(ResolveStatus.UNRESOLVED);
						this.resolvedFixTree.setResolved(false);
						unResolvedMessage.append(CoreUtil.getFixDisplayName(clone.getIU()));

					}
					// Takes only the first artifact key and the first descriptor; a unit with no
					// artifacts, or a descriptor without a numeric download.size, throws and ends
					// in the catch block's error status.
					Collection<IArtifactKey> kesy = node.getIU().getArtifacts();
					IArtifactDescriptor[] artifactDesc = this.artifactRepo.getArtifactDescriptors(kesy.iterator().next());
					if ((artifactDesc != null) && (artifactDesc.length > 0)) {
						String iuSize = artifactDesc[0].getProperty("download.size");
						totalSelectedFixSize += Long.parseLong(iuSize);
					}
				}
			}

			// Check if all older CD IU's are uninstalled

			HashMap<String, Object> cdsReturns = checkIfAllDiagnosersUninstalled(modifiedList);
			status = (IStatus) cdsReturns.get("status");
			// A null or failed diagnoser check stops the resolve, except when special handling for
			// patches is on, where resolution continues.
			if (status == null || !status.isOK()) {
				if ( !Settings.isSpecialHandleForPatches()) {
					response.setStatus(status);
					return response;
				}
			}

			@SuppressWarnings("unchecked")
			Set<IInstallableUnit> cds = (HashSet<IInstallableUnit>) cdsReturns.get("patches");
			// Patches reported by the diagnoser check are kept in specialCDs only under special
			// patch handling.
			if (Settings.isSpecialHandleForPatches()) {
				if ((cds != null) && !cds.isEmpty()) {
					specialCDs.addAll(cds);
				}
			}

			// Diagnoser checks run in order: requirements, then product presence, then each
			// diagnoser code's older versions; the first failure is returned.
			if (FixDependencyUtil.doesPlanContainDiagnosers(this.plan)) {

				// Check if requirement section of CD is satisfied

				status = FixDependencyUtil.checkIfRequirementsSatisfied(this.plan, this.profile, srcMetaRepository);
				if ( !status.isOK()) {

					response.setStatus(status);
					return response;
				}

				// Check if CDs are within Product Installation so that it can be installed

				status = FixDependencyUtil.checkIfProductInstalled(this.plan, this.installation);
				if ( !status.isOK()) {
					response.setStatus(status);
					return response;
				}

				for (String cdCode : appContext.getCustomDiagnoserCode()) {
					status = FixDependencyUtil.checkIfOlderDiagnosersUninstalled(appContext, cdCode, this.profile);
					if ( !status.isOK()) {
						response.setStatus(status);
						return response;
					}
				}

			}


			// The unresolved message goes into a dialog queued at position 0 and also becomes the
			// ERROR status, so the tree is not returned.
			if (!this.resolvedFixTree.isResolved()) {
				CoreDialog dialog = new CoreDialog() {
					@Override
					public String getMessage() {

						return unResolvedMessage.toString();
					}
				};
				dialog.setSilentModeResponse(null);
				appContext.addPostResolvedTreeDialog(0, dialog);
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", unResolvedMessage.toString()));
				return response;
			} else {
				// The missing-fixes set was replaced with an empty one at the start, so only fixes
				// added during this resolve are listed. The message is followed by one line break,
				// then two more, then one fix per line, and the status is marked with detail level
				// 15.
				if (this.resolvedFixTree.isResolved() && !appContext.getMissingFixesFromRepo().isEmpty()) {
					StringBuilder buffer = new StringBuilder(24);
					buffer.append(Messages.Core_MissingFixes_Install_From_Empower);
					buffer.append('\n');
					buffer.append("\n\n");
					for (String fix : appContext.getMissingFixesFromRepo()) {
						buffer.append(fix);
						buffer.append('\n');
					}
					if (appContext.isSilentInstall()) {
						CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", buffer.toString()), 20);
						logger.console(buffer.toString());
					}
					status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", buffer.toString());
					CoreUtil.markDetailedError(status, 15);
					response.setStatus(status);
					return response;
				}
			}

			// Reached only when every check passed; the index is refreshed so the returned tree
			// lists the clones added above.
			this.resolvedFixTree.refreshIndex();
			response.setFixTree(this.resolvedFixTree);
			response.setStatus(Status.OK_STATUS);

			if (appContext.isSilentInstall()) {
				ManualInstructionsUtil.logFixesWithPreProvisioningInstructions(appContext, resolvedFixTree);
			}

		} catch (Exception ex) {
			// Any exception sets the application error flag and becomes an ERROR status with the
			// exception's class name and message, or a fixed text when the message is null.
			logger.err(getClass(), "Exception in resolveFixTree: " + ex.getMessage(), ex);
			appContext.setErrorFlag(true);
			if (ex.getMessage() == null) {
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
						0, "Error occurred in resolveFixTree", ex));
			} else {
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
						0, ex.getClass().getName() + " " + ex.getMessage(), ex));

			}
		} finally {
			logger.debug("<-resolveFixTree");
		}

		return response;

	}

	/**
	 * The resolver checks the fixes with the REVERT action; artifactRepo is set to the download
	 * cache repository whether or not validation passes, and each unavailable fix is logged before
	 * the error status is built.
	 */
	private IStatus areFixesExistInCache(Collection<IInstallableUnit> fixes) throws ProvisionException {
		FixAvailabilityResolver resolver = new FixAvailabilityResolver(fixes, this.agent,
				appContext.getEmpowerSession(), AppAction.REVERT);

		this.artifactRepo = CoreUtil.getDownloadCacheRepo(this.agent);
		if ( !resolver.validate()) {
			logger.debug("There are missing fixes in Cache");
			resolver.getUnavailableFixes().forEach(ui -> logger.debug("Unresolved fix {}", ui));
			IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
					"There are missing fixes in Cache");
			CoreUtil.markDetailedError(status, 20);
			return status;
		}

		return Status.OK_STATUS;
	}

	/**
	 * In silent mode, no selectable fixes gives the all-installed CANCEL, and none selected gives
	 * the selected-installed CANCEL. Otherwise the status stays null and SUM.ExitCode defaults to
	 * "0". Example: selectable 3, selected 2, but both unavailable, so the response carries a null
	 * status. Interactively, no selectable fixes gives a CANCEL with code 1. None selected gives a
	 * WARNING when a launcher image is set, or an ERROR otherwise.
	 */
	private ProvResponse.ResolvedTree whenNoFixesAreSelected(ProvResponse.ResolvedTree response, int selectableCount, int selectedCount) {
		if (appContext.isSilentInstall()) {
			IStatus status = null;
			if (selectableCount == 0) {
				status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 0,
						Messages.Core_FixNodes_All_Installed, null);
				CoreUtil.clearApplicationErrorFlag();
				response.setStatus(status);
				return response;
			} else if (selectedCount == 0) {
				status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 0,
						Messages.Core_FixNodes_Selected_Installed, null);
				CoreUtil.clearApplicationErrorFlag();
				response.setStatus(status);
				return response;
			}


			response.setStatus(status);
			if (System.getProperty("SUM.ExitCode") == null) {
				System.setProperty("SUM.ExitCode", "0");
			}

			if (status != null && ( status.isOK() || status.getSeverity() == IStatus.INFO)) {
				return response;
			} else {
				response.setStatus(status);
				return response;
			}
		} else {

			if (selectableCount == 0) {
				IStatus status = null;
				if (appContext.isSilentInstall()) {
					status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 0,
							Messages.Core_FixNodes_All_Installed, null);
				} else {
					status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 1,
							Messages.Core_FixNodes_Not_Selected, null);
				}
				CoreUtil.clearApplicationErrorFlag();
				response.setStatus(status);

				return response;
			} else if (selectedCount == 0) {
				IStatus status;
				if (appContext.getLauncherImage() != null) {
					status = new Status(IStatus.WARNING, "com.zallador.fixinstall.core", "By not selecting any fix " +
							"Software AG Update Manager will create only launcher image");
				} else {
					status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", Messages.Core_FixNodes_NoSelection);
				}

				response.setStatus(status);

			}
		}
		return response;
	}

	/**
	 * A fix counts as installed unless its unit is in failedIUs; each node gets an OK or ERROR
	 * provision result and a matching REINSTALLED or REINSTALL_FAILED audit event.
	 */
	private ProvResponse.ProcessedTree populateResponse(ProvResponse.ProcessedTree mainResponse, IStatus status) {

		mainResponse.setStatus(status);
		mainResponse.setFixTree(provisionedFixTree);
		mainResponse.setInstallDir(installDir);

		appContext.getFailedIUs().forEach(mainResponse::setFailedFix);
		// The index is rebuilt before the indexed nodes are read twice below, so both passes see
		// the same nodes.
		provisionedFixTree.refreshIndex();

		Set<IInstallableUnit> successfullyInstalled = provisionedFixTree
			.getIndexedNodesWithoutGroups()
			.stream()
			.map(IFixEntryNode::getIU)
			.filter(iu -> !failedIUs.contains(iu))
			.collect(Collectors.toSet());

		mainResponse.setSuccessfullyInstalled(successfullyInstalled, failedIUs);

		AuditingEvent event = null;
		for (IFixEntryNode node : provisionedFixTree.getIndexedNodesWithoutGroups()) {
			FixEntryNode clone = (FixEntryNode)node;
			if ( !failedIUs.contains(node.getIU())) {
				clone.setProvisionResult(Status.OK_STATUS);
				event = new AuditingEvent(profile, clone.getIU(), AuditingEvent.Type.REINSTALLED);
			} else {
				clone.setProvisionResult(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error"));
				event = new AuditingEvent(profile, clone.getIU(), AuditingEvent.Type.REINSTALL_FAILED);
			}
			logger.debug("Setting status {} for fix {} {}", clone.getProvisionResult(), clone.getDisplayName(), clone.getIU());
			logger.audit(event);
		}

		return mainResponse;
	}
}
