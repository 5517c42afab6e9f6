/*
 * Runs a fix-provisioning session on top of the p2 engine: it sets up the engine, profile,
 * repository and the shared contexts, builds the product input panels, and handles uninstall,
 * backup deletion and profile metadata cleanup. The constructor only sets online mode. initialize
 * must run before most other methods, because it fills sagContext, sharedContext, installation,
 * sagProvEngine and localStore, which later methods use without null checks. Each profile change
 * in this file is made by building a plan with engine.createPlan and running only the p2 phases it
 * needs, usually just the property phase. Uninstall work runs this class's own SAG phases through
 * sagProvEngine before p2 removes the units.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.DeleteBackupFixes;
import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.app.InstallerSession;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.common.entities.impl.FixUnit;
import com.zallador.fixinstall.core.logging.AuditingEvent;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.phases.SAGDetectRunningJavaPhase;
import com.zallador.fixinstall.core.phases.SAGPostUnInstallPhase;
import com.zallador.fixinstall.core.phases.SAGPreUnInstallPhase;
import com.zallador.fixinstall.core.phases.SAGProvPhase;
import com.zallador.fixinstall.core.phases.SAGUnInstallPhase;
import com.zallador.fixinstall.core.revert.RevertUtils;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.EquinoxUtils;
import com.zallador.fixinstall.core.utils.IUsPropertiesConstants;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IFixProvisionSession;
import com.zallador.fixinstall.framework.IFixTreeProcessor;
import com.zallador.fixinstall.framework.IProductPanel;

import java.io.File;
import java.io.IOException;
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
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * Abstract base for sessions; subclasses supply the products targeted and affected by the loaded
 * fixes and the panel names from the manifest.
 */
public abstract class SUMSession extends P2CoreSession implements IFixProvisionSession, IUsPropertiesConstants {

    private static final IFixLogger logger = LoggerFactory.getLogger(SUMSession.class);
	/**
	 * Profile property key that is stamped with System.currentTimeMillis() on each property-only
	 * plan in this file; cleanProfileMetadata writes the same key as a literal string.
	 */
	private static final String LAST_UPDATED_TIME = "lastUpdatedTime";
	public static final String PROFILE_PROP_OSGI_TARGETPROFILES = "targetProfiles";
	public static final String PROFILE_PROP_OSGI_PATCHEDPROFILES = "patchedProfiles";
	public static final String PROFILE_PROP_OSGI_MATCHEXPRESSIONS = "matchExpressions";
	public static final String PROFILE_PROP_OSGI_FEATUREPATCHES = "featurePatches";
	public static final CoreUtil CORE_UTIL = new CoreUtil();
	/**
	 * Per-IU profile property that marks a fix whose backup is to be deleted; any non-null value
	 * counts as set.
	 */
	protected static final String REMOVE_BACKUP = "removeBackup";
	/**
	 * To store the collection of fixes installed already in the installation
	 * directory
	 */
	protected Collection<IInstallableUnit> installedIUs;
	/**
	 * The same collection object is handed to sagContext in both initializeEngine and initialize,
	 * so fixes added here are visible through that context.
	 */
	protected Collection<IInstallableUnit> selectedFixes = new HashSet<IInstallableUnit>();
	/**
	 * To hold the AppContext
	 */
	protected AppContext appContext;

	/* To hold the installation instance */
	protected InstallationImpl installation = null;

	/**
	 * Created near the end of initialize; it runs the SAG phase arrays against a plan before the
	 * p2 engine performs its own phases.
	 */
	protected SAGProvEngine sagProvEngine;
	/**
	 * To store the provisioning context. This is accessed by all root phases and
	 * nested sub phases
	 */
	protected SAGProvContext sagContext = null;
	/**
	 * Built in initialize after the profile and installation exist; it carries the target install
	 * directory, the work area and the install/uninstall flags.
	 */
	protected SharedContext sharedContext = null;
	protected LocalStore localStore;

	/**
	 * Filled from FixTreeProcessorFactory during initialize.
	 */
	protected Collection<IFixTreeProcessor> treeProcessors = null;

	protected FixTree resolvedFixTree = null;

	protected Map<IInstallableUnit, Collection<IInstallableUnit>> dependencyMap;

	protected Collection<IInstallableUnit> availableIUs;

	/**
	 * Free-form per-session values read and written through the IFixProvisionSession accessors; a
	 * plain HashMap, so a missing key reads as null.
	 */
	private Map<String, Object> sessionParameterMap = new HashMap<String, Object>();

	/**
	 * first time initialization
	 * 
	 * @param appContext
	 */
	public SUMSession(AppContext appContext) {
		// Install directory, fix repo and inventory-file flag all come from the same AppContext,
		// and the parent constructor receives them before any state here is set.
		super(appContext, appContext.getInstallDirectory(), appContext.getFixRepo(), appContext.isInventoryFile());
		this.appContext = appContext;
		// detect online mode
		setOnlineMode(AppAction.isOnlineAction(appContext.getAction()));

		// for an image repository, online mode must be set as true
		if (appContext.getFixRepo().getRepoType() == FixRepo.RepoType.IMAGE) {
			// Overrides whatever the action implied, so an image repository is online even for an
			// offline action.
			setOnlineMode(true);
		}
	}

	@Override
	public Object getSessionParam(String paramName) {
		return this.sessionParameterMap.get(paramName);
	}

	@Override
	public void setSessionParam(String paramName, Object paramValue) {
		this.sessionParameterMap.put(paramName, paramValue);
	}

	/**
	 * Records a failure on the processed tree: it logs the exception, sets the application error
	 * flag and stores an ERROR status whose message falls back to a fixed text when the exception
	 * message is null.
	 */
	public void processExc(ProvResponse.ProcessedTree mainResponse,Exception ex)
	{
		logger.error(ex.getMessage(), ex);
		IStatus status;
		this.appContext.setErrorFlag(true);
		if(ex.getMessage()==null){
			status = new Status(IStatus.ERROR,"com.zallador.fixinstall.core",0,"Error occurred in processFixTree",ex);
		}else{
			status = new Status(IStatus.ERROR,"com.zallador.fixinstall.core",0,ex.getMessage(),ex);
		}
		mainResponse.setStatus(status);
		return;
	}
	
	
	
	public FixTree getResolvedFixTree() {
		return this.resolvedFixTree;
	}

	

	/*
	 * Initializes engine, profile, repository and contexts of this session
	 * 
	 */
	@Override
	public void initialize(IProgressMonitor monitor, SUMSession origSession) throws Exception {
		// The order matters: the agent must exist before the provisioning context and profile, the
		// profile before the installation, and the installation before detectTargetInstallChanges
		// reads it.
		logger.debug("->initialize");

		try {
			// fresh start
			// init Engines & Subclasses
			initializeEngine(new SAGP2UIService(appContext.getEmpowerSession()));
			// The agent field is filled by initializeEngine just above.
			appContext.setAgent(agent);
			sagContext = new SAGProvContext(appContext);
			sagContext.setSelectedFixes(this.selectedFixes);
			sagContext.setAgent(agent);
			// set proper profile id
			initializeProfile();
			// Without an install directory there is no installer session or installation, and
			// installation stays null for the rest of the session.
			if (installDir != null) {
				InstallerSession installerSession = createInstallerSession();
				appContext.setInstallerSession(installerSession);
				this.installation = new InstallationImpl(installDir, profile, appContext);
				sagContext.setInstallation(installation);
			}
			// initialize repository
			initializeRepo(monitor);

		} catch (Exception e) {
			// A failed setup is logged with the repo URI; for silent installs a detailed error
			// with code -1 is also recorded, and then the exception is rethrown, so the session is
			// left half built.
			logger.error("Exception when load of repo:" + fixRepo.getURI().toString() + " exc:" + e.getMessage(), e);
			if (appContext.isSilentInstall()) {
				// do error handling
				CoreUtil.markDetailedError(
						new Status(IStatus.ERROR,"com.zallador.fixinstall.core","Failed to load repo",e),
						-1);
			}

			throw e;
		} finally {
			logger.debug("<-initialize");
		}

		try {
			// Cache purging comes after the repo is loaded, and a failure here is only logged,
			// never fatal.
			purgeDownloadCache();
		} catch (Exception exception) {
			IStatus errStatus = new Status(IStatus.ERROR,"com.zallador.fixinstall.core",
					"Encountered unexpected error while attempting to purge download-cache" + exception.getMessage(),
					exception);
			this.logger.error(getClass(), errStatus);
		}

		sharedContext = new SharedContext(appContext);

		sharedContext.setTargetInstallation(installation);
		// Directory and work area are set only for a real installation; when an inventory file is
		// used they are not set.
		if (installation != null && !appContext.isInventoryFile()) {
			sharedContext.setTargetInstallDir(installation.getBaseDirectory());
			// The work area is <install dir>/install/fix, the same folder whose logs directory
			// getInstalledIUs reports.
			File workAreaDir = new File(installation.getBaseDirectory(), "install/fix");
			sharedContext.setTargetWorkArea(workAreaDir);
		}
		sharedContext.setLogger(logger);

		// Both flags are derived from the one provisionAction, so at most one of them is true.
		sharedContext.setInstall(this.provisionAction == ProvisionAction.INSTALL);
		sharedContext.setUnInstall(this.provisionAction == ProvisionAction.UNINSTALL);
		sagContext.setSharedContext(sharedContext);
		appContext.setSharedContext(sharedContext);
		appContext.setTargetInstallation(installation);

		FixTreeProcessorFactory factory = new FixTreeProcessorFactory();
		treeProcessors = factory.getProcessors();
		FixActionParser actionParser = new FixActionParser();
		sagContext.setActionParser(actionParser);
	 	sagProvEngine = new com.zallador.fixinstall.core.SAGProvEngine();
		// This runs after sharedContext and sagProvEngine are set, because syncing the profile
		// uses the engine and a clone of sagContext.
		IStatus status = detectTargetInstallChanges();
		if (!status.isOK()) {
			// detectTargetInstallChanges as shown always returns OK_STATUS, so this branch is
			// taken only if a subclass overrides it.
			throw new com.zallador.fixinstall.exception.SessionInitializationException(status.getMessage());
		}
		localStore = new LocalStore(appContext);
		sagContext.setLocalStore(localStore);
	}

	/**
	 * Wraps InstallerSession construction so that a failure is logged with its cause before it is
	 * rethrown to initialize.
	 */
	private InstallerSession createInstallerSession() throws Exception {
	
		InstallerSession installerSession = null;
		try {
			installerSession = new InstallerSession(installDir);
			return installerSession;
		} catch (Exception e) {
			logger.error("Failed to create an installer session. Cause: " + e.getMessage(), e);
			throw e;
		}
	}

	@Override
	public ProvResponse.Panels getProductPanels() {
		// Gathers panels from target products, then from affected products, then from
		// manifest-only names, all keyed by panel name, so a panel shared by several products
		// appears once and collects all of them.
		logger.debug("->getProductPanels");

		// Need to collect this set from the fixes that were loaded from the
		// download or online FixRepo.
		ProvResponse.Panels response = new ProvResponse.Panels();
		Set<IFixProduct> targetProducts = getFixesTargetProducts();
		Set<IFixProduct> affectProducts = getFixesAffectedProducts();

		// Collect all product input panels into a map key'd by panel name
		Map<String, ProductPanelWrapper> panels = new HashMap<>();
		for (IFixProduct product : targetProducts) {
			addProductPanels(product, panels);
		}
		for (IFixProduct product : affectProducts) {
			addProductPanels(product, panels);
		}

		// Manifest names already taken by a product panel are skipped, so a product's wrapper and
		// its product list win over the bare manifest entry.
		for (String panel : getPanelsListFromManifest()) {
			String panelName = panel;
			if (panels.get(panelName) == null) {
				// Panel is not tied to any product and is declared in the
				// launchpad-manifest.xml.
				IProductPanel p = this.sagContext.getAllInputPanelsMap().get(panelName);
				// A hidden manifest-only panel is left out of the map entirely.
				if (p.hide(this.sharedContext, appContext))
					continue;
				panels.put(panelName, new ProductPanelWrapper(p));
			}
		}

		Collection<ProductPanelWrapper> panelWrappers = panels.values();
		List<IProductPanel> allInputPanels = panelWrappers.stream().map(ProductPanelWrapper::getPanel).collect(Collectors.toList());
		// The same panel list goes into sagContext, so later phases see exactly the panels
		// returned to the caller.
		this.sagContext.setInputPanels(allInputPanels);
		response.setPanels(new HashSet<ProductPanelWrapper>(panelWrappers));
		response.setStatus(Status.OK_STATUS);
		logger.debug("<-getProductPanels");
		return response;
	}

	@Override
	public IStatus validateProductPanel(IProductPanel panel, Collection<IFixProduct> targetProducts,
			Collection<IFixProduct> affectProducts, IProgressMonitor monitor) {
		// Validation is left to the panel itself; this only adds the session's shared context and
		// the app context.
		return panel.validatePanel(targetProducts, affectProducts, sharedContext, monitor, this.appContext);
	}

	@Override
	public IStatus deleteFixBackup(DeleteBackupFixes fixesForDelete,IProgressMonitor monitor,IFixApplication fmApplication) {
		AuditingEvent documentContentEvent =
				new AuditingEvent(profile, (String) null, AuditingEvent.Type.BACKUP_DELETE_INITIATED);
			
				logger.system(documentContentEvent);
				// The date parameter is used only in the audit message; the actual selection was
				// done earlier by getFixesForDeleteBackup.
				String dateStr = (String)fmApplication.getContext().getParameters().get("date");
				AuditingEvent documentContentEventAdd =
						new AuditingEvent(profile, " All Fix Backups before this date will be deleted ["+dateStr+"]", null);
			
						logger.system(documentContentEventAdd);
		
		// With nothing selected, the completion event is still logged and an OK status is returned
		// without touching the profile.
		if (fixesForDelete.getSetOfFixesForDeleteBackup().isEmpty()){
			AuditingEvent documentContentEventAfter =
					new AuditingEvent(profile, (String) null, AuditingEvent.Type.BACKUP_DELETE_COMPLETED);
			logger.system(documentContentEventAfter);
			return new Status(IStatus.OK,"com.zallador.fixinstall.core","No fixes found after specified timestamp.");
			
		}
		// If marking fails, the method returns before any backup file is deleted, so the profile
		// and the disk stay in step.
		IStatus status = markFixesAsNotUnstallable(fixesForDelete,monitor);
		if (!status.isOK()) {
			logger.err(getClass(),status);
			return status;

		}
		

		removeUnmarkedFixes(fixesForDelete);
		// The status from the file deletion becomes the return value; the new session is requested
		// even when this status is an error.
		status = CoreUtil.deleteFixBackup(profile, fixesForDelete,installDir,logger);

		fmApplication.newSession();

		AuditingEvent documentContentEventAfter =
				new AuditingEvent(profile, (String) null, AuditingEvent.Type.BACKUP_DELETE_COMPLETED);
			
				logger.system(documentContentEventAfter);
		
		
		
		
		return status;

	}

	

	

	@Override
	public DeleteBackupFixes getFixesForDeleteBackup(long timestamp) throws Exception{

		DeleteBackupFixes deleteBackupFixes = new DeleteBackupFixes();

		Collection<IInstallableUnit> installedFixes = getInstalledIUs();
		
		for (IInstallableUnit unit : installedFixes) {
			
			
			// Long.parseLong throws if an installed fix has no installTimestamp property, and that
			// aborts the whole scan.
			long iuTimestamp = Long.parseLong(profile.getInstallableUnitProperty(unit,
					"installTimestamp"));
			if (timestamp <= iuTimestamp)
				continue;
			String removeBackup = profile.getInstallableUnitProperty(unit,
					REMOVE_BACKUP);
			// A fix already marked removeBackup is dropped only when its backup folder is really
			// gone; if it still exists, the fix is offered again.
			if(removeBackup!=null){
				if(!CoreUtil.isFixBackupExists(this.installDir, unit)){
					logger.info("Fix "+unit.getId()+" backup has been already deleted.");
					continue;
				}
				
			}
			
			int targetProducts = CoreUtil.getTargetProducts(unit).size();
			// Only fixes with exactly one target product are deletable; fixes with zero or two or
			// more target products are recorded as immutable together with their timestamp.
			if(targetProducts!=1){
				logger.info("Deleting fix "+unit.getId()+" backup skipped.The fix has more than 1 target product.");
				deleteBackupFixes.addImmutableFix(unit, iuTimestamp);
				continue;
				
			}
			
			AuditingEvent documentContentEvent =
					new AuditingEvent(profile, unit, AuditingEvent.Type.BACKUP_DELETE_SELECTED);
				
					logger.system(documentContentEvent);
			deleteBackupFixes.addFix(unit, iuTimestamp);

		}
		AuditingEvent documentContentEvent =
				new AuditingEvent(profile, "Found " + deleteBackupFixes.getSetOfFixesForDeleteBackup().size()+" fixes for delete backup.", AuditingEvent.Type.BACKUP_DELETE_MARKED);
			
				logger.system(documentContentEvent);
		return deleteBackupFixes;
	}

	
	
	
	/**
	 * Temporary directories are removed with the same recursive delete, so a failure only leaves
	 * files scheduled for deletion on exit.
	 */
	protected void releaseTempDir(File tempDir) {

		delete(tempDir);
	}

	/**
	 * Deletes recursively and returns true only if everything is gone. A path that does not exist
	 * counts as success. A file that cannot be deleted is scheduled with deleteOnExit and makes
	 * the result false.
	 */
	protected boolean delete(File file) {
		if (!file.exists()) {
			return true;
		}
		boolean booIsAllDel = true;
		// if file, then delete it
		if (file.isFile()) {
			if (file.exists()) {
				if (!file.delete()) {
					file.deleteOnExit();
					logger.error("Not able to delete " + file.getAbsolutePath());
					return false;
				}
			}
			return booIsAllDel;
		}
		// delete sub files of folder
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				// Each failed child gets one retry after a 100 ms pause, which covers files held
				// briefly by another process; a second failure only clears the overall flag and
				// the loop continues.
				if (!delete(files[i])) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						logger.error("InterruptedException int delete method : ", e);
					}

					if (!delete(files[i])) {
						booIsAllDel = false;
					}
				}
			}
			// finally, delete itself
			if (file.exists()) {
				// The directory itself is removed only after its children; if any child is left
				// the delete fails and false is returned.
				if (!file.delete()) {
					file.deleteOnExit();
					logger.error("Not able to delete " + file.getAbsolutePath());
					return false;
				}

			}
		}
		return booIsAllDel;
	}


	
	protected IStatus performUninstallPlan(IProvisioningPlan plan) {
		logger.debug("->performUninstallPlan");
		IStatus stat = Status.OK_STATUS;
		// The uninstall action is set on the object returned by cloneMe rather than on sagContext.
		SAGProvContext context = this.sagContext.cloneMe();
		context.setProvisionAction(ProvisionAction.UNINSTALL);
		try {
			// The SAG phases run before p2's uninstall and property phases, so file work happens
			// before the profile drops the IUs. If either step throws, the error is logged and
			// an error status is returned.
			sagProvEngine.execute(plan, getUninstallPhases(), context, new NullProgressMonitor());
			IPhaseSet phaseSet = PhaseSetFactory.createPhaseSetIncluding(new String[] {
					PhaseSetFactory.PHASE_UNINSTALL, PhaseSetFactory.PHASE_PROPERTY });

			stat = this.engine.perform(plan, phaseSet, new NullProgressMonitor());
		} catch (Exception e) {
			logger.error("Failed to perform uninstall plan.", e);
			stat = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Failed to perform uninstall plan.", e);
		}

		logger.debug("<-performUninstallPlan");
		return stat;
	}

	/**
	 * Collects, from the source metadata repository, the units whose custom diagnoser key property
	 * matches any of the codes in the app context; an empty or null code list gives an empty set.
	 */
	protected Set<IInstallableUnit> getAvailableCustomDiagnosers() throws Exception {
		Set<IInstallableUnit> units = new HashSet<>();
		if ((appContext.getCustomDiagnoserCode() != null) && (!appContext.getCustomDiagnoserCode().isEmpty())) {
			for (String cdKey : appContext.getCustomDiagnoserCode()) {
				units.addAll(EquinoxUtils.createIUPropertyQuery("com.zallador.wm.customdiagnoser.key", cdKey,
						(IQueryable) this.srcMetaRepository));
			}
		}
		logger.debug("<-getAvailableCustomDiagnosers");
		return units;
	}

	

	abstract protected Set<IFixProduct> getFixesTargetProducts();

	abstract protected Set<IFixProduct> getFixesAffectedProducts();

	abstract protected Set<String> getPanelsListFromManifest();

	/**
	 * Picks the installed-fix source by mode: script creation gives an empty list, inventory mode
	 * filters the source repository by the inventory file, and otherwise the profile is queried.
	 */
	protected Collection<IInstallableUnit> getInstalledIUs() {

		
		
		logger.debug("->getInstalledIUs");

		logger.debug("The audit log for fix installation is stored in the " + Settings.getInstallDir()
				+ File.separator + "install" + File.separator + "fix" + File.separator
				+ "logs directory for the products on which you installed the fixes.");

		if (this.provisionAction == ProvisionAction.CREATE_SCRIPT)
			return new ArrayList<>();
		if (this.appContext.isInventoryFile())
			return srcMetaRepository.query(EquinoxUtils.createFixQuery(), null).toSet().stream()
					.filter(iu -> appContext.getInventoryFile().isIUsInstalled(iu)).collect(Collectors.toList());

		Set<IInstallableUnit> installedFixes;

		// The raw action fixBackupCleanup, matched ignoring case, widens the query to all
		// installed fixes; other actions get fixes and diagnosers.
		if("fixBackupCleanup".equalsIgnoreCase(this.appContext.getActionRaw()))
		{
			installedFixes = EquinoxUtils.getAllInstalledFixes(this.profile);
		}
		else
		{
			installedFixes = EquinoxUtils.getInstalledFixesAndDiagnosers(this.profile);
		}
		
		for (IInstallableUnit unit : installedFixes) {
			logger.info("Installed fix: " + unit.getId() + "_" + unit.getVersion());
		}
		
		return installedFixes;
	}

	/**
	 * Queries the profile for units whose custom diagnoser type property is true, then the pipe
	 * query keeps only the latest version of each id.
	 */
	protected ArrayList<IInstallableUnit> getInstalledCustomDiagnoser() {

		logger.debug("->getInstalledCustomDiagnoser");
		try {
			IQuery<IInstallableUnit> allInstalledDiagnosersQuery = QueryUtil
					.createIUPropertyQuery("com.zallador.wm.type.customdiagnoser", "true");
			IQuery<IInstallableUnit> latestQuery = QueryUtil.createLatestIUQuery();

			IQuery<IInstallableUnit> pipeQuery = QueryUtil.createPipeQuery(allInstalledDiagnosersQuery, latestQuery);

			ArrayList<IInstallableUnit> installedDiagnosers = new ArrayList<IInstallableUnit>();
			IQueryResult<IInstallableUnit> queryResult = this.profile.query(pipeQuery, null);

			queryResult.toUnmodifiableSet();
			installedDiagnosers.addAll(queryResult.toUnmodifiableSet());

			return installedDiagnosers;
		} finally {
			logger.debug("<-getInstalledCustomDiagnoser");
		}
	}

	public Set<IInstallableUnit> getSelectedFixes() {
		// Returns a new HashSet, so callers can change it without changing selectedFixes.
		return new HashSet<>(selectedFixes);
	}

	public static final String REINSTALL = "(Reinstall)";

	/**
	 * Writes removeBackup=true on each selected fix and a new lastUpdatedTime in a single
	 * property-only plan stored in the shared plan field; the engine status is logged and
	 * returned.
	 */
	private IStatus markFixesAsNotUnstallable(DeleteBackupFixes fixesForDelete,IProgressMonitor monitor) {
		plan = engine.createPlan(profile, context);
		for(IInstallableUnit unit:fixesForDelete.getSetOfFixesForDeleteBackup()){
			plan.setInstallableUnitProfileProperty(unit, REMOVE_BACKUP,"true");
			AuditingEvent documentContentEvent =
					new AuditingEvent(profile, unit, AuditingEvent.Type.BACKUP_DELETE_MARKED);
				
			logger.system(documentContentEvent);
		}
		IPhaseSet phaseSet = PhaseSetFactory.createPhaseSetIncluding(new String[] { PhaseSetFactory.PHASE_PROPERTY });
		
		plan.setProfileProperty(LAST_UPDATED_TIME, String.valueOf(System.currentTimeMillis()));
		IStatus status = engine.perform(plan, phaseSet, monitor);
		logger.err(getClass(),status);
		return status;
	}

	/**
	 * Keeps only the fixes that the current profile reports as marked with removeBackup, so the
	 * backup deletion acts only on fixes whose mark was stored.
	 */
	private void removeUnmarkedFixes(DeleteBackupFixes fixesForDelete) {
		for(IInstallableUnit unit:fixesForDelete.getSetOfFixesForDeleteBackup()){
			String removeBackup = profile.getInstallableUnitProperty(unit,REMOVE_BACKUP);
			if(removeBackup==null)
			{
				fixesForDelete.getSetOfFixesForDeleteBackup().remove(unit);	
			}
		}
		
	}

	/**
	 * Does internal work of adding product input panels into the provided list.
	 * Some products to not have input panels and will get back a null value as
	 * this method executes.
	 * 
	 * @param product
	 * @param panels
	 */
	private void addProductPanels(IFixProduct product, Map<String, ProductPanelWrapper> panels) {
		// Products without an input panel name add nothing.
		if (product.getInputPanel() == null)
			return;

		String panelName = product.getInputPanel();
		logger.debug("addProductPanels panelName = " + panelName);
		// Does a product panel already exist
		if (panels.get(panelName) != null) {
			// A panel already present gains this product in its target list instead of a second
			// wrapper.
			panels.get(panelName).getTargetProducts().add(product);
		} else {
			Map<String, IProductPanel> mapAllInputPanelsMap = this.sagContext.getAllInputPanelsMap();
			logger.debug("mapAllInputPanelsMap = " + mapAllInputPanelsMap);

			IProductPanel panel = mapAllInputPanelsMap.get(panelName);
			logger.debug("addProductPanels panel = " + panel);
			// The hide check is made for every action except script creation; when creating a
			// script every panel is kept, even one that would be hidden.
			if (this.appContext.getAction() != AppAction.CREATE_SCRIPT) {
				if (panel.hide(this.sharedContext, appContext))
					return;
				panels.put(panelName, new ProductPanelWrapper(panel));
				panels.get(panelName).getTargetProducts().add(product);
			} else {
				panels.put(panelName, new ProductPanelWrapper(panel));
				panels.get(panelName).getTargetProducts().add(product);
			}
		}

	}

	/**
	 * Reuses the metadata and artifact managers of another session; for uninstall and
	 * view-installed it returns before the repository URI and source metadata repository are
	 * copied, so those stay unset.
	 */
	private void initializeRepo(SUMSession origSession) {
		logger.debug("->initializeRepo");
		this.metadataManager = origSession.metadataManager;
		this.artifactManager = origSession.artifactManager;

		if (this.appAction == AppAction.UNINSTALL || this.appAction == AppAction.VIEW_INSTALLED) {
			// for uninstall, srcMetaRepository is not needed
			// as all operations are based on installed fixes
			return;
		}

		this.p2URI = fixRepo.getURI();
		this.srcMetaRepository = origSession.srcMetaRepository;
		logger.debug("<-initializeRepo");
	}

	/**
	 * Reuses the agent, planner and engine of another session and builds a new ProvisioningContext
	 * and SAGProvContext; initialize builds another SAGProvContext right after this call.
	 */
	private void initializeEngine(SUMSession origSession) {
		logger.debug("->initializeEngine");
		this.agent = origSession.agent;

		this.planner = origSession.planner;
		this.engine = origSession.engine;
		logger.info("Initializing p2 context");

		this.context = new ProvisioningContext(agent);
		sagContext = new SAGProvContext(appContext);
		sagContext.setSelectedFixes(this.selectedFixes);
		sagContext.setAgent(agent);
		logger.debug("<-initializeEngine");
	}



	protected void purgeDownloadCache() throws ProvisionException {
		
		// Delegates to CoreUtil, which decides from the app context what is purged.
		CoreUtil.purgeDownCache(appContext);
		
		
	}

	/**
	 * Finds or creates the p2 profile for this session and publishes it to sagContext and
	 * appContext.
	 */
	protected void initializeProfile() throws IOException, ProvisionException {

		logger.debug("->intitializeProfile");

		IProfile[] profiles = registry.getProfiles();

		/*
		 * For image, the existing "image" profile is reused or created
		 */
		if (appAction == AppAction.CREATE_IMAGE) {
			// The image action uses a profile whose id is exactly image and adds one if none
			// exists; this relies on profile being null when the method starts.
			for (IProfile p : profiles) {
				if (p.getProfileId().equals("image")) {
					profile = p;
					break;
				}
			}
			if (profile == null) {
				profile = registry.addProfile("image");
			}

		} else {

			boolean regularProfileExist = false;
			Collection<String> profileIDs = new ArrayList<String>();

			if (!regularProfileExist) {

				for (IProfile p : profiles) {
					profileIDs.add(p.getProfileId());

					// A profile matches only if it is marked regular=true and its webm_install_dir
					// has the same canonical path as installDir, so symlinked or relative
					// spellings of the same folder still match.
					if (p.getProperty("regular") != null && p.getProperty("regular").equals("true")) {
						if (p.getProperty("webm_install_dir") != null) {
							File profileInstallDir = new File(p.getProperty("webm_install_dir"));
							if (profileInstallDir.getCanonicalPath().equals(installDir.getCanonicalPath())) {
								profile = p;

								regularProfileExist = true;
								break;
							}

						}

					}
				}

			}

			if (regularProfileExist) {
				// An existing profile without lastUpdatedTime gets one through a property-only
				// plan; plan is reset to null afterwards, and a failure is only logged, with
				// detailed error code 35 recorded for silent installs.
				if (profile.getProperty(LAST_UPDATED_TIME) == null) {
					plan = engine.createPlan(profile, context);
					plan.setProfileProperty(LAST_UPDATED_TIME, String.valueOf(System.currentTimeMillis()));
					IPhaseSet phaseSet = PhaseSetFactory
							.createPhaseSetIncluding(new String[] { PhaseSetFactory.PHASE_PROPERTY });
					IStatus status = engine.perform(plan, phaseSet, new NullProgressMonitor());
					plan = null;
					if (!status.isOK()) {
						this.logger.error(getClass(), status);
						if (appContext.isSilentInstall()) {
							CoreUtil.markDetailedError(status, 35);
						}
					}
				}
			}
			if (!regularProfileExist) {
				logger.info("Creating profile for the install directory " + installDir);
				String profileId = null;
				StringBuilder buf = new StringBuilder();
				buf.append(installDir.getName()).append("_regular");
				profileId = buf.toString();

				int i = 1;
				while (profileIDs.contains(profileId)) {
					StringBuilder bul = new StringBuilder();
					bul.append(profileId).append('_').append(i);
					profileId = bul.toString();
					i++;
				}
				// the created profile id is always "self"
				profileId = "self";
				profileIDs.add(profileId);
				// The new profile gets the properties from prepareP2ProfileProps for installDir.
				profile = registry.addProfile(profileId, prepareP2ProfileProps(installDir));
				logger.info("Name of the  profile created " + profile.getProfileId());

			} else {
				logger.info("Name of the  profile retrieved:" + profile.getProfileId());

			}

		}

		sagContext.setProfile(profile);
		appContext.setProfile(profile);

		logger.debug("<-intitializeProfile");
	}

	/**
	 * For install, uninstall and view it removes from the profile the fixes whose products the
	 * installer has uninstalled; for these actions installation must be non-null.
	 */
	protected IStatus detectTargetInstallChanges() {
		if ((this.provisionAction == ProvisionAction.INSTALL || this.provisionAction == ProvisionAction.UNINSTALL
				|| this.provisionAction == ProvisionAction.VIEW)) {
			// The sync runs only when at least one product was uninstalled, and its outcome does
			// not change the OK status returned.
			if (!this.installation.getUninstalledProductIds().isEmpty()) {
				StringBuilder message = new StringBuilder();
				message.append("SUM detected the following products are uninstalled ")
						.append("recently by installer and the related fix entries will be removed ")
						.append("from profile registry").append('\n');
				for (String productId : this.installation.getUninstalledProductIds()) {

					message.append(productId);
					message.append('\n');
				}
				logger.info(message.toString());
				syncProfileForInstallChanges(this.installation.getIUsWithUninstalledProducts());
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Removes the given fixes from the profile. Only the pre- and post-uninstall SAG phases run
	 * here, not the full set from getUninstallPhases, and then p2 runs its uninstall and property
	 * phases. Any exception is logged and swallowed.
	 */
	private void syncProfileForInstallChanges(Collection<IInstallableUnit> conflictFixes) {
		IProvisioningPlan planTemp = null;
		try {
			planTemp = this.engine.createPlan(profile, context);
			StringBuilder message = new StringBuilder();
			message.append("The following fixes are to be removed from profile registry as ")
					.append("one or more products targeted by the fix was removed by installer recently").append('\n');
			for (IInstallableUnit iu : conflictFixes) {
				message.append(iu.getId()).append('_').append(iu.getVersion()).append('\n');
				planTemp.removeInstallableUnit(iu);
			}
			logger.info(message.toString());
			SAGProvPhase[] sagPhases = new SAGProvPhase[2];

			// this is one time operation, apply phases directly provided
			sagPhases[0] = new SAGPreUnInstallPhase(agent);

			sagPhases[1] = new SAGPostUnInstallPhase(agent);
			SAGProvContext tempContext = this.sagContext.cloneMe();
			tempContext.setProvisionAction(ProvisionAction.UNINSTALL);
			this.sagProvEngine.execute(planTemp, sagPhases, tempContext, new NullProgressMonitor());
			IPhaseSet phaseSet = PhaseSetFactory.createPhaseSetIncluding(new String[] {
					PhaseSetFactory.PHASE_UNINSTALL, PhaseSetFactory.PHASE_PROPERTY });
			IStatus stat = this.engine.perform(planTemp, phaseSet, new NullProgressMonitor());
			logger.err(getClass(),stat);
		} catch (Exception ex) {
			logger.error("Error while syncing profile", ex);
		}
	}

	@Override
	public IStatus cleanProfileMetadata(String instanceName) {
		IProfile profile = appContext.getProfile();
		
		
		// Fixes with no OSGi targeted profiles are left out, so their patchedProfiles property is
		// never rewritten.
		List<FixUnit> osgiFixes = CoreUtil.stream(EquinoxUtils.getInstalledFixesAndDiagnosers(profile))
				.map(iu -> new FixUnit(iu, this.sharedContext, profile))
				.filter(fix -> fix.getOSGIProfilesTargeted() != null)
				.collect(Collectors.toList());
		plan = engine.createPlan(profile, context);

		for (FixUnit fix : osgiFixes) {
			// The instance is removed from the map held by the FixUnit, and the remaining map is
			// written back as a string.
			fix.getOSGIProfilesPatched().remove(instanceName);
			String patchedProfilesList = mapToString(fix.getOSGIProfilesPatched(), ";", ":");

			this.plan.setInstallableUnitProfileProperty(fix.getIU(), "patchedProfiles", patchedProfilesList);

		}
		IPhaseSet phaseSet = PhaseSetFactory.createPhaseSetIncluding(new String[] { PhaseSetFactory.PHASE_PROPERTY });

		List<Long> revertedSessionTimestamps = new ArrayList(); // reverted
																// sessions
		revertedSessionTimestamps.addAll(RevertUtils.loadRevertedSessions(profile));
		// The list holds the previously reverted sessions plus the current profile timestamp,
		// joined with semicolons. For example, stored sessions 100 and 200 with a profile
		// timestamp of 300 give 100;200;300 under the property revetedSessions.
		revertedSessionTimestamps.add(Long.valueOf(profile.getTimestamp())); // the
																			// profile
																			// timestamp
																			// to
																			// be
																			// saved
		this.plan.setProfileProperty("revetedSessions", CoreUtil
                .stream(revertedSessionTimestamps)
                .map(ts -> ts.toString())
                .collect(Collectors.joining(";")));
		
		this.plan.setProfileProperty("lastUpdatedTime", String.valueOf(System.currentTimeMillis()));

		return engine.perform(plan, phaseSet, new NullProgressMonitor());

	}

	/**
	 * Flattens a map of string collections into one entry per value, so that {inst1=[a,b],
	 * inst2=[c]} with ':' gives inst1:a, inst1:b and inst2:c in the map's iteration order; these
	 * are passed to CoreUtil.collectionToString with the entry separator.
	 */
	protected String mapToString(Map<String, Collection<String>> map, String entrySeparator,
			String entryKeyValueSeparator) {
		Collection<String> entries = new ArrayList();
		Iterator mapIterator = map.entrySet().iterator();
		while (mapIterator.hasNext()) {
			Map.Entry<String, Collection<String>> cMapEntry = (Map.Entry) mapIterator.next();
			Collection<String> cMapEntryValueCollection = (Collection) cMapEntry.getValue();
			for (String cMapEntryValue : cMapEntryValueCollection) {
				StringBuilder buffer = new StringBuilder();

				buffer.append(cMapEntry.getKey().toString()).append(entryKeyValueSeparator)
						.append(cMapEntryValue);
				entries.add(buffer.toString());
			}

		}

		return CoreUtil.collectionToString(entries, entrySeparator);
	}
	
	
	/**
	 * Builds the fixed eight-step uninstall sequence: pre-uninstall, uninstall phases 1 to 3, a
	 * running-Java check that can stop the uninstall, phases 4 and 5, and post-uninstall; a new
	 * array and new phase objects are created on each call.
	 */
	protected SAGProvPhase[] getUninstallPhases() {
		SAGProvPhase[] sagPhases = new SAGProvPhase[8];

		// this is one time operation, apply phases directly provided
	
		sagPhases[0] = new SAGPreUnInstallPhase(agent);
		sagPhases[1] = new SAGUnInstallPhase("uninstall.phase1", agent);
		sagPhases[2] = new SAGUnInstallPhase("uninstall.phase2", agent);
		sagPhases[3] = new SAGUnInstallPhase("uninstall.phase3", agent);
		// this register runjava phase during uninstall process and
		// will allow user to abort the uninstallaltion.
		sagPhases[4] = new SAGDetectRunningJavaPhase(agent, appContext);
		// remaining uninstallation phases
		sagPhases[5] = new SAGUnInstallPhase("uninstall.phase4", agent);
		sagPhases[6] = new SAGUnInstallPhase("uninstall.phase5", agent);

		sagPhases[7] = new SAGPostUnInstallPhase(agent);
		return sagPhases;
	}
}
