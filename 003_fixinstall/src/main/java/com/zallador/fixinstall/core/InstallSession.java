/*
 * Builds the tree of installed and available fixes, then installs a resolved selection of them
 * through the p2 engine, undoing the units that fail. getFixTree fills a fresh tree from the
 * profile and the source repository. processFixTree then runs a fixed chain of steps: uninstall
 * special CDs, remove already installed copies for overinstall, collect the artifacts, run the
 * custom install phases, and commit the units that did not fail while rolling back the failed
 * ones. The chain returns at the first step whose status is not OK. The steps share the session
 * fields plan, resolvedFixTree, provisionedFixTree, failedIUs, sagContext and the two dependency
 * maps, and loadRollbackMap reads what loadDependentMap stored. Subclasses supply
 * storeReadmeFiles, which the commit step calls once every fix has its result.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.FixProgressMonitor;
import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.app.ProvisionStats;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixGroupNode;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.app.tree.SelectMode;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.common.entities.impl.FixUnit;
import com.zallador.fixinstall.core.logging.AuditingEvent;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.phases.SAGDetectRunningJavaPhase;
import com.zallador.fixinstall.core.phases.SAGInstallPhase;
import com.zallador.fixinstall.core.phases.SAGPostCommitPhase;
import com.zallador.fixinstall.core.phases.SAGPostInstallPhase;
import com.zallador.fixinstall.core.phases.SAGPreInstallPhase;
import com.zallador.fixinstall.core.phases.SAGProvPhase;
import com.zallador.fixinstall.core.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.EquinoxUtils;
import com.zallador.fixinstall.core.utils.FixDependencyUtil;
import com.zallador.fixinstall.core.utils.HashUtil;
import com.zallador.fixinstall.core.utils.ManualInstructionsUtil;
import com.zallador.fixinstall.core.utils.SCGUtil;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixMatchChecker;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IFixTreeProcessor;
import com.zallador.fixinstall.framework.IInstalledProduct;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IPhaseSet;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.eclipse.osgi.util.NLS;

/**
 * This class implement the install use case based on a resolution result.
 * 
 */
public abstract class InstallSession extends SUMSession {
    private static final IFixLogger logger = LoggerFactory.getLogger(InstallSession.class); //$NON-NLS-1$
    
    public static final String REMOVE_BACKUP = "removeBackup"; //$NON-NLS-1$
    /**
     * Prefix written to the log before each unit that rollbackFailedFixesStep adds to the fresh
     * commit plan, so the log shows exactly which units reached the profile update.
     */
    public static final String SUM_INFO_ADDING_TO_PLAN_IU = "SUM_INFO>Adding to plan IU:"; //$NON-NLS-1$

    /**
     * Set by getFixTree only when constructTree returns without throwing. manageNodeSelectMode
     * changes selection on this tree, so checkIfMultipleVersionsSelected needs it to be built
     * first.
     */
    protected FixTree fixTree = null;
    // This fix tree holds the result applying the provision action. 
    // That is why it doesn't hold folder nodes because failed entries should be removed from the group
    protected FixTree provisionedFixTree = null;
    
    FixActionParser actionParser = null;
    /**
     * Units whose provisioning status was not OK. It is registered with appContext at construction
     * and again after the status scan in rollbackFailedFixesStep. Partially installed units are
     * taken out of it before the rollback and put back afterwards.
     */
    Collection<IInstallableUnit> failedIUs;
    List<SUMSession> clonedSessions;
    /**
     * CDs that handleSpecialCDsStep uninstalls in a plan of their own before any other step. While
     * the set is empty that step does nothing and returns OK.
     */
    Set<IInstallableUnit> specialCDs = new HashSet<IInstallableUnit>();
    
    /**
     * Maps each unit the plan adds to the latest source repository units that satisfy its
     * requirements. loadDependentMap fills it, and the number of keys is the fix count passed to
     * the progress monitor during the download.
     */
    Map<IInstallableUnit, Collection<IInstallableUnit>> dependentFixMap =  new HashMap<IInstallableUnit, Collection<IInstallableUnit>>();
    /**
     * Reverse of dependentFixMap, limited to plan units: for each unit, the plan units that depend
     * on it. Example: with A requiring B and both in the plan, the map holds B -> {A} and A -> {}.
     * It is handed to sagContext after a successful download.
     */
    Map<IInstallableUnit, Collection<IInstallableUnit>> rollbackMap = new HashMap<IInstallableUnit, Collection<IInstallableUnit>>();
    
    
    /**
     * Creates a new instance.
     * 
     * @param appContext Contains information about the application context.
     */
    protected InstallSession(AppContext appContext) {
        super(appContext);
        // Created before any step runs and passed to appContext, so the context has a failure set
        // from the start.
        failedIUs = new HashSet<IInstallableUnit>();
        appContext.setFailedIUs(failedIUs);
        clonedSessions = new ArrayList<SUMSession>();
    }
    
    /**
     * Delegates to the inherited overload with no progress monitor.
     */
    public ProvResponse.ResolvedTree resolveFixTree() {
        return resolveFixTree(null);
    }
    
    /**
     * Generates the provision plan based on the specified resolution tree.
     * 
     * 
     * @param monitor An eclipse specific progress monitor used to check for cancellation.
     * @return the resolution result.
     */    
    public ProvResponse.ProcessedTree processFixTree(IProgressMonitor monitor) {        
        logger.debug("->processFixTree"); //$NON-NLS-1$
        
        ProvResponse.ProcessedTree mainResponse = new ProvResponse.ProcessedTree();
        
        // The selection is stored first so that the response carries it even when a later step
        // fails and returns early.
        mainResponse.setResolvedFixes(selectedFixes);
        
        // Progress is reported in fixed chunks of 10, 10, 20, 20 and 9 between the steps. A step
        // that fails leaves the monitor short of the last chunks.
        monitor.worked(10);

        try {
            // The action type is recorded before any step, so the provision stats are typed even
            // if the first step fails.
            appContext.getProvisionStats().setProvisionType(appAction);
            
            // Script creation downloads and installs nothing: the selected fixes go to the
            // processed tree as they resolved, for the script to record.
            if (appAction == AppAction.CREATE_SCRIPT) {
                provisionedFixTree = new FixTree(new FixGroupNode("All fixes")); //$NON-NLS-1$
                for (IFixEntryNode node : resolvedFixTree.getIndexedNodesWithoutGroups()) {
                    // Only selectable, available nodes that resolved directly or as dependants are
                    // cloned, and each is marked OK. The list excludes group nodes, so the new
                    // tree has only the root group and flat entries.
                    if (node.isSelectable() && node.isAvailable() && (node.getResolveStatus() == ResolveStatus.RESOLVED || node.getResolveStatus() == ResolveStatus.DEPENDANT)) {
                        provisionedFixTree.addClonedFixEntry(node).setProvisionResult(Status.OK_STATUS);
                    }
                }
                provisionedFixTree.refreshIndex();
                mainResponse.setFixTree(provisionedFixTree);
                mainResponse.setStatus(Status.OK_STATUS);
                return mainResponse;
            }
            
            // Handling special CD's if they are selected for uninstall
            IStatus statusSpecialCDs = handleSpecialCDsStep();
            if (!statusSpecialCDs.isOK()) {
                mainResponse.setStatus(statusSpecialCDs);
                return mainResponse;
            }
            
            // Does anything only with overinstall on and the INSTALL provision action; in every
            // other case it returns OK at once.
            IStatus statusOverinstallFixes = overinstallFixesStep(monitor);
            if (!statusOverinstallFixes.isOK()) {
                mainResponse.setStatus(statusOverinstallFixes);
                return mainResponse;
            }
            
            monitor.worked(10);
            
            IStatus statusDownloadFixes = downloadFixesStep(monitor);
            if (!statusDownloadFixes.isOK()) {
                mainResponse.setStatus(statusDownloadFixes);
                return mainResponse;
            }
            
            monitor.worked(20);
            
            // The custom install phases run here, and each unit's outcome is kept in sagContext
            // for the next step to read.
            IStatus statusExecuteProvision = executeProvisionActionStep(monitor);
            if (!statusExecuteProvision.isOK()) {
                mainResponse.setStatus(statusExecuteProvision);
                return mainResponse;
            }
            
            monitor.worked(20);
            
            // Commits the units that did not fail and rolls back the failed ones. Its status is
            // the one from the p2 profile update.
            IStatus statusRollbackFailed = rollbackFailedFixesStep(monitor);
            if (!statusRollbackFailed.isOK()) {
                mainResponse.setStatus(statusRollbackFailed);
                return mainResponse;
            }
            
            // Successful fixes are the selected ones minus failedIUs. At this point failedIUs
            // holds both the rolled back units and the partially installed ones.
            mainResponse.setSuccessfullyInstalled(selectedFixes, failedIUs);
            mainResponse.setInstallDir(installDir);
            mainResponse.setFixTree(provisionedFixTree);
            
            mainResponse.setStatus(Status.OK_STATUS);
            
            if (appContext.isSilentInstall()) {
                ManualInstructionsUtil.logFixesWithPostProvisioningInstructions(appContext, provisionedFixTree);
            }
            
            monitor.worked(9);
                        
        } catch (IllegalStateException ex) {
            String strMess = ex.getMessage();
            
            if (CoreUtil.isConcurentSUMInstrancesDetected(strMess)) {
            	mainResponse.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,
                        Messages.Multiple_Instances_of_Update_Manager, ex));
            } else {
                processExc(mainResponse, ex);
            }
        } catch (Exception ex) {
            processExc(mainResponse, ex);
        } finally {
            logger.debug("->processFixTree");
        }
        
        return mainResponse;
    }    
    
    /**
     * Asks for confirmation to shut down the runtime servers of the target and affected products.
     */    
    public IFixDialog.Response openDialogForShutdown() {
        logger.debug("->openDialogForShutdown"); //$NON-NLS-1$
        
        // Server names come from both the target products and the affected products of every unit
        // the plan adds. The set drops duplicates when several units touch the same server, and
        // blank names are skipped.
        IQueryResult<IInstallableUnit> result = plan.getAdditions().query(QueryUtil.createIUAnyQuery(), null);       
        
        // get the list of servers of product on site and we need shutdown, if we have more that one product find the every runtimerequired 
        Set<String> serversToShutdown = new HashSet<String>();
        for (IInstallableUnit iu : result) {
            Collection<IFixProduct> targetProducts = installation.getTargetFixProducts(iu);
            for (IFixProduct targetProduct : targetProducts) {
                String runtimeName = targetProduct.getRuntimeServerName();
                if (runtimeName != null && !runtimeName.trim().isEmpty()) {
                	serversToShutdown.add(targetProduct.getRuntimeServerName());
                }
            }
            
            Collection<IFixProduct> affectProducts = getAffectedProducts(iu);
            for (IFixProduct affectProduct : affectProducts) {
                String runtimeName = affectProduct.getRuntimeServerName();
                if (runtimeName != null && !runtimeName.trim().isEmpty()) {
                	serversToShutdown.add(affectProduct.getRuntimeServerName());
                }
            }
        }
        // if we have servers to display, display them before prompting for shutdown
        StringBuilder promptMessage = new StringBuilder();
        promptMessage.append(Messages.Core_Install_Shutdown_Prompt);
        
        // With no server to stop there is nothing to confirm, so OK is returned without opening a
        // dialog.
        if (serversToShutdown.isEmpty()) {
        	 logger.debug("<-openDialogForShutdown"); //$NON-NLS-1$
             return IFixDialog.Response.OK;
        }
        
        // Each server name goes on its own line after the prompt text. The dialog offers OK and
        // Cancel, and its silent-mode response is set to OK.
        if (!serversToShutdown.isEmpty()) {
            for (String server : serversToShutdown) {
                promptMessage.append(server);
                promptMessage.append('\n');
            }
            // The anonymous dialog overrides getMessage to return the built text. The builder is
            // effectively final, which lets the inner class capture it.
            CoreDialog dialog = new CoreDialog() {
            	@Override
            	public String getMessage() {
            		return promptMessage.toString();
            	}	
            };
            dialog.setType(IFixDialog.Type.OK_CANCEL);
            dialog.setSilentModeResponse(IFixDialog.Response.OK);
            IFixDialog.Response response = dialog.open();
            logger.debug("<-openDialogForShutdown"); //$NON-NLS-1$
            return response;
        }
        logger.debug("<-openDialogForShutdown"); //$NON-NLS-1$
        return IFixDialog.Response.OK;
    }
    
    public boolean isJustResolve(){
    	/* 
    	 * Going through the stack trace to detect if resolve action is called with just resolve.
    	 * If required this need to improve in future.
    	 */
    	StackTraceElement[] arrStackTrace = Thread.currentThread().getStackTrace();
    	// Returns true when any frame on the current thread's stack belongs to a method whose name
    	// starts with justResolve. The answer depends on the caller chain, not on session state.
    	for(StackTraceElement trc : arrStackTrace){
    		if(trc.getMethodName().startsWith("justResolve")){ //$NON-NLS-1$
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    public List<IInstallableUnit> getRepositoryCustomDiagnosers() {
        // Wraps the query result in a new list, so callers may change the list without affecting
        // the query. A unit matches when its custom diagnoser key property equals the string true.
        return new ArrayList<IInstallableUnit>(
                EquinoxUtils.createIUPropertyQuery("com.zallador.wm.customdiagnoser.key", "true", (IQueryable<IInstallableUnit>)srcMetaRepository)); //$NON-NLS-1$
    }
    
    public File acquireTempFile(String strPerfix, String strSuffix) throws IOException {
        File fileTmp = null;
        
        // File.createTempFile uses the default temp directory, needs a prefix of at least three
        // characters and uses .tmp when the suffix is null. deleteOnExit removes the file only
        // when the JVM exits normally.
        fileTmp = File.createTempFile(strPerfix, strSuffix);
        fileTmp.deleteOnExit();
        
        return fileTmp;
    }
    
    protected Set<IFixProduct> getFixesTargetProducts() {
        logger.debug("->getResolvedFixesProducts"); //$NON-NLS-1$
           
        // Keeps selectable entry nodes whose status is not UNRESOLVED, plus unresolved nodes that
        // are not imaged, and gathers the target products of their units. Collecting into a set
        // merges products shared by several fixes.
        return resolvedFixTree.getIndexedNodesWithoutGroups().stream()
                .filter(n -> n.isSelectable())
                .filter(n -> n.getResolveStatus() != ResolveStatus.UNRESOLVED || !n.isImaged())
                .map(n -> installation.getTargetFixProducts(n.getIU()))
                .flatMap(p -> p.stream())
                .collect(Collectors.toSet());      
    }
    
	protected Set<String> getPanelsListFromManifest(){
		logger.debug("->getPanelsListFromManifest"); //$NON-NLS-1$
		Set<String> panels = null;
        try {            
            panels = new HashSet<String>();
            String panelsCntProp;
            List<IFixEntryNode> nodes = resolvedFixTree.getIndexedNodesWithoutGroups();
            for (int i = 0; i < nodes.size(); i++) {
                IFixEntryNode node = nodes.get(i);
                ResolveStatus resolveStatus = node.getResolveStatus();
                // && binds tighter than ||, so this reads as (selectable, available and RESOLVED
                // or DEPENDANT) or (provision action UNINSTALL and node installed). The uninstall
                // branch does not look at selectability.
                if (node.isSelectable() && node.isAvailable()
                        && ((resolveStatus == ResolveStatus.RESOLVED || resolveStatus == ResolveStatus.DEPENDANT)) 
                            || provisionAction == ProvisionAction.UNINSTALL && node.isInstalled()) {
                    IInstallableUnit iu = node.getIU();
                    // the panels are stored as numbered properties, the count is given separately
                    panelsCntProp = iu.getProperty("com.zallador.wm.fix.panelsCnt");
                    // Panels are numbered from 1 up to the count. Example: panelsCnt of 2 reads
                    // panels.1 and panels.2. A count that is not an integer throws
                    // NumberFormatException out of this method, and the finally block still logs.
                    if (panelsCntProp != null && !panelsCntProp.trim().equals("")) { //$NON-NLS-1$
                        int panelsCnt = Integer.parseInt(panelsCntProp.trim());
                        for (int cnt = 1; cnt <= panelsCnt; cnt++) {
                            panels.add(iu.getProperty("com.zallador.wm.fix.panels." + cnt));
                        }
                    }
                }
            }
        } finally {
            logger.debug("<-getResolvedFixesProducts"); //$NON-NLS-1$
        }
        return panels;
    }
	
    
    protected Set<IFixProduct> getFixesAffectedProducts() {
        logger.debug("->getResolvedFixesProducts"); //$NON-NLS-1$
        
        // Uses the same node filter as getFixesTargetProducts, but the products come from each
        // unit's affected-products property through getAffectedProducts.
        return resolvedFixTree.getIndexedNodesWithoutGroups().stream()
                .filter(n -> n.isSelectable())
                .filter(n -> n.getResolveStatus() != ResolveStatus.UNRESOLVED || !n.isImaged())
                .map(n -> getAffectedProducts(n.getIU()))
                .flatMap(p -> p.stream())
                .collect(Collectors.toSet());   
    }
    
    public ProvResponse.Tree getFixTree(IProgressMonitor monitor) {
        logger.debug("->getFixTree");
        
        ProvResponse.Tree response = new ProvResponse.Tree();

        try {
            // Results of an earlier run are cleared first, so a rebuild does not leave a stale
            // resolved tree, provisioned tree or plan.
            resolvedFixTree = null;
            provisionedFixTree = null;
            plan = null;
            
            monitor.subTask("Constructing fix tree"); //$NON-NLS-1$
            logger.info("Constructing fix tree"); //$NON-NLS-1$

            IStatus status = null;
            FixTree temp = null;

            // The tree is built into a local variable, so fixTree keeps its previous value if
            // constructTree throws.
            temp = createFixTreeAndRoot();

            logger.console(Messages.Retrieving_Available_Fixes);

            status = constructTree(temp);
            
            if( status != null && status.isOK()) {
                fixTree = temp;
                
                // Index, relations and group selectability are refreshed once, after every node
                // has been added and before the tree goes into the response.
                fixTree.refreshIndex();
                fixTree.refreshRelation(appContext);
                fixTree.refreshGroupNodeSelectable();
                
                response.setFixTree(fixTree);
            }
            
            response.setStatus(status);
            
            logger.info("Completed constructing fix tree"); //$NON-NLS-1$

        } catch (Exception e) {
            logger.err(getClass(), e.getMessage(), e);
            appContext.setErrorFlag(true);

            // An exception without a message gets a fixed text, so the response status still says
            // where the failure happened.
            if (e.getMessage() == null) {
                Status status = new Status(IStatus.ERROR,
                        "com.zallador.fixinstall.core",
                        0, "Error occurred in getFixTree", e); //$NON-NLS-1$
                response.setStatus(status);
            } else {
                Status status = new Status(IStatus.ERROR,
                        "com.zallador.fixinstall.core",
                        0, e.getMessage(), e);
                response.setStatus(status);
            }
        } finally {
            logger.debug("<-getFixTree");
        }

        return response;
    } 

    // When can we uninstall a CD?
    // When all the fixes targeted to the product of that CD are uninstalled
    protected HashMap<String,Object> checkIfAllDiagnosersUninstalled(Collection<IInstallableUnit> modifiedList){
        // Returns a map whose status key holds an IStatus and whose patches key holds the matched
        // installed CDs, or null when none match. With no installed CDs, status is OK and patches
        // is null.
        IQueryResult<IInstallableUnit> installedCDs = profile.query(EquinoxUtils.createDiagnoserQuery(), null);
        HashMap<String,Object> returns = new HashMap<String,Object>();
        returns.put("patches", null); //$NON-NLS-1$
        if (installedCDs == null || installedCDs.isEmpty()) {
        	returns.put("status",Status.OK_STATUS); //$NON-NLS-1$
        	return returns;
        }           
        HashSet <String> matchedCDSet = new HashSet<String>();
        Set<IInstallableUnit> cds = new HashSet<IInstallableUnit>();
        for (IInstallableUnit modUnit : modifiedList) {
            // Each unit that is not itself a CD is matched against the installed CDs by an equal
            // targetProduct property. Every match is listed once by display name, id and version.
            if (!CoreUtil.isIUCustomDiagnoser(modUnit)){
                Set<IInstallableUnit> matchedCDs = EquinoxUtils.createIUPropertyQuery("com.zallador.wm.fix.targetProduct",
                        modUnit.getProperty("com.zallador.wm.fix.targetProduct"), installedCDs);
                if (matchedCDs == null || matchedCDs.isEmpty()) {
                    continue;
                } 
                
                for (IInstallableUnit cd : matchedCDs) {                	
                	matchedCDSet.add(cd.getProperty("com.zallador.wm.fix.displayName") + "(" + cd.getId() + " " + cd.getVersion() + ")");
                	cds.add(cd);
                }
                
                returns.put("patches", cds);
            }
        }
        IStatus status = Status.OK_STATUS;
        if (!matchedCDSet.isEmpty()) {
            StringBuilder errorMsg = new StringBuilder();
            for (String cdName : matchedCDSet) {
                errorMsg.append(cdName.trim()).append(", \r\n"); //$NON-NLS-1$
            }
            // Each name was followed by comma, space, CR and LF; deleting the last two characters
            // drops only the final CR LF. Example: "A(a 1), \r\nB(b 2), \r\n" becomes "A(a 1),
            // \r\nB(b 2), ".
            errorMsg.delete(errorMsg.length() - 2, errorMsg.length());           
            // With special handling for patches on, matched CDs do not block. The status stays OK
            // and the caller receives them under patches. Otherwise the error gets detailed code
            // 31.
            if(!Settings.isSpecialHandleForPatches()){            	
            	status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
                        NLS.bind(Messages.App_Cannot_Install_Fix_Before_Uninstalling_CD, errorMsg.toString()));
            	CoreUtil.markDetailedError(status, 31);
            }            
            returns.put("status", status);
        }
        returns.put("status",status);
        return returns;
    }
    
	protected void checkIfMultipleVersionsSelected(Collection<IInstallableUnit> modifiedList) {
        // A null list is rejected at once with a RuntimeException rather than being treated as
        // empty.
        if (modifiedList == null) {
            throw new RuntimeException("Problem occurred while checking selection of multiple versions of a fix"); //$NON-NLS-1$
        }
        ArrayList<IInstallableUnit> removeOlderIUs = new ArrayList<IInstallableUnit>();
                
        // Pairs with the same id keep the higher version and drop the lower one. Example: [X 1.0,
        // X 2.0]: at i=1, j=0 compares X 2.0 with X 1.0, so X 1.0 is queued for removal, its
        // available node is unselected and the X 2.0 node is selected.
        for (int i = 0; i < modifiedList.size(); i++) {
            IInstallableUnit iu = modifiedList.toArray(new IInstallableUnit[]{})[i];
            for (int j = 0; j < modifiedList.size() - 1; j ++) {
                IInstallableUnit nextIU = modifiedList.toArray(new IInstallableUnit[]{})[j];
                if (iu.getId().equals(nextIU.getId())) {
                    if (iu.getVersion().compareTo(nextIU.getVersion()) > 0) {
                        removeOlderIUs.add(nextIU);
                        manageNodeSelectMode(iu, nextIU);
                    }
                    else if (iu.getVersion().compareTo(nextIU.getVersion()) < 0) {
                        manageNodeSelectMode(nextIU, iu);
                        removeOlderIUs.add(iu);
                    }
                }
            }
        }
        // Removal waits until both loops are done, so the index-based scan works over an unchanged
        // list.
        modifiedList.removeAll(removeOlderIUs);
    }
    
    protected void loadDependentMap() {
        //Get all the IUs
        IQueryResult<IInstallableUnit> result = plan.getAdditions().query(QueryUtil.createIUAnyQuery(), null);
        // Needs a non-null plan. Each addition's requirements are matched in the source metadata
        // repository, not in the profile, so dependencies that are already installed are still
        // listed.
        for (IInstallableUnit iu : result.toUnmodifiableSet()) {
            Collection<IRequirement> requirements = iu.getRequirements();
            Set<IInstallableUnit> totalDep = new HashSet<IInstallableUnit>();
            for (IRequirement requirement : requirements) {
                IQuery<IInstallableUnit> query = QueryUtil.createMatchQuery(requirement.getMatches(), new Object[0]);
                IQueryResult<IInstallableUnit> result1 = srcMetaRepository.query(query, null) ;
                // createLatestIUQuery keeps the highest version for each id, so several versions
                // that satisfy one requirement count once.
                result1 = result1.query(QueryUtil.createLatestIUQuery(), null);
                Set<IInstallableUnit> depSet = result1.toUnmodifiableSet();
                totalDep.addAll(depSet);
            }
            dependentFixMap.put(iu, totalDep);
        }
    }
    
    protected void loadRollbackMap() {
        // Every key of dependentFixMap starts with an empty set. A dependency that is not a plan
        // unit has no entry, and the null check below skips it.
        initializeRollbackMap();
        Set<IInstallableUnit> units = dependentFixMap.keySet();
        for (IInstallableUnit unit : units) {
            Collection<IInstallableUnit> dependents = dependentFixMap.get(unit);
            
            for (IInstallableUnit nextDepUnit : dependents) {
                // Example: dependentFixMap {A: {B, C}, B: {}} with C outside the plan gives
                // rollbackMap {A: {}, B: {A}}, because C has no entry.
                if (rollbackMap.get(nextDepUnit) !=  null) {
                    rollbackMap.get(nextDepUnit).add(unit);
                }
            }
        }
    }
    
    /**
     * Merges source2 into a copy of source1 and returns the resulting map
     */
	protected Map<String, Collection<String>> mergeMaps(Map<String, Collection<String>> source1,
			Map<String, Collection<String>> source2) {

		Map<String, Collection<String>> result = new HashMap<String, Collection<String>>();

		// Keys found only in source2 get a new HashSet. For keys present in both maps, source2's
		// values are added into the collection taken from source1. Example: {a:[x]} merged with
		// {a:[y], b:[z]} gives {a:[x,y], b:[z]}.
		result.putAll(source1);
		Iterator<Map.Entry<String, Collection<String>>> source2Iterator = source2.entrySet().iterator();
		while (source2Iterator.hasNext()) {
			Map.Entry<String, Collection<String>> cSource2MapEntry = source2Iterator.next();
			Collection<String> cResultValue = result.get(cSource2MapEntry.getKey());
			if (null == cResultValue) {
				cResultValue = new HashSet<String>();
				result.put(cSource2MapEntry.getKey(), cResultValue);
			}
			cResultValue.addAll(cSource2MapEntry.getValue());
		}
		return result;

	}
    
    protected IStatus checkForRequireSUMBuild(Collection<IInstallableUnit> fixesToInstall) {
        logger.debug("->checkForRequireSUMBuild"); //$NON-NLS-1$
        Map<IInstallableUnit, Version> unStatisfiedIUs = new HashMap<IInstallableUnit, Version>();
        
        String appInfoServiceVersion = appContext.getAppInfoService().getVersion();
        logger.debug("Update Manager version : " + appInfoServiceVersion);
        
        // Units with no requireSUMBuild property, or a blank one, have no minimum build and are
        // skipped.
        for (IInstallableUnit iu : fixesToInstall) {
            String reqVersion = iu.getProperty("com.zallador.wm.fix.requireSUMBuild");
            if(reqVersion == null || reqVersion.trim().isEmpty()){
                continue;
            }
            
            try {                
                // A required build that the compatibility check rejects, or that makes it throw,
                // counts as unsatisfied. In silent mode a parse failure is also marked as a
                // detailed error.
                if(!CoreUtil.isVersionCompatible(reqVersion, appInfoServiceVersion)){
                    unStatisfiedIUs.put(iu, Version.create(reqVersion));
                }                
            } catch (Exception e) {             
                logger.error("Couldn't parse SUM build number", e); //$NON-NLS-1$
                if (appContext.isSilentInstall()) {
                    CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 
                            "Couldn't parse SUM build number", e), -1);
                }
                unStatisfiedIUs.put(iu, Version.create(reqVersion));
            }
        }

        if (!unStatisfiedIUs.isEmpty()) {
                              
            StringBuilder buf = new StringBuilder();
            buf.append(Messages.Core_LatestSUM_Required);

            // Each unsatisfied unit adds one line such as "fixA_1.0.0 requires SUM 2.0.0". In
            // silent mode the combined error gets detailed code 30.
            for (Map.Entry<IInstallableUnit, Version> entry : unStatisfiedIUs.entrySet()) {
                IInstallableUnit iu = entry.getKey();
                Version version = entry.getValue();
                buf.append(iu.getId()).append('_').append(iu.getVersion().toString()).append(" requires ")
                        .append("SUM ").append(version.toString()).append('\n');
            }

            Status status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", buf.toString());

            if (appContext.isSilentInstall()) {
                CoreUtil.markDetailedError(status, 30);
            }

            logger.debug("<-checkForRequireSUMBuild"); //$NON-NLS-1$
            return status;
        }
        
        logger.debug("<-checkForRequireSUMBuild"); //$NON-NLS-1$
        return Status.OK_STATUS;
    }
    
    /**
     * Called by rollbackFailedFixesStep with the current action, after every resolved node has its
     * provision result in the provisioned tree.
     */
    protected abstract void storeReadmeFiles(AppAction action);

    
    /**
     * Uninstalls the special CDs before the installation, if special handling for patches is enabled.
     */
    private IStatus handleSpecialCDsStep() {
        // 1. first uninstall special CDs if any?
        IStatus status = Status.OK_STATUS;
        // Runs only with special patch handling on and a non-empty specialCDs. Both start flags
        // are set to false and appContext is told which CDs are special for the length of the
        // uninstall. Both are reset below whatever status the uninstall returns.
        if(Settings.isSpecialHandleForPatches() && !specialCDs.isEmpty()){
            logger.debug("specialHandleForPatches is " + Settings.isSpecialHandleForPatches() //$NON-NLS-1$
                    + " and uninstall will be performed for: "); //$NON-NLS-1$
            // special treatment for CCE & SPM if required(case specialHandleForCorrections=true)
            System.setProperty("START_UPDATED_SPM", "false"); //$NON-NLS-1$
            System.setProperty("START_UPDATED_CCE", "false"); //$NON-NLS-1$
            appContext.setCdsWithSpecialHandle(specialCDs);
            
            // A separate plan made from the current profile that only removes the special CDs. The
            // session plan is not touched.
            IProvisioningPlan plan = engine.createPlan(profile, context);
            
            for(IInstallableUnit cd : specialCDs){
                plan.removeInstallableUnit(cd);
                logger.debug(cd.getId() + "_" + cd.getVersion()); //$NON-NLS-1$
            }
            
            status = performUninstallPlan(plan);
            
            // roll back changes to defaults
            appContext.setCdsWithSpecialHandle(null);           
            Settings.startSPMandCCE();
            
            if (!status.isOK()) {
                logger.error(getClass(), status);
                if (appContext.isSilentInstall()) {
                    CoreUtil.markDetailedError(status, -1);
                }
            } else {
                logger.debug("Support Patches are uninstalled"); //$NON-NLS-1$
            }
        }
        return status;
    }
    
    /**
     * In case overinstall is selected, removes the already installed entries of the selected fixes from the profile.
     */
    private IStatus overinstallFixesStep(IProgressMonitor monitor) {
        if (appContext.isOverinstall() && provisionAction == ProvisionAction.INSTALL) {
            try {
                boolean flag = false;
                
                // planTemp starts from the profile and receives only removals, one for each plan
                // addition already in the profile.
                IProvisioningPlan planTemp = engine.createPlan(profile, context);
                
                IQueryable<IInstallableUnit> queryable = plan.getAdditions();
                IQueryResult<IInstallableUnit> result = queryable.query(QueryUtil.ALL_UNITS, null);
                Iterator<IInstallableUnit> iterator = result.iterator();
                
                while (iterator.hasNext()) {
                    IInstallableUnit iu = iterator.next();
                    IQuery<IInstallableUnit> query = QueryUtil.createIUQuery(iu.getId(), iu.getVersion());
                    monitor.subTask("Querying profile"); //$NON-NLS-1$
                    // The additions are checked one by one, and each IU already in the profile
                    // with the same id and version is added to the removal plan.
                    if (profile.query(query, monitor).iterator().hasNext()) {
                        if (planTemp == null) {
                            throw new IllegalStateException("planTemp is null. This should not happen!"); //$NON-NLS-1$
                        }
                        planTemp.removeInstallableUnit(iu);
                        flag = true;
                    }
                }

                    // The matched IUs are uninstalled together once all additions are checked.
                    if (flag) {
                        // The removal runs the custom uninstall phases with a cloned context set
                        // to UNINSTALL, so sagContext keeps its install action. p2 then applies
                        // the uninstall and property phases to the profile.
                        SAGProvContext tempContext = sagContext.cloneMe();
                        tempContext.setProvisionAction(ProvisionAction.UNINSTALL);
                        //perform uninstall plan
                        sagProvEngine.execute(planTemp, getUninstallPhases(), tempContext, new NullProgressMonitor());
                        IPhaseSet phaseSet = PhaseSetFactory.createPhaseSetIncluding(new String[]{PhaseSetFactory.PHASE_UNINSTALL, PhaseSetFactory.PHASE_PROPERTY});
                        IStatus stat = engine.perform(planTemp, phaseSet, new NullProgressMonitor());
                        // A failed p2 removal is logged, and marked in silent mode, but does not
                        // stop the install: the step still returns OK.
                        if (!stat.isOK()) {
                            logger.error(getClass(), stat);
                            if (appContext.isSilentInstall()) {
                                CoreUtil.markDetailedError(stat, -1);
                            }
                        }                       
                    }
                    planTemp = null;
            } catch (RuntimeException e) {
                logger.error("Error while removing the existing fix entries for overinstall", e);    //$NON-NLS-1$
                if (appContext.isSilentInstall()) {
                    String strProp = System.getProperty("SUM.ExitCode");
                    int iExitCode = Integer.parseInt(strProp);
                    if (10 == iExitCode) {
                        throw e;
                    }
                }
            } catch (Exception ex) {
                String msg = "Error while removing the existing fix entries for overinstall"; //$NON-NLS-1$
                logger.error(msg, ex);
                return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", msg);               
            }
        }
        return Status.OK_STATUS;
    }    
    
    protected IStatus downloadFixesStep(IProgressMonitor monitor) {
        monitor.subTask("Processing selected fixes");  //$NON-NLS-1$
        
        // Processing an unresolved tree is refused with an error, before the provisioned tree is
        // reset.
        if (!resolvedFixTree.isResolved()) {
            return new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
                    "GUI or cmdline not to request for processing tree when the tree status is unresolved"); //$NON-NLS-1$
        }

        FixProgressMonitor.setShowInformation(false);
        
        try {
            logger.info("Start provisioning operation for the selected fixes"); //$NON-NLS-1$
            // initialize the provisioned fix tree to save the result
            FixGroupNode root = new FixGroupNode("All fixes"); //$NON-NLS-1$
            // Recreated empty here and filled by rollbackFailedFixesStep. If the download fails,
            // the empty tree remains.
            provisionedFixTree = new FixTree(root);

            IStatus status = null;            

            String operation = "Downloading fixes...please wait..."; //$NON-NLS-1$
            monitor.subTask(operation);
            logger.info(operation);
            logger.console(operation);

            long startTime = System.currentTimeMillis();

            // Only collect plan is sent to the p2 engine
            logger.info("Send the p2 plan to P2 engine for download"); //$NON-NLS-1$

            // Only the p2 collect phase runs, which fetches the artifacts without changing the
            // profile. The monitor's fix count is the number of plan units in dependentFixMap.
            FixProgressMonitor.setNumberOfFixes(dependentFixMap.size());            
            IPhaseSet phaseSet = PhaseSetFactory.createPhaseSetIncluding(new String[]{ PhaseSetFactory.PHASE_COLLECT});
            status = engine.perform(plan, phaseSet, monitor);

            long endTime = System.currentTimeMillis();
            logger.info("Download completed. Time taken " + (endTime - startTime) + " ms");
            
            // On a checksum mismatch validateDownloads throws ProvisionException, which the
            // generic handler below turns into an error status through CoreUtil.processExc.
            if (appContext.isChecksumEnabled()) {
                validateDownloads(plan);
            }
            
            // Retries happen only when CoreUtil.isSagInternalTesting is true: up to three more
            // collect attempts after waits of 1, 2 and 3 seconds, stopping at the first OK.
            if (status != null && !status.isOK() && CoreUtil.isSagInternalTesting(logger)) {
                for (int i = 1; i <= 3; i++) {
                    Thread.sleep(1000 * i);
                    logger.error("Download failed."); //$NON-NLS-1$
                    if (status != null) {
                        logger.error("Status message - " + status != null ? status.getMessage() : ". Status exception - " + status.getException());
                    }
                    logger.error("Retry attempt(" + i + ") to download the fixes (only for internal testing)."); //$NON-NLS-1$
                    phaseSet = PhaseSetFactory.createPhaseSetIncluding(new String[] { PhaseSetFactory.PHASE_COLLECT });
                    status = engine.perform(plan, phaseSet, monitor); //try download again!
                    if (status != null && status.isOK()) {
                        break;
                    }
                }
            }

            if (status != null && !status.isOK()) {
                logger.error("Download failed"); 
                logger.error(getClass(), status, true);
                if (appContext.isSilentInstall()) {
                    // In silent mode the returned status is rebuilt with code 0 and no exception
                    // before it is marked as a detailed error.
                    status = new Status(status.getSeverity(), status.getPlugin(), 0, status.getMessage(), null);
                    CoreUtil.markDetailedError(status, -1);
                }               
                return status;                
            } 
                    
            logger.info("Download completed successfully");
            
            // Only the three install actions log the processed fix contents and hand the current
            // rollbackMap to sagContext. Other actions return OK without doing so.
            if (appAction == AppAction.INSTALL_ONLINE
                    || appAction == AppAction.INSTALL_IMAGE
                    || appAction == AppAction.INSTALL_SCRIPT) {
                localStore.logProcessedFixContents(plan, agent, logger);
                sagContext.setRollbackMap(rollbackMap);
            }  
            
            return Status.OK_STATUS;
        } catch (IllegalStateException ex) {
            Settings.startSPMandCCE(); // not to lead to special cum handling due to downloading error                

            String strMess = ex.getMessage();
            
            if (CoreUtil.isConcurentSUMInstrancesDetected(strMess)) {
                return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,
                        Messages.Multiple_Instances_of_Update_Manager, ex);
            } else {
                appContext.setErrorFlag(true);
                return CoreUtil.processExc(ex, appContext);
            }
        } catch (Exception ex) {
            appContext.setErrorFlag(true);
            return CoreUtil.processExc(ex, appContext);
        } 
    }
    
    /**
     * Runs the SAG install phases for the current plan and prints the completion message.
     */
    protected IStatus executeProvisionActionStep(IProgressMonitor monitor) {
        return executeProvisionActionStep(monitor, true);
    }
    
    /**
     * Runs the SAG install phases for the current plan.
     * 
     * @param printCompleted whether the completion message is printed
     */
    protected IStatus executeProvisionActionStep(IProgressMonitor monitor, boolean printCompleted) {
        
        try {            
            String actionMsg = null;
            String loggerMsg = null;
            
            SAGProvPhase[] sagPhases = null;
            
            // Runs the eight phases from getInstallPhases on the session plan with the shared
            // sagContext. rollbackFailedFixesStep later reads each unit's outcome from that
            // context.
            actionMsg = "Start installing the fixes...";
            loggerMsg = "Send the p2 plan to SAG engine for installation"; //$NON-NLS-1$
            sagPhases = getInstallPhases();
            
            monitor.subTask(actionMsg);
            logger.console(actionMsg);
            logger.info(loggerMsg);
            sagProvEngine.execute(plan, sagPhases, sagContext, monitor);
            
            // The 100% line is printed only if the engine has not printed it yet. " completed" is
            // printed in both cases.
            if(printCompleted){
                if (!sagContext.isCompleteMessagePrinted()) {
                    logger.console("Completed : 100% of 100%");
                    monitor.subTask("Completed : 100% of 100%");
                }
                logger.console(" completed");
                monitor.subTask(" completed");
            }
            return Status.OK_STATUS;            
        } catch (IllegalStateException ex) {
            String strMess = ex.getMessage();
            if (CoreUtil.isConcurentSUMInstrancesDetected(strMess)) {
                return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,
                        Messages.Multiple_Instances_of_Update_Manager, ex);
            } else {
                return CoreUtil.processExc(ex, appContext);
            }            
        } catch (FileNotFoundException e) {
            String strMess = e.getMessage();
            String message = "Error occurred in processFixTreeStep2 (session install 1) ";
            // Example: for the IMAGE action, with an exception message that contains the
            // file-in-use text after its first character, the hint to close other instances
            // replaces the generic message.
            int iIndexOf = strMess.indexOf("The process cannot access the file because it is being used by another process");
            if (iIndexOf > 0 && provisionAction == ProvisionAction.IMAGE) {
                message = "Please close all the other SUM instances and anything that might use the image file";
            }
            appContext.setErrorFlag(true);
            logger.error(message, e);     
            return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, message, e);  
        } catch (Exception ex) {
            // When the run was started from SPM, Settings.startSPMandCCE is called before the
            // error status is returned.
            if(Settings.isRunFromSPM()){
                Settings.startSPMandCCE();
            }
            appContext.setErrorFlag(true);
            String message = "Error occurred in processFixTreeStep2 (session install 2): " + ex.getMessage();
            logger.error(message, ex);
            return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, message, ex);           
        }
    }
    
    protected IStatus rollbackFailedFixesStep(IProgressMonitor monitor) {
        
        // Tracks the unit being processed in each loop, so the generic handler can name it in the
        // log.
        IInstallableUnit iuLastUsed = null;
        
        try {
            
            // The plan additions are read once into this set. The session plan is replaced below,
            // so every later loop works from this snapshot.
            Set<IInstallableUnit> provisionIUs = plan.getAdditions().query(QueryUtil.createIUAnyQuery(), null).toSet();
            
            for (IInstallableUnit iu : provisionIUs) {
                iuLastUsed = iu;
                FixProvStatus provStatus = sagContext.getProvStatus(iu);
                // A unit without a status is not counted as failed here; it shows up as failed
                // only in the provision stats further down.
                if (provStatus != null) {
                    if (!provStatus.isOK()) {
                        failedIUs.add(iu);
                    }
                    if (logger != null) {
                        provStatus.logStatus(logger);
                    }
                }
            }

            appContext.setFailedIUs(failedIUs);
            
            // create new plan to plant changes done by ActionHandlers on the target profile 
            plan = null;
            
            // The new plan holds only the units that did not fail, together with the profile
            // properties the install phases gathered for them in sagContext.
            plan = engine.createPlan(profile, context);
            
            for (IInstallableUnit iu : provisionIUs) {
                iuLastUsed = iu;
                if (!failedIUs.contains(iu)) {
                    logger.info(SUM_INFO_ADDING_TO_PLAN_IU + iu);
                    plan.addInstallableUnit(iu);

                    // Target profiles: when the first key of the already targeted map contains
                    // '/', old and new maps are merged; otherwise the new map replaces the old
                    // one. Only that one key is examined for the whole map.
                    Map<String, Collection<String>> newTargetProfiles = sagContext.getOSGIFixesTargetProfilesNew(iu);
                    if (newTargetProfiles != null && !newTargetProfiles.isEmpty()) {
                        Map<String, Collection<String>> alreadyTargetedProfiles = sagContext
                                .getOSGIFixesTargetProfilesAlready(iu);

                        String targetProfilesList = null;
                        
                        if (null != alreadyTargetedProfiles && !alreadyTargetedProfiles.isEmpty()) {
                            // as for now we are doing only replace, therefore the keys are exactly the
                            // finest granularity needed here (simple,featured or modular)
                            // with no need to check difference between new and existing
                            String randomAlreadyTargetedProfileKey = alreadyTargetedProfiles.keySet().iterator().next();
                            if (randomAlreadyTargetedProfileKey.contains("/")) {
                                targetProfilesList = mapToString(
                                        mergeMaps(alreadyTargetedProfiles, newTargetProfiles), ";", ":");
                            } else {
                                targetProfilesList =  mapToString(newTargetProfiles, ";", ":");
                            }
                        } else {
                            targetProfilesList =  mapToString(newTargetProfiles, ";", ":");
                        }
                                       
                        plan.setInstallableUnitProfileProperty(iu, "targetProfiles", targetProfilesList);
                    }

                    // Patched profiles are merged with existing ones whenever any exist. Unlike
                    // target profiles and match expressions, no '/' test is made.
                    Map<String, Collection<String>> newPatchedProfiles = sagContext.getOSGIFixesPatchedProfilesNew(iu);
                    if (newPatchedProfiles != null && !newPatchedProfiles.isEmpty()) {
                        Map<String, Collection<String>> alreadyPatchedProfiles = sagContext
                                .getOSGIFixesPatchedProfilesAlready(iu);

                        String patchedProfilesList = null;
                        if (null != alreadyPatchedProfiles && !alreadyPatchedProfiles.isEmpty()) {
                            patchedProfilesList = mapToString(mergeMaps(alreadyPatchedProfiles, newPatchedProfiles) , ";", ":");
                        } else {
                            patchedProfilesList = mapToString(newPatchedProfiles, ";", ":");
                        }                       
                        plan.setInstallableUnitProfileProperty(iu, "patchedProfiles", patchedProfilesList);
                    }

                    Map<String, Collection<String>> newIUsMatchExpressions = sagContext
                            .getOSGIFixesMatchingExpressionsNew(iu);
                    // Match expressions follow the same rule as target profiles: merge only when
                    // the first existing key contains '/', otherwise replace.
                    if (newIUsMatchExpressions != null && !newIUsMatchExpressions.isEmpty()) {
                        Map<String, Collection<String>> existingIUsMatchExpressions = sagContext
                                .getOSGIFixesMatchingExpressionsAlready(iu);

                        String iUsMatchExpressions = null;
                        if (null != existingIUsMatchExpressions && !existingIUsMatchExpressions.isEmpty()) {
                            String randomExistingIUMatchExpression = existingIUsMatchExpressions.keySet().iterator()
                                    .next();
                            if (randomExistingIUMatchExpression.contains("/")) {
                                iUsMatchExpressions = mapToString(
                                        mergeMaps(existingIUsMatchExpressions, newIUsMatchExpressions), ";", ":");
                            } else {
                                iUsMatchExpressions = mapToString(newIUsMatchExpressions, ";", ":");
                            }
                        } else {
                            iUsMatchExpressions = mapToString(newIUsMatchExpressions, ";", ":");
                        }

                        plan.setInstallableUnitProfileProperty(iu, "matchExpressions",
                                iUsMatchExpressions);
                    }

                    // patched features are handled initially and filled only during the patch
                    plan.setInstallableUnitProfileProperty(iu, "featurePatches", null);

                    // The install time is the moment the plan is assembled, not the moment p2
                    // performs it.
                    plan.setInstallableUnitProfileProperty(iu, "installTimestamp",
                            String.valueOf(System.currentTimeMillis()));
                }
            }
            
            IStatus status = null;
            
            // When only the launcher image is built, this returns OK. The profile update, audit,
            // stats, rollback and post-commit steps below are all skipped.
            if (appContext.isOnlyLauncherImage()) {
                return Status.OK_STATUS;
            }           
            
            // Only the property and install phases run, since the artifacts were already collected
            // and the custom phases already ran. This call records the surviving units and their
            // properties in the profile.
            status = p2PlanToP2Engine(new String[]{PhaseSetFactory.PHASE_PROPERTY, PhaseSetFactory.PHASE_INSTALL});

            // Every resolved, selectable, available node gets one clone in the provisioned tree,
            // reusing an existing clone for the same unit, with an OK or ERROR result and a
            // matching audit event.
            List<IFixEntryNode> nodes = resolvedFixTree.getIndexedNodesWithoutGroups();

            logger.info("Completed provisioning operation for the selected fixes: " + nodes);          
            
            for (int i = 0; i < nodes.size(); i++) {
                IFixEntryNode node = nodes.get(i);
                ResolveStatus resolveStatus = node.getResolveStatus();  
                if (node.isSelectable() && node.isAvailable() && (resolveStatus == ResolveStatus.RESOLVED || resolveStatus == ResolveStatus.DEPENDANT) ) {
                    // where we reach this place in the code, we must have installed
                    // dependants if any
                    // the resolved fix tree doesn't take into account dependants status
                    // it resolves for each node and saves @ResolveStatus
                    // check if related with failed iu
                    FixEntryNode clone = (FixEntryNode) provisionedFixTree.findNodeByIU(node.getIU());
                    if (clone == null) {
                        clone = provisionedFixTree.addClonedFixEntry(node);
                    }
                    AuditingEvent event = null;
                    // failedIUs still holds the partially installed units here, so they are
                    // audited as INSTALL_FAILED even though they are not rolled back.
                    if (!failedIUs.contains(node.getIU())) { 
                        clone.setProvisionResult(Status.OK_STATUS);
                        event = new AuditingEvent(profile, clone.getIU(), AuditingEvent.Type.INSTALLED);
                    } else {
                        clone.setProvisionResult(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error"));
                        event = new AuditingEvent(profile, clone.getIU(), AuditingEvent.Type.INSTALL_FAILED);
                    }      

                    logger.audit(event);
                }
            }
            storeReadmeFiles(appAction);

            // The stats have three outcomes: a unit with no status fails with an extra "not
            // executed" error, an OK status passes, and any other status fails and is added as an
            // error.
            ProvisionStats provisionStats = appContext.getProvisionStats();
            for (IInstallableUnit iu : provisionIUs) {
                iuLastUsed = iu;
                FixProvStatus provStatus = sagContext.getProvStatus(iu);
                if (provStatus == null) {
                    provisionStats.failProvision(iu.getId(), iu.getVersion().toString());
                    logger.err(getClass(), "SUM_ERROR> NOT EXECUTED ACTIONS FOR IU:" + iu.getId() + " "
                            + iu.getVersion().toString()); //$NON-NLS-1$
                    provisionStats.addError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
                            "Error not executed actions for iu: " + iu.getId() + " " + iu.getVersion().toString()));
                } else if (provStatus.isOK()) {
                    provisionStats.passProvision(iu.getId(), iu.getVersion().toString());
                } else {
                    provisionStats.failProvision(iu.getId(), iu.getVersion().toString());
                    provisionStats.addError(provStatus);
                }
            }

            List<IInstallableUnit> partiallyInstalledIUs = new ArrayList<IInstallableUnit>();
            // Partially installed units are taken out of failedIUs before the rollback so they are
            // not uninstalled. The iterator's remove lets the set change while it is walked.
            synchronized (failedIUs) { 
                // partially installed fixes during this provision operation           
                Iterator<IInstallableUnit> it = failedIUs.iterator();
                while (it.hasNext()) {
                    IInstallableUnit unit = it.next();
                    iuLastUsed = unit;
                    if(CoreUtil.isNotUninstallable(unit)){
                        partiallyInstalledIUs.add(unit);
                        it.remove();
                        
                    }
                }
            }
            
            // Partially installed units are listed on the console and in the log, and a detailed
            // error is marked, but the method goes on.
            if (!partiallyInstalledIUs.isEmpty()) {
                String errMsg = "Update Manager could only partially install the fixes listed below. Call Software AG Global Support.";
                logger.console(errMsg);
                logger.console("##########################################");
                logger.info(errMsg);
                logger.info("##########################################");
                for (IInstallableUnit unit : partiallyInstalledIUs) {
                    logger.console(unit.getId() + " " + unit.getVersion().toString());
                    logger.info(unit.getId() + " " + unit.getVersion().toString());
                }
                logger.console("##########################################");
                logger.info("##########################################");
                CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core",errMsg), -1);
            }
            
            // If there are some failed iu's, perform uninstall plan to rollback the failed fixes      
            if (!failedIUs.isEmpty()) {
                // The rollback plan starts from the profile as it is after the commit and removes
                // each remaining failed unit.
                IProvisioningPlan rollbackPlan = engine.createPlan(profile, context);
                String failedFixes = "The following fixes failed to install";
                logger.console(failedFixes);
                logger.console("##########################################");
                logger.info(failedFixes);
                logger.info("##########################################");
                for (IInstallableUnit unit : failedIUs) {
                    iuLastUsed = unit;
                    rollbackPlan.removeInstallableUnit(unit);
                    logger.info(unit.getId() + " " + unit.getVersion().toString());
                    logger.console(unit.getId() + " " + unit.getVersion().toString());
                }

                // An uninstall instruction writer is fetched from sagContext and written for each
                // failed unit before the custom uninstall phases run.
                for (IInstallableUnit iu : failedIUs) {
                    UnInstallInstructionWriter writer = sagContext.getInstructionWriter(iu);
                    writer.write();
                }

                String rollBackFixes = "Rolling back the failed fixes";
                logger.console("##########################################");
                logger.console(rollBackFixes);
                logger.info("##########################################");
                logger.info(rollBackFixes);
                SAGProvContext rollbackContext = sagContext.cloneMe();
                rollbackContext.setProvisionAction(ProvisionAction.UNINSTALL);
                sagProvEngine.execute(rollbackPlan, getUninstallPhases(), rollbackContext, monitor);
                IPhaseSet phaseSet = PhaseSetFactory.createPhaseSetIncluding(new String[] {
                        PhaseSetFactory.PHASE_UNINSTALL, PhaseSetFactory.PHASE_PROPERTY });
                // A failed p2 rollback is logged, and marked in silent mode, but does not change
                // this method's return value.
                IStatus stat = engine.perform(rollbackPlan, phaseSet, new NullProgressMonitor());
                if (!stat.isOK()) {
                    logger.error(getClass(), stat);
                    if (appContext.isSilentInstall()) {
                        CoreUtil.markDetailedError(stat, -1);
                    }
                }
                logger.info("Rolled back the fixes");
                logger.console("Rolled back the fixes");
                // Statuses are read from rollbackContext, the clone that ran the uninstall, not
                // from sagContext.
                for (IInstallableUnit iu : failedIUs) {
                    iuLastUsed = iu;
                    FixProvStatus provStatus = rollbackContext.getProvStatus(iu);
                    provStatus.logStatus(logger);
                }

            }           
            
            // Partially installed units rejoin failedIUs, so processFixTree leaves them out of the
            // successfully installed list.
            failedIUs.addAll(partiallyInstalledIUs);
            
            logger.console("Starting post commit actions.");
            // The post-commit phase runs on the new plan, which holds only units that did not
            // fail, with the original sagContext.
            SAGProvPhase[] sagPhases = new SAGProvPhase[1];
            sagPhases[0] = new SAGPostCommitPhase(agent);
            sagProvEngine.execute(plan, sagPhases, sagContext, monitor);
            logger.console("Completed post commit actions.");

            provisionedFixTree.refreshIndex();
            
            // The result is the profile update status. Rollback and post-commit outcomes do not
            // change it.
            return status;
        } catch (IllegalStateException ex) {
            String strMess = ex.getMessage();
            if (CoreUtil.isConcurentSUMInstrancesDetected(strMess)) {
                return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,
                        Messages.Multiple_Instances_of_Update_Manager, ex);
            } else {
                return CoreUtil.processExc(ex, appContext);
            }            
        } catch (Exception ex) {
            if(Settings.isRunFromSPM()){
                Settings.startSPMandCCE();
            }
            StringBuilder message = new StringBuilder(37);
            message.append("Error occurred in processFixTreeStep3"); //$NON-NLS-1$
            if(ex.getMessage() != null){
                message.append(ex.getMessage());
            }
            appContext.setErrorFlag(true);
            
            // iuLastUsed is null only if the exception came before the first loop started, in
            // which case the log names no unit.
            if (iuLastUsed == null) {
                logger.error(message.toString(), ex);
            } else {
                logger.error("Exception processing iu:" + iuLastUsed.getId() + " " + iuLastUsed.getVersion() + " . " + message, ex);
            }
            
            return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, message.toString(), ex);         
        }
    }
    
    private FixTree createFixTreeAndRoot() {
        IFixNode root = new FixGroupNode("All fixes"); //$NON-NLS-1$
        // The root group is selectable and starts unselected. Groups below it are looked up
        // through getGroupNode from each unit's display group tokens.
        root.setSelectable(true);
        root.setSelectMode(SelectMode.NOT_SELECTED);
        return new FixTree(root);
    }
    
    private IStatus constructTree(FixTree tree) throws Exception {
        logger.debug("->constructTree"); //$NON-NLS-1$
        IStatus status = null;

        try {
            // Installed units are read and given to appContext first, because the available fixes
            // below are computed against this collection.
            installedIUs = getInstalledIUs();
            appContext.setInstalledIUs(installedIUs);

            // The installed diagnosers are added to the installed IUs as well
            Collection<IInstallableUnit> installedDiagnosers = EquinoxUtils.getInstalledDiagnosers(profile);
            //include selected CD's if any
            if (appContext.isSilentInstall()) {
                // In silent mode, CDs are matched by id, underscore and version against the script
                // list, for example an id x with version 1.0.0 matches "x_1.0.0".
                Collection<String> scriptDiagnosers = appContext.getScriptSelectedFixes().getCdsToInclude();
                List<IInstallableUnit> selectedDiagnosers = new ArrayList<IInstallableUnit>();
                for(IInstallableUnit diagnoser : installedDiagnosers){
                    if(scriptDiagnosers.contains(diagnoser.getId() + "_" + diagnoser.getVersion())){
                        selectedDiagnosers.add(diagnoser);
                    }
                }
                installedIUs.addAll(selectedDiagnosers);
            }
            installedIUs.addAll(installedDiagnosers);
            
            Map<String,IInstallableUnit> osgiFixesToReinstall = new HashMap<String,IInstallableUnit>();
            // Installed units get entries only when installed fixes are not ignored. Each goes
            // under the group path from its displayGroupName, or UnAssociated when the property is
            // missing.
            if (!appContext.isIgnoreInstalledInTree()) {
                for (IInstallableUnit unit : installedIUs) {
                    String groupString = unit.getProperty("com.zallador.wm.fix.displayGroupName");

                    if (groupString == null) {
                        groupString = "UnAssociated";
                    }

                    String[] groupsArray = CoreUtil.getTokens(groupString, '.', '\\');

                    FixGroupNode parent = (FixGroupNode) tree.getGroupNode(groupsArray);

                    FixEntryNode entryNode = new FixEntryNode(unit, FixUnitState.INSTALLED);

                    applyInstalledEntryNodeStatus(entryNode,unit);

                    parent.addChild(entryNode);
                    
                    // An installed unit with targeted OSGi profiles is marked for reinstall as
                    // soon as any tree processor says it is reinstallable. The first yes ends the
                    // search.
                    boolean reInstllable = false;
                    IFixUnit fixUnit = new FixUnit(unit, sharedContext, profile);         
                    if (fixUnit.getOSGIProfilesTargeted() != null) {
                        for (IFixTreeProcessor treeProcessor : treeProcessors) {
                            if (treeProcessor.isReInstallable(fixUnit, sharedContext)) {
                                reInstllable = true;
                                break;
                            }
                        }
                    }
                    
                    if(reInstllable){
                        osgiFixesToReinstall.put(unit.getId(),unit);
                        appContext.setMarkedForReinstall(unit); //Store reinstallable OSGI fixes in AppContext
                    }
                }
            }
            
            // Available units are gathered only for actions other than UNINSTALL and
            // VIEW_INSTALLED. For those two the tree holds installed units alone.
            if ((appContext.getAction() != AppAction.UNINSTALL && appContext.getAction() != AppAction.VIEW_INSTALLED)) {
            
                availableIUs = getAvailableIUs(installedIUs);            
                
                Set<IInstallableUnit> availableCDs = getAvailableCustomDiagnosers();
                // For adding spare command if available
                if (availableCDs != null) {
                    availableIUs.addAll(availableCDs);
                }
                       
                appContext.setAvailableIUs(availableIUs);
    
                for (IInstallableUnit unit : availableIUs) {
                    String groupString = unit.getProperty("com.zallador.wm.fix.displayGroupName");
    
                    if (groupString == null) {
                        groupString = "UnAssociated";
                    }
    
                    String[] groupsArray = CoreUtil.getTokens(groupString, '.', '\\');
    
                    FixGroupNode parent = (FixGroupNode) tree.getGroupNode(groupsArray);
                    // The node found here is the installed entry added earlier in this method, if
                    // any. With overinstall, or when installing from the cache, it gets a second,
                    // unselected entry; a reinstallable OSGi fix of the same version gets a
                    // selected reinstall entry that carries over its existing profiles.
                    FixEntryNode toInstallOverInstalledFixes = (FixEntryNode) tree.findNodeByIU(unit);
                    if (null != toInstallOverInstalledFixes && (appContext.isOverinstall() || appContext.getAction() == AppAction.CACHE_INSTALL)) {
                        FixEntryNode entryNode = initFixEntryNode(unit,FixUnitState.AVAILABLE);
                        entryNode.setSelectMode(SelectMode.NOT_SELECTED);
                        entryNode.setOverinstall(true);
                        entryNode.setDisplayName(CoreUtil.getFixDisplayName(unit) + "(overinstall)");
                        parent.addChild(entryNode);
                        logger.info("Available fix: " + entryNode.getFixName() + "_" + entryNode.getFixVersion());
                    }else if (null != toInstallOverInstalledFixes && osgiFixesToReinstall.get(unit.getId()) != null && osgiFixesToReinstall.get(unit.getId()).getVersion().compareTo(unit.getVersion()) == 0) {
                        FixEntryNode entryNode = initFixEntryNode(unit,FixUnitState.AVAILABLE);
                        entryNode.setSelectMode(SelectMode.SELECTED);
                        entryNode.setReinstall(true);
                        entryNode.setDisplayName(CoreUtil.getFixDisplayName(unit) + "(Reinstall)");
                        parent.addChild(entryNode);
                        // populate reinstall fixes
                        IFixUnit fixUnit = new FixUnit(osgiFixesToReinstall.get(unit.getId()), sharedContext, profile);
                        sagContext.addOSGIFixesTargetProfilesAlready(unit,fixUnit.getOSGIProfilesTargeted());
                        sagContext.addOSGIFixesPatchedProfilesAlready(unit,fixUnit.getOSGIProfilesPatched());
                        sagContext.addOSGIFixesMatchingExpressionsAlready(unit,fixUnit.getOSGIIUsMatchingExpressions());
    
                        sagContext.setOSGIFixReinstall(unit, true);                
                        logger.info("Available fix: " + entryNode.getFixName() + "_" + entryNode.getFixVersion());
                        osgiFixesToReinstall.remove(unit.getId());
                    }else if (null == toInstallOverInstalledFixes && osgiFixesToReinstall.get(unit.getId()) != null && osgiFixesToReinstall.get(unit.getId()).getVersion().compareTo(unit.getVersion()) < 0) {
                        FixEntryNode entryNode = initFixEntryNode(unit,FixUnitState.AVAILABLE);
                        entryNode.setSelectMode(SelectMode.SELECTED);
                        entryNode.setReinstall(true);
                        entryNode.setDisplayName(CoreUtil.getFixDisplayName(unit));
                        parent.addChild(entryNode);
                        logger.info("Available fix: " + entryNode.getFixName() + "_" + entryNode.getFixVersion());
                        osgiFixesToReinstall.remove(unit.getId());
                    }else if (null == toInstallOverInstalledFixes) {
                        FixEntryNode entryNode = initFixEntryNode(unit,FixUnitState.AVAILABLE);
                        entryNode.setSelectMode(SelectMode.NOT_SELECTED);
    
                        // When installed fixes are not shown in the tree, mark the available entry as installed
                        if (appContext.isIgnoreInstalledInTree() && installedIUs.contains(unit)) {
                            applyInstalledEntryNodeStatus(entryNode,unit);
                        } 
                        
                        parent.addChild(entryNode);
                        logger.info("Available fix: " + entryNode.getFixName() + "_" + entryNode.getFixVersion());
                    }
                }    
            }
            
            if(!osgiFixesToReinstall.isEmpty()){
                StringBuilder message = new StringBuilder();
                message.append("Due to new OSGI profiles added to the installation, the following fixes to be reinstalled.").append('\n');
                message.append("But they are not found in the repository.If you are using image file, please add the fixes to the image ").append('\n');
                message.append("and try again").append('\n');
                for(IInstallableUnit iu : osgiFixesToReinstall.values()){
                    message.append(CoreUtil.getFixDisplayName(iu)).append('(').append(iu.toString()).append(')');
                    message.append('\n');
                }
            }
            
            status = Status.OK_STATUS;
        } finally {
            logger.debug("<-constructTree");//$NON-NLS-1$
        }

        return status;
    }
    
    private Collection<IFixProduct> getAffectedProducts(IInstallableUnit iu) {
        logger.debug("->getAffectedProducts");
        Collection<IFixProduct> ret = new ArrayList<IFixProduct>();
        // Product Name and version
        String affectedProducts = iu.getProperty("com.zallador.wm.fix.affectedProducts");
        if (affectedProducts != null && !affectedProducts.isEmpty()) {
            // if affected product is SCGAffectedProducts then the affected products
            // are taken from SCG instead of the value in the fix iu properties
            if (affectedProducts.equalsIgnoreCase("SCGAffectedProducts")) {
                affectedProducts = SCGUtil.getSCGAffectedProducts(affectedProducts);
            }
                        
            // Splits the list on commas and trims each id. Example: "P1, P2" looks up P1 and P2.
            // Ids the installation does not know are dropped, and ",," yields an empty id to look
            // up.
            int index = 0;
            int start = 0;
            while (true) {
                index = affectedProducts.indexOf(',', start);
                String productId = null;
                if (index >= 0) {
                    productId = affectedProducts.substring(start, index);
                } else {
                    productId = affectedProducts.substring(start);
                }
                productId = productId.trim();
                IFixProduct product = installation.getFixProduct(productId);
                if (product != null) {
                    ret.add(product);
                }

                if (index < 0)
                    break;

                start = index + 1;
            }

        }

        logger.debug("<-getAffectedProducts");
        return ret;
    }        
    
    private void validateDownloads(IProvisioningPlan plan)
            throws ProvisionException, IOException, NoSuchAlgorithmException {

        IQueryable<IInstallableUnit> iuQueryable = plan.getAdditions();
        IQueryResult<IInstallableUnit> iuResult = iuQueryable.query(QueryUtil.ALL_UNITS, null);
        IFileArtifactRepository downloadCacheRepo = CoreUtil.getDownloadCacheRepo(agent);
        // Read the expected SHA-256 of each artifact from the 'download.sha256' property
        // Compute the actual SHA-256 of each artifact in the local cache used for download
        // Compare the expected and actual SHA-256, throw ProvisionException if not equal
        logger.debug("Start validating SHA-256 for: ");

        for (Iterator<IInstallableUnit> iter = iuResult.iterator(); iter.hasNext();) {

            IInstallableUnit iu = iter.next();
            logger.debug(iu.getId() + "_" + iu.getVersion());
            Collection<IArtifactKey> artifacts = iu.getArtifacts();
            for (IArtifactKey key : artifacts) {
                // Only the first descriptor for each key in the source artifact repository is
                // consulted. A key without descriptors is not checked.
                IArtifactDescriptor[] arrArtifactDescriptors = artifactRepo.getArtifactDescriptors(key);
                if (arrArtifactDescriptors != null && arrArtifactDescriptors.length > 0) {
                    IArtifactDescriptor artifactDesc = arrArtifactDescriptors[0];
                    String expectedHash = artifactDesc.getProperty("download.sha256");
                    if (expectedHash != null) {

                        File artifactFile = downloadCacheRepo.getArtifactFile(key);
                        String actualHash = "";
                        if (artifactFile != null) {
                            actualHash = HashUtil.computeHash(new FileInputStream(artifactFile));
                        } else {
                            // A missing cache file is marked with detailed code 20 before the
                            // comparison below.
                            logger.debug("Missing artifact for: " + iu.toString());
                            CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
                                    "Missing artifacts detected"), 20);
                        }
                        // On a mismatch the descriptor is removed from the download cache and the
                        // method throws, so the first bad artifact ends the whole check.
                        if (!expectedHash.equals(actualHash)) {
                            // Delete the invalid artifact from the download cache
                            downloadCacheRepo.removeDescriptor(key, new NullProgressMonitor());
                            String msg = "Checksum failed for " + key.getId() + "/" + key.getVersion() + //$NON-NLS-1$ //$NON-NLS-2$
                                                                ":\n\texpected=" + expectedHash + "\n\tactual=" + actualHash; //$NON-NLS-1$ //$NON-NLS-2$
                            CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
                                    msg), -1);
                            throw new ProvisionException(msg);
                        }
                    } else {
                        // cannot find 'sha256' property for the artifact - throw exception
                        downloadCacheRepo.removeDescriptor(key, new NullProgressMonitor());
                        // An artifact whose descriptor has no SHA-256 property is also removed
                        // from the cache and fails the check.
                        String msg = "Unable to retrieve expected SHA256 hash from source artifact repository: " //$NON-NLS-1$
                                + artifactRepo.getLocation();                        
                        CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
                                msg), -1);
                        throw new ProvisionException(msg);
                    }

                }
            }
        }
    }
    
    private IStatus p2PlanToP2Engine(String[] include) {      
        // send the plan with the given phases only
        logger.info("Send the p2 plan to p2 engine for updating profile"); //$NON-NLS-1$

        // Stamps lastUpdatedTime on the profile through the plan, then runs only the given phases.
        // The status is passed to logger.err whether it is OK or not.
        IPhaseSet phaseSet = PhaseSetFactory.createPhaseSetIncluding(include);
        
        plan.setProfileProperty("lastUpdatedTime",String.valueOf(System.currentTimeMillis()));
        
        IStatus status = engine.perform(plan, phaseSet, new NullProgressMonitor());
        logger.err(getClass(), status);

        return status;
    }
    
    protected SAGProvPhase[] getInstallPhases() {
        // The order is positional: a pre-install phase, install.phase1 to install.phase3, a phase
        // built with appContext, install.phase4 and install.phase5, then a post-install phase.
        // Adding a phase needs a larger array and shifted indexes.
        SAGProvPhase[] sagPhases = new SAGProvPhase[8];
        sagPhases[0] = new SAGPreInstallPhase(agent);
        sagPhases[1] = new SAGInstallPhase("install.phase1", agent);
        sagPhases[2] = new SAGInstallPhase("install.phase2", agent);
        sagPhases[3] = new SAGInstallPhase("install.phase3", agent);
        sagPhases[4] = new SAGDetectRunningJavaPhase(agent,appContext);
        sagPhases[5] = new SAGInstallPhase("install.phase4", agent);
        sagPhases[6] = new SAGInstallPhase("install.phase5", agent);
        sagPhases[7] = new SAGPostInstallPhase(agent);
        return sagPhases;
    }
	
    private void initializeRollbackMap() {
        // put replaces any set from an earlier load, so each current key starts empty. Keys that
        // have left dependentFixMap keep their old sets.
        for (IInstallableUnit unit : dependentFixMap.keySet()) {
            rollbackMap.put(unit, new HashSet<IInstallableUnit>());
        }
    }
    
    private void manageNodeSelectMode(IInstallableUnit iu, IInstallableUnit nextIU) {
        // Unselects the older unit's available node and selects the newer one's. Both units need
        // AVAILABLE nodes in fixTree, or a NullPointerException follows.
        FixEntryNode node = (FixEntryNode) fixTree.findNodeByIU(nextIU, FixUnitState.AVAILABLE);                 
        node.setSelectMode(SelectMode.NOT_SELECTED);
        
        node = (FixEntryNode) fixTree.findNodeByIU(iu, FixUnitState.AVAILABLE);
        node.setSelectMode(SelectMode.SELECTED);
    }
    
    private void applyInstalledEntryNodeStatus(FixEntryNode entryNode,IInstallableUnit unit){
        // Installed entries get " (Installed)" appended to the display name, cannot be selected
        // and start unselected.
        entryNode.setDisplayName(CoreUtil.getFixDisplayName(unit) +  " (Installed)");
        entryNode.setSelectable(false);
        entryNode.setSelectMode(SelectMode.NOT_SELECTED);                    
    }
    
    private FixEntryNode initFixEntryNode(IInstallableUnit unit, FixUnitState state){
        FixEntryNode entryNode = new FixEntryNode(unit, state);
        entryNode.setSelectable(true);
        // Not efficient just because of this we need select again.
        try {
            // A failed size lookup is only logged and no size is set, so a repository problem does
            // not stop the tree from being built.
            entryNode.setDownBytes(getDownloadBytes(unit));
        } catch (ProvisionException e) {
            logger.error(e.getMessage(), e);
        }
        // Target installed products are set only when an installation is present. Affected
        // products are copied as the raw property text.
        if (installation != null) {
            entryNode.setTargetInstalledProducts(installation.getTargetInstalledProducts(unit));
        }        
        
        String affectedProducts = unit.getProperty("com.zallador.wm.fix.affectedProducts");
        if (affectedProducts != null) {
            entryNode.setAffectedProducts(affectedProducts);
        }

        return entryNode;
    }
    
    protected int getDownloadBytes(IInstallableUnit unit) throws ProvisionException {        
        // Loads the artifact repository at the metadata repository's location on every call, that
        // is once for each entry node that initFixEntryNode builds.
        IArtifactRepository artRepo = artifactManager.loadRepository(srcMetaRepository.getLocation(), new NullProgressMonitor());
        return generateDownloadSize(artRepo, unit);       
    }
    
    protected int generateDownloadSize(IArtifactRepository artifactRepo, IInstallableUnit unit) {
        // Sums download.size from the first descriptor of each artifact. Artifacts with no
        // descriptor or no size add nothing. Example: sizes 1000 and 2500 give 3500. The sum is an
        // int, so totals beyond Integer.MAX_VALUE wrap, and a size that is not a number throws
        // NumberFormatException.
        int iDownBytes = 0;
        for (IArtifactKey artKey : unit.getArtifacts()) {
            IArtifactDescriptor[] arrDescs = artifactRepo.getArtifactDescriptors(artKey);
            if (arrDescs != null && arrDescs.length > 0) {                
                IArtifactDescriptor desc = arrDescs[0];
                String downloadSize = desc.getProperty("download.size");                
                if(downloadSize == null){        
                    logger.debug("Missing Download Size param for artifact: " +
                    		artKey.getId() + " " + artKey.getVersion() + " " + artKey.getClassifier());
                   
                    continue;
                }            
                iDownBytes += Integer.parseInt(downloadSize);
            }
        }       
        return iDownBytes;
    }
    
    protected IStatus checkCDsRequirements() {            
        // Checks run only when the plan contains diagnosers, in this order: requirements, target
        // product installed, then for each CD code that older diagnosers are gone. The first
        // status that is not OK is returned.
        if(FixDependencyUtil.doesPlanContainDiagnosers(plan)){
            IStatus status = FixDependencyUtil.checkIfRequirementsSatisfied(plan,
                    profile, srcMetaRepository);
            
            if (!status.isOK()) {
                return status;
            }
            
            status = FixDependencyUtil.checkIfProductInstalled(plan, installation);
            if (!status.isOK()) {
                return status;
            }
            
            for(String cdCode : appContext.getCustomDiagnoserCode()){
                status = FixDependencyUtil.checkIfOlderDiagnosersUninstalled(appContext, cdCode, profile);
                if (!status.isOK()) {
                    return status;
                }
            }
        }    
        
        return Status.OK_STATUS;
    }
    
    /**
     * Collects the fixes from the source repository that match the installation.
     * 
     * @param installedIUs the installed fixes
     * @return the available fixes
     */
    protected Collection<IInstallableUnit> getAvailableIUs(Collection<IInstallableUnit> installedIUs) {
        logger.debug("->getAvailableIUs");
        
        FixCollection ius;
        
        if (!appContext.isShowAll()) {
            // LATEST mode unless show-all is set. installedIUs goes to the collection along with
            // appContext.
            ius = new FixCollection(FixCollection.Mode.LATEST, installedIUs, appContext);
        } else {
            ius = new FixCollection(FixCollection.Mode.ALL, installedIUs, appContext);
        }

        try {
            IFixMatchChecker matchChecker = null;

            // With an inventory file, matching uses an installation built from that file instead
            // of the session installation.
            if (appContext.isInventoryFile()) {//From Inventory.xml file
                matchChecker = new InstallationImpl(appContext.getInventoryFile(), appContext);
            } else {
                matchChecker = installation;
            }
            
            // Extended maintenance information is retrieved only for non-mirror repositories
            if ( (appContext.getAction() == AppAction.INSTALL_ONLINE || appContext.getAction() == AppAction.REVERT ) && isDownloadFixContent()) {
                logger.info("Retrieving extended maintenance information.");
                IStatus status = appContext.getEmpowerSession().retrieveExtendedMaintenance();
                // A failed retrieval is only logged, as a warning or as an error with its
                // exception, and fix collection continues.
                if (!status.isOK()) {
                    if (status.getException() == null) {
                        logger.warn(status.getMessage());
                    } else {
                        logger.error(status.getMessage(), status.getException());
                    }
                }
            }
            
            IQuery<IInstallableUnit> query = EquinoxUtils.createFixQuery();                  
            IQueryResult<IInstallableUnit> queryResult = srcMetaRepository.query(query, null);
            // Each fix unit the checker matches for the current action is added. Units that need
            // several products at once are handled separately below.
            if (!queryResult.isEmpty()) {
                for (Iterator<IInstallableUnit> iterator = queryResult.iterator(); iterator.hasNext();) { 
                    IInstallableUnit iu = iterator.next();                    
                    if (matchChecker.match(iu,appAction)) { 
                        ius.add(iu);
                    }                             
                }
            }                  
            
            processFixForMoreThenOneRequiredProductAtOnce(queryResult, ius, matchChecker);
            
            if (appContext.isSilentInstall()) {
                List<String> scriptDiagnosers = (List<String>) appContext.getScriptSelectedFixes().getCdsToInclude();
                Collection<IInstallableUnit> selectedDiagnosers =  getRepositoryCustomDiagnosers()
                           .stream().filter(d -> scriptDiagnosers.contains(d.getId() + "_" + d.getVersion()))
                           .collect(Collectors.toList());                
                ius.addAll(selectedDiagnosers);           
            }
            // fix sub fix problem
            if(appContext.getProvisionAction() != ProvisionAction.REVERT){
            	// Sub-fixes are excluded for every provision action except REVERT, then the tree
            	// processors filter the collection.
            	ius.excludeSubFixes(installation);
            }            
            ius.filterFixes(treeProcessors, sharedContext);         
                                              
            // Fix content downloads on a new thread that is not joined, so this method returns
            // before that download finishes.
            if (isDownloadFixContent()) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        localStore.downloadFixContent();
                    }
                };
                Thread downloadThread = new Thread(runnable);
                downloadThread.start();
            } 
        } finally {
            logger.debug("<-getAvailableIUs");
        }
        
        return ius.getCollection();   
    }

   private boolean isDownloadFixContent() {
	   // fix content is not downloaded for a mirror repository
       return fixRepo.getRepoType() != FixRepo.RepoType.MIRROR;
   }
	
	/*
     * This is to handle the scenario if any of the iu  requires more then one product at a time for installation
     * So it should be installed only when all the products installate at site otherwise not
     * 
     */
    private void processFixForMoreThenOneRequiredProductAtOnce(IQueryResult<IInstallableUnit> queryResult, FixCollection lstIus, IFixMatchChecker matchCheckers) {
    	
    	
        // Only units whose targetProductName has an '&' after its first character go on; a null
        // property throws NullPointerException.
        for (IInstallableUnit iu : queryResult.toSet()) {
              String productName = iu.getProperty("com.zallador.wm.fix.targetProductName");            
              int iLastIndexOf = productName.lastIndexOf('&');
              if (iLastIndexOf <= 0) {
                  continue;
              }
              
              boolean allProductVersMatched = true;
              productName = productName.trim();
              // Example: "wMProduct.A_1.0&B_2.0" loses the prefix to give "A_1.0&B_2.0", which
              // splits into A/1.0 and B/2.0.
              productName = productName.substring("wMProduct.".length());
              
              String[] arrProductVers = productName.split("\\&"); 
              Collection<IInstalledProduct> products = new ArrayList<IInstalledProduct>();
              
              for (String strProductVer : arrProductVers) {
                  // The version follows the last underscore of each part. A part with no
                  // underscore, or one that starts with it, is used whole as the product with an
                  // empty version.
                  int iIndexOf = strProductVer.lastIndexOf('_');
                  String strProduct = strProductVer;
                  String strVer = "";
                  if (iIndexOf > 0) {
                      strProduct = strProductVer.substring(0, iIndexOf);
                      strVer = strProductVer.substring(iIndexOf + 1);
                  }
                  
                  if (!strProduct.equals("")) {
                  	allProductVersMatched = matchCheckers.findProductPerIu(products, strProduct, strVer);
                  
                  	if (!allProductVersMatched) {
                  		break;
                  	}
                  }                         
              } 
              // A unit is added only when every product was found and the installation matches its
              // platform. With no installation nothing is added.
              if (allProductVersMatched) {
              	if (installation != null && installation.isPlatformMatch(iu)) {                      	
              		lstIus.add(iu);
              	}              	
              }
        }
    }
    
    /**
     * Holds a set of fix names and a set of product names together. Both sets are stored as given,
     * without copying.
     */
    static class FixesProductsTuple{

        Set<String> fixes;
        Set<String> products;
        
        public FixesProductsTuple(Set<String> fixes,Set<String> products){
            this.fixes = fixes;
            this.products = products;
        }

        public Set<String> getFixes() {
            return fixes;
        }

        public Set<String> getProducts() {
            return products;
        }        
    }
}
