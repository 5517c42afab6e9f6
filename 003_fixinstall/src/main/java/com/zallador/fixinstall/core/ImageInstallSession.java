package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.FormattedReadmeImpl;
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
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixProvisionSession;

import java.io.File;
import java.io.IOException;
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

public class ImageInstallSession extends InstallSession {

	private static final IFixLogger logger = LoggerFactory.getLogger(ImageInstallSession.class);

    /**
     * Constructor
     * @param appContext
     *        The {@link AppContext} to use.
     * @throws Exception
     *         Thrown if there is an error
     */
    public ImageInstallSession(AppContext appContext) throws Exception {
        super(appContext);
    }

    /**
     * Instructing the provisioning engine to resolve the selected fixes.
     *
     * Given a set of selected fixes, the provisioning engine performs a "resolution" operation to decide which 
     * fixes should be installed in the installation directory as per the Provisioning profile initialized
     * for the installation directory. The engine may decide that additional fixes must be installed as well, 
     * or decide that certain fixes cannot be installed. All these facts are held in the resolved fix tree. 
     * This function contains the logic to perform that resolution and creates the resolved tree. Please see 
     * the enum values of {@link ResolveStatus} for further details.
     * 
     * This method will also identify the following scenarios.
     * <ol>
     * <li>All selected fixes are already installed in the installation directory. A status with the CANCEL
     *     severity is returned in this case.
     * <li>No fix has been selected. An ERROR status is returned, or a WARNING status when a launcher image
     *     is requested.
     * </ol>
     *
     * @param fixesRequested If not {@code null}, the fixes to install are taken from the available fixes
     *                       matching {@code fixesRequested}; otherwise the selected nodes are used.
     * @return  The {@link ProvResponse.ResolvedTree} representing the resolved tree together with its status.
     */
	@Override
	public ProvResponse.ResolvedTree resolveFixTree(Set<String> fixesRequested) {
		logger.debug("->resolveFixTree");
		// Clears statistics, admin-rights IUs, the previous plan and the missing-fix set, so that
		// repeated resolutions do not carry results over.
		appContext.getProvisionStats().reset();
		appContext.resetIUsWithAdminRights();
		plan = null;
		ProvResponse.ResolvedTree response = new ProvResponse.ResolvedTree();
		FixGroupNode root = new FixGroupNode("root");
		resolvedFixTree = new FixTree(root);
		appContext.setMissingFixesFromRepo(new TreeSet<String>());
		StringBuilder unResolvedMessage = new StringBuilder();
		try {
			logger.info("SUM_INFO>InstallDir Resolving the selected fixes for install in: " + installDir.toString());
			// Group nodes are excluded; every remaining indexed node is assumed to be a
			// FixEntryNode for the cast.
			List<FixEntryNode> nodes = fixTree.getIndexedNodes().stream().filter(n -> !(n instanceof IFixGroupNode)).map(n -> (FixEntryNode)n).collect(Collectors.toList());
			logger.info("SUM_INFO>Resolving the selected fixes: " + nodes);
			int selectableCount = (int) nodes.stream().filter(IFixNode::isSelectable).count();
			int selectedCount = (int) nodes.stream().filter(n -> n.getSelectMode() == SelectMode.SELECTED).count();
			plan = engine.createPlan(profile, context);
			// for debug
			for (FixEntryNode node : nodes) {
				if (node.getSelectMode() == SelectMode.SELECTED) {
					logger.info("SUM_INFO>Selected fix:" + node + " " + CoreUtil.getFixEmpowerIdName(node.getIU()) + " " + node.getFixName() + " " + node.getFixVersion());
					if (node.toString().endsWith("(Reinstall)"))
						logger.debug("Node marked for (Reinstall): " + node);
				}
			}
			Set<IInstallableUnit> installableUnitsToAdd = null;
			// Requested fixes are matched against the available converted fixes through the
			// filtering manager, with an empty product set. The UI selection state is ignored in
			// this case.
			if (fixesRequested != null) {
				// filter converted fixes which does not match the requested fixes and product filter
				Set<IFixUnit> availableFixes = nodes.stream().filter(FixEntryNode::isAvailable).map(FixEntryNode::getIU).map(FixUnitUtil.mapIInstallableToFixUnit(artifactRepo)).collect(Collectors.toSet());
				FixesFilteringManager ffm = new FixesFilteringManager(availableFixes, new UpdateManagerServiceImpl(), provisionOptions);
				ffm.init();
				FixesProductsTuple tuple = new FixesProductsTuple(fixesRequested, new HashSet<>());
				Set<IFixUnit> fixesForSelection = ffm.getFilteredFixes(tuple.getFixes(), tuple.getProducts());
				installableUnitsToAdd = fixesForSelection.stream().map(f -> f.getIU()).collect(Collectors.toSet());
			} else {
				// Without requested fixes, the plan holds exactly the available nodes the user
				// selected.
				installableUnitsToAdd = nodes.stream()
						.map(n -> n)
						.filter(FixEntryNode::isAvailable)
						.filter(AbstractFixNode::isSelected)
						.map(FixEntryNode::getIU)
						.peek(iu->logger.info("SUM_INFO>Adding to plan IU:"+iu))
						.collect(Collectors.toSet());
			} // else normal fm flow
			for (IInstallableUnit iu : installableUnitsToAdd) {
				plan.addInstallableUnit(iu);
			}

			// An empty plan is never passed to dependency handling. Each branch below returns a
			// status that tells the caller why nothing will be installed.
			if (installableUnitsToAdd.isEmpty()) {
			// When no fix is selected ...
				if (appContext.isSilentInstall()) {
					//If nothing is marked for installation, check if all fixes are installed or the zip file
					// is wrong.
					IStatus status = null;
					// Nothing left selectable means everything is already installed; this is
					// reported as CANCEL, not as a failure, and the application error flag is
					// cleared.
					if(selectableCount == 0) {
						status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 0, Messages.Core_FixNodes_All_Installed, null);
						CoreUtil.clearApplicationErrorFlag();
						response.setStatus(status);
						return response;
					}
					// Fixes were requested earlier but none is selected now, so the requested
					// fixes are already installed.
					if(selectedCount == 0 && !selectedFixes.isEmpty()) {
						status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 0, Messages.Core_FixNodes_Selected_Installed, null);
						CoreUtil.clearApplicationErrorFlag();
						response.setStatus(status);
						return response;
					}
					response.setStatus(status);
					// Sets the exit code to 0 only when no earlier step has set it. The status
					// stays null here, so the caller gets a response with no status.
					if(System.getProperty("SUM.ExitCode")==null) {
						System.setProperty("SUM.ExitCode", "0");
					}
					if (status != null && (status.isOK() || status.getSeverity() == IStatus.INFO)) {
						return response;
					} else {
						response.setStatus(status);
						return response;
					}
				} else {
					// check if this is cancel status or some problem
					if(selectableCount == 0) {
						IStatus status = null;
						// This branch only runs when the install is not silent, so the
						// Not_Selected status with code 1 is the one used here.
						if (appContext.isSilentInstall()) {
							status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 0, Messages.Core_FixNodes_All_Installed, null);
						} else {
							status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 1, Messages.Core_FixNodes_Not_Selected, null);
						}
						CoreUtil.clearApplicationErrorFlag();
						response.setStatus(status);
						return response;
					}
					IStatus status=null;
					if(selectedCount == 0) {
						// When a launcher image is requested, selecting no fix is a warning and
						// only the launcher image is built; without one it is an error.
						if(appContext.getLauncherImage()!=null) {//for integration with launcher installer.
							status = new Status(IStatus.WARNING, "com.zallador.fixinstall.core", "By not selecting any fix Software AG Update Manager will create only launcher image");
						}else {
							status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", Messages.Core_FixNodes_NoSelection);
						}
						response.setStatus(status);
					}
				}
				return response;
			}
			// Dependency initialisation must run after the plan holds the selected IUs, because it
			// extends the plan. A DependencyException ends resolution with its message as ERROR.
			FixDependencyManager fdm = new FixDependencyManager(appContext,dependencyMap,plan,fixTree);
			try{
				fdm.initilizeManager();
			}catch(DependencyException e){
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", e.getMessage()));
				return response;
			}
			loadDependentMap();
			loadRollbackMap();
			// Additions are read again after dependency handling, so selectedFixes also gains the
			// dependants the manager added.
			Collection<IInstallableUnit> fixesToInstall =  plan.getAdditions().query(QueryUtil.createIUAnyQuery(), null).toSet();
			selectedFixes.addAll(fixesToInstall);
			//check if SUM build requirement for fix installation
			IStatus status = checkForRequireSUMBuild(fixesToInstall);
			if(!status.isOK()) {
				response.setStatus(status);
				return response;
			}
			inspectPlan();
			// On Windows, the IUs needing admin rights are added to those already recorded;
			// elsewhere, only whether a sudo page is needed is stored.
			if (appContext.isWindows()) {
				Collection<IInstallableUnit> adminRights = appContext.getIUsWithAdminRights();
				adminRights.addAll(getIUsRequiringAdminRights());
				appContext.setIUsWithAdminRights(adminRights);
			} else {
				appContext.setSudoPageRequired(isSudoPageRequired());
			}
			long totalSelectedFixSize = 0;
			unResolvedMessage.append("One or more fixes selected not resolved\n");
			IQueryResult<IInstallableUnit> finalResult =  plan.getAdditions().query(QueryUtil.createIUAnyQuery(), null);
			Collection<IInstallableUnit> modifiedList = finalResult.toSet();
			if(appContext.isShowAll()){
				checkIfMultipleVersionsSelected(modifiedList);
			}
			ArrayList<String> missingIUsInTree = new ArrayList<>();
			// Every addition in the plan becomes a clone in the resolved tree. A selected node is
			// RESOLVED and counted as requested; a selectable node left NOT_SELECTED was pulled in
			// by the engine, so it is marked DEPENDANT and counted as a dependency. Other nodes
			// are not added.
			for (IInstallableUnit iu : modifiedList) {
				FixEntryNode node =(FixEntryNode) fixTree.findNodeByIU(iu, FixUnitState.AVAILABLE);
				if(node ==null){
					missingIUsInTree.add(iu.getId()+ " "+iu.getVersion());
					continue;
				}
				//The referred node here can be a dependant node not selected by the user.
				//In that case modifed list will add the node to resolved tree with a status
				//as DEPENDANT meaning it is the created tree has additional fixes to be installed.
				if (node.isAvailable() && node.isSelected()) {
					FixEntryNode clone = resolvedFixTree.addClonedFixEntry(node);
					clone.setResolveStatus(ResolveStatus.RESOLVED);
					appContext.getProvisionStats().addFix(iu.getId(), iu.getVersion().toString(),false);
				} else if (node.isSelectable() && node.isAvailable() && node.getSelectMode() == SelectMode.NOT_SELECTED) {
					FixEntryNode clone = resolvedFixTree.addClonedFixEntry(node);
					clone.setResolveStatus(ResolveStatus.DEPENDANT);
					appContext.getProvisionStats().addFix(iu.getId(), iu.getVersion().toString(),true);
				}
			}
			// Any addition that has no AVAILABLE node in the fix tree ends resolution with CANCEL.
			// The tree cannot show such fixes, so the missing id and version pairs are listed in
			// the message.
			if(!missingIUsInTree.isEmpty()) {
				status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core", 0,
						Messages.Core_MissingFixes_Install_From_Empower+" "+missingIUsInTree,
						null);
				CoreUtil.markDetailedError(status,20);
				response.setStatus(status);
				return response;
			}
			// Collects every selected entry missing from the plan's additions before returning, so
			// the unresolved message lists all of them rather than stopping at the first.
			for (FixEntryNode node : nodes) { //collect all missing fixes first
				if (node.isAvailable() && node.isSelected() ) {
					if(!modifiedList.contains(node.getIU())) {
						// In show-all mode an unplanned selected fix is not marked UNRESOLVED, so
						// the tree stays resolved and the error dialog below is not raised for it.
						if(!appContext.isShowAll()) {
							FixEntryNode clone = resolvedFixTree.addClonedFixEntry(node);
							clone.setResolveStatus(ResolveStatus.UNRESOLVED);
							resolvedFixTree.setResolved(false);
							unResolvedMessage.append(CoreUtil.getFixDisplayName(clone.getIU()));
						}
					}
					Collection<IArtifactKey> kesy = node.getIU().getArtifacts();
					// Uses only the first artifact key of the IU and only the first descriptor.
					// The size is added only when the repository returns at least one descriptor.
					IArtifactDescriptor[] artifactDesc = artifactRepo.getArtifactDescriptors(kesy.iterator().next());
					if(artifactDesc!=null && artifactDesc.length>0) {
						// The descriptor's "download.size" property is parsed as a long. If that
						// property is missing or not numeric, the exception goes to the outer
						// catch and the whole resolution reports ERROR.
						String iuSize = artifactDesc[0].getProperty("download.size");
						totalSelectedFixSize+=Long.parseLong(iuSize);
					}
				}
			}
			HashMap<String,Object> cdsReturns = checkIfAllDiagnosersUninstalled(modifiedList);
			status = (IStatus) cdsReturns.get("status");
			// With the special patch handling setting on, a failed or null status from the
			// diagnoser check does not stop resolution. Instead, the returned patches are added to
			// specialCDs.
			if((status==null || !status.isOK()) && !Settings.isSpecialHandleForPatches()) {
				response.setStatus(status);
				return response;
			}
			Set<IInstallableUnit> cds = (HashSet<IInstallableUnit>) cdsReturns.get("patches");
			if(Settings.isSpecialHandleForPatches()) {
				if(cds!=null && !cds.isEmpty()) {
					specialCDs.addAll(cds);
				}
			}
			status = checkCDsRequirements();
			if(!status.isOK()) {
				response.setStatus(status);
				return response;
			}
			// Registers the unresolved message as a post-resolution dialog at index 0 with no
			// silent-mode answer, and also returns it as an ERROR status.
			if (!resolvedFixTree.isResolved()) {
				CoreDialog dialog = new CoreDialog(){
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
			// Runs only for a resolved tree. The YES/NO prompt appears only when the repository
			// has no full metadata id; in silent mode it answers YES, so only an explicit NO
			// cancels.
			if (resolvedFixTree.isResolved() && !appContext.getMissingFixesFromRepo().isEmpty()) {
				StringBuilder buffer = new StringBuilder(24);
				buffer.append(Messages.Core_MissingFixes_Install_From_Image);
				buffer.append('\n').append("\n\n");
				for(String fix : appContext.getMissingFixesFromRepo()) {
					buffer.append(fix);
					buffer.append('\n');
				}
				if (appContext.isSilentInstall()) {
					// In silent mode the missing-fix list is recorded as a detailed error with
					// code 20 and printed to the console, even though installation may still
					// continue.
					CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", buffer.toString()),20);
					logger.console(buffer.toString());
				}
				if(fixRepo.getFullMetadataID()==null){
					logger.warn(buffer.toString());
					buffer.append('\n');
					buffer.append("Do you want to continue?");
					CoreDialog dialog = new CoreDialog() {
						@Override
						public String getMessage() {
							return buffer.toString();
						}
					};
					dialog.setSilentModeResponse(IFixDialog.Response.YES);
					dialog.setType(IFixDialog.Type.YES_NO);
					IFixDialog.Response dialogResponse = dialog.open();
					if(IFixDialog.Response.NO==dialogResponse){
						response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Operation canceled"));
						return response;
					}
				}
			}
			resolvedFixTree.refreshIndex();
			response.setFixTree(resolvedFixTree);
			response.setStatus(Status.OK_STATUS);
			if (appContext.isSilentInstall()) {
				ManualInstructionsUtil.logFixesWithPreProvisioningInstructions(appContext, resolvedFixTree);
			}
		}catch (Exception ex) {
			logger.err(this.getClass(), "Exception in resolveFixTree: " + ex.getMessage(), ex);
			appContext.setErrorFlag(true);
			// An exception with no message returns a generic text. Otherwise the class name is
			// prefixed, and the status is returned through the final return.
			if (ex.getMessage() == null) {
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, "Error occurred in resolveFixTree", ex));
				return response;
			} else {
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, ex.getClass().getName() + " " + ex.getMessage(), ex));
			}
		} finally {
			logger.debug("<-resolveFixTree");
		}
		return response;
	}

	@Override
	public void storeReadmeFiles(AppAction appAction) {
		// Requires a plan from a completed resolveFixTree; a readme missing from the image is
		// logged per fix and does not stop the loop.
		IQueryResult<IInstallableUnit> result = plan.getAdditions().query(QueryUtil.createIUAnyQuery(), null);
		Set<IInstallableUnit> ius = result.toUnmodifiableSet();
		File dirReadmeDir = new File(installDir, "install" + File.separator + "fix" + File.separator + "readme");
		for (IInstallableUnit iu : ius) {
			String strVer = iu.getVersion().toString();
			String strFixName = iu.getId();
			String strFixDisplayName = CoreUtil.getFixDisplayName(iu);
			String empowerFixId = CoreUtil.getFixEmpowerIdName(iu);
			if (!CoreUtil.extractReadmeFromImage(strFixDisplayName, strFixName, strVer, empowerFixId, dirReadmeDir, appContext, logger)) {
				logger.err(this.getClass(), "Missing readme file in image file ('" + appContext.getImageFile().getAbsolutePath() + "') for fix:" + strFixName + " " + strVer + ".");
			}
		}
	}

	/**
	 * Return the readme as a {@link ProvResponse.Readme} for the fix associated with the given {@link IFixEntryNode}
	 * @param node
	 * 			node for which readme is required
	 * @return
	 * 	returns the readme . 
	 */
	@Override
	public ProvResponse.Readme getReadme(IFixEntryNode node) {
		logger.debug("->getReadme");
		ProvResponse.Readme readme = null;
		try {
			IInstallableUnit iu = node.getIU();
			String fixName = iu.getId();
			String fixVersion = iu.getVersion().toString();
			String strFixDisplayName = CoreUtil.getFixDisplayName(iu);
			String empowerFixId = CoreUtil.getFixEmpowerIdName(iu);
			// The image copy is preferred, and the local store is used when nothing is returned. A
			// null result here means the extract or format step failed.
			ProvResponse.Readme resp = getReadmeFromImage(strFixDisplayName, fixName, fixVersion, empowerFixId);
			if (resp != null) {
				return resp;
			}
			readme = localStore.getReadme(strFixDisplayName, fixName, fixVersion, empowerFixId);
		}finally {
			logger.debug("<-getReadme");
		}
		return readme;
	}

	public ProvResponse.Readme getReadmeFromImage(String strFixDisplayName, String fixName, String fixVersion, String empowerFixId){
		File fileImage = appContext.getImageFile();
		String strImageFileName = fileImage.getAbsolutePath();
		// Image paths starting with http: or https:, and image files that do not exist, cannot be
		// read locally, so the local store supplies the readme.
		if (strImageFileName.startsWith("http:") || strImageFileName.startsWith("https:")){
			return localStore.getReadme(strFixDisplayName, fixName, fixVersion, empowerFixId);
		}
		if (!fileImage.exists()) {
			return localStore.getReadme(strFixDisplayName, fixName, fixVersion, empowerFixId);
		}
		String strReadmeFileName = ReadmeWorker.getOldReadmeFileName(fixName, fixVersion);
		File fileReadmeTmp;
		try{
			fileReadmeTmp = acquireTempFile(strReadmeFileName, "_readme.txt");
		}catch(IOException e){
			logger.err(getClass(), "Problem with:" + strImageFileName, e);
			// A temp file failure or a formatting failure returns null instead of falling back to
			// the local store.
			return null;
		}
		if (!CoreUtil.extractReadmeFromImage(fileImage, strReadmeFileName, fileReadmeTmp, logger)) {
			return localStore.getReadme(strFixDisplayName, fixName, fixVersion, empowerFixId);
		}
		ProvResponse.Readme response = new ProvResponse.Readme();
		FormattedReadmeImpl formattedReadmeImpl = new FormattedReadmeImpl();
		formattedReadmeImpl.setLocalFile(fileReadmeTmp);
		try{
			formattedReadmeImpl.format();
		}catch(Exception e){
			logger.err(getClass(),"Problem with:"+strImageFileName,e);
			return null;
		}
		response.setReadme(formattedReadmeImpl);
		response.setStatus(Status.OK_STATUS);
		return response;
	}

	/**
	 * returns a  {@link ProvResponse.FixContent} for a fix .
	 * @param fixName
	 *        the name of the fix identified by {@code fixName}
	 * @param fixVersion
	 *        the version of the fix identified by {@code fixVersion}
	 * @return
	 * 		returns fix content
	 */
	@Override
	public ProvResponse.FixContent getFixContent(String fixName, String fixVersion) {
		return getFixContentFromImage(fixName,fixVersion);
	}
	private ProvResponse.FixContent getFixContentFromImage(String fixName, String fixVersion) {
		File fileImage = appContext.getImageFile();
		String strImageFileName = fileImage.getAbsolutePath();
		if (strImageFileName.startsWith("http:") || strImageFileName.startsWith("https:")){
			return  localStore.getFixContent(fixName,fixVersion);
		}
		if(!fileImage.exists()) {
			return  localStore.getFixContent(fixName,fixVersion);
		}
		File fileFixContent = localStore.getFixContentFile();
		// Extracts content_sag.jar from the image into the local store's content file. A failed
		// extract only logs a warning, and the store is still queried.
		boolean booExtractEntryFromImage = CoreUtil.extractEntryFromImage(fileImage,fileFixContent,logger,"content_sag.jar");
		if(!booExtractEntryFromImage){
			logger.warn("Could not extract fix content file from image: "+strImageFileName);
		}
		return  localStore.getFixContent(fixName ,fixVersion);
	}

	/**
	 * Creates a copy of the currently open session
	 */
	@Override
	public IFixProvisionSession cloneSession(AppContext appContextNew) throws Exception {
		ImageInstallSession newSession = new ImageInstallSession(appContextNew);
		// The new session is initialised from this one and tracked in clonedSessions.
		newSession.initialize(new NullProgressMonitor(), this);
		this.clonedSessions.add(newSession);
		return newSession;
	}

}
