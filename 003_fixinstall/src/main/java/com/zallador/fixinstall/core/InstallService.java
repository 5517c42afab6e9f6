package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.phases.SAGProvPhase;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * Installs and downloads fixes using configurable install and rollback phases.
 */
public class InstallService extends P2InstallSession {

	private static IFixLogger logger = LoggerFactory.getLogger(InstallService.class);

	private List<SAGProvPhase> installPhases = new ArrayList<SAGProvPhase>();
	private List<SAGProvPhase> rollbackPhases = new ArrayList<SAGProvPhase>();
	private boolean showCompleted;
	private boolean downloadReadmes = true;

	/**
	 * Creates InstallService based on SAGProvContext.
	 *
	 * @param sagContext
	 *          Context containing information needed to manage fixes.
	 */
	public InstallService(SAGProvContext sagContext) {
		super(sagContext.getAppContext());
		this.sagContext = sagContext;
	}

	/**
	 * @param monitor
	 *          Monitor to report progress to end user.
	 * @param origSession
	 *          Context to inherit from (inherits pretty much all members from this session).
	 */
	@Override
	public void initialize(IProgressMonitor monitor, final SUMSession origSession) {
		super.agent = origSession.agent;

		super.planner = origSession.planner;
		super.engine = origSession.engine;
		super.profile = origSession.profile;
		super.context = origSession.context;
		super.sagProvEngine = origSession.sagProvEngine;
		super.localStore = origSession.localStore;
		super.installation = origSession.installation;
		super.resolvedFixTree = origSession.resolvedFixTree;

		// The fix tree is shared with the original session, so its index is refreshed before this
		// session starts using it.
		getResolvedFixTree().refreshIndex();

		// The phase lists are rebuilt from the inherited session's phases, so earlier addPhase or
		// removePhase calls are discarded; adjust phases only after initialize.
		installPhases = new ArrayList<SAGProvPhase>(Arrays.asList(super.getInstallPhases()));
		rollbackPhases = new ArrayList<SAGProvPhase>(Arrays.asList(super.getUninstallPhases()));
	}

	/**
	 * Add an step to be run during fix installation
	 *
	 * @param phase
	 *          Installation step to add.
	 * @param index
	 *          Position in the list of steps.
	 */
	public void addPhase(SAGProvPhase phase, int index) {
		// Index must be between 0 and the current size inclusive, or List.add throws
		// IndexOutOfBoundsException; later phases shift one place right.
		installPhases.add(index, phase);
	}

	/**
	 * Remove an step to from fix installation
	 *
	 * @param index
	 *          Position in the list of steps.
	 */
	public void removePhase(int index) {
		// Index must name an existing phase, or List.remove throws IndexOutOfBoundsException.
		installPhases.remove(index);
	}

	/**
	 * Add an step to be run during fix rollback
	 *
	 * @param phase
	 *          Rollback step to add.
	 * @param index
	 *          Position in the list of steps.
	 */
	public void addRollbackPhase(SAGProvPhase phase, int index) {
		rollbackPhases.add(index, phase);
	}

	/**
	 * Remove and step to from fix rollback
	 *
	 * @param index
	 *          Position in the list of steps.
	 */
	public void removeRollbackPhase(int index) {
		rollbackPhases.remove(index);
	}

	@Override
	protected SAGProvPhase[] getInstallPhases() {
		// Returns a fresh array on each call, so callers cannot change the phase list through it.
		return installPhases.toArray(new SAGProvPhase[0]);
	}

	@Override
	protected SAGProvPhase[] getUninstallPhases() {
		return rollbackPhases.toArray(new SAGProvPhase[0]);
	}

	public IStatus performInstall(IProgressMonitor monitor, IProvisioningPlan plan, FixTree provisionedFixTree) {
		logger.debug("->preformInstall");

		ProvisionAction origProvAction = sagContext.getProvisionAction();
		AppAction origAction = appContext.getAction();

		IQueryResult<IInstallableUnit> queryResult = plan.getAdditions().query(QueryUtil.ALL_UNITS, new NullProgressMonitor());
		Set<IInstallableUnit> fixesToInstall = queryResult.toSet();
		logger.debug("Plan to install"+fixesToInstall);
		// The provision and app actions are switched to an online install for the run and restored
		// in the finally block, even when a step fails or throws.
		sagContext.setProvisionAction(ProvisionAction.INSTALL);
		appContext.setAction(AppAction.INSTALL_ONLINE);
		appAction=AppAction.INSTALL_ONLINE;
		try {
			this.plan = plan;
			this.provisionedFixTree = provisionedFixTree;

			// Rollback of failed fixes runs only when the provisioning step returns OK; any other
			// status is returned at once.
			IStatus status = executeProvisionActionStep(monitor, showCompleted);
			if (!status.isOK()) {
				return status;
			}

			return rollbackFailedFixesStep(monitor);

		} finally {
			sagContext.setProvisionAction(origProvAction);
			appContext.setAction(origAction);
			logger.debug("<-preformInstall");
		}
	}
	
	public IStatus preformDownload(IProgressMonitor monitor, IProvisioningPlan plan) {
		logger.debug("<-preformDownload");

		ProvisionAction origProvAction = sagContext.getProvisionAction();
		AppAction origAction = appContext.getAction();

		IQueryResult<IInstallableUnit> queryResult = plan.getAdditions().query(QueryUtil.ALL_UNITS, new NullProgressMonitor());
		Set<IInstallableUnit> fixesToDownload = queryResult.toSet();
		logger.debug("Plan to download"+fixesToDownload);
		sagContext.setProvisionAction(ProvisionAction.INSTALL);
		appContext.setAction(AppAction.INSTALL_ONLINE);
		appAction=AppAction.INSTALL_ONLINE;
		try {
			// Download sets only the plan; provisionedFixTree keeps whatever value an earlier
			// install left in it.
			this.plan = plan;

			return downloadFixesStep(monitor);

		} finally {
			sagContext.setProvisionAction(origProvAction);
			appContext.setAction(origAction);
			logger.debug("<-preformDownload");
		}
	}

	public boolean isShowCompleted() {
		return showCompleted;
	}

	public void setShowCompleted(boolean showCompleted) {
		this.showCompleted = showCompleted;
	}

	
	/**
	 * Indicate if we will download readme files for installed fixes
	 *
	 * @param downloadReadmes what to set
	 */
	public void setDownloadReadmes(boolean downloadReadmes) {
		this.downloadReadmes = downloadReadmes;
	}
	
	/**
	 * Check if the service is configured to download readme files for installed fixes
	 *
	 * @return will download readmes
	 */
	public boolean isDownloadReadmes() {
		return downloadReadmes;
	}
	
	
	/**
	 * Stores readme files only when downloading of readmes is enabled.
	 */
	@Override
	public void storeReadmeFiles(AppAction action) {
		// When readme download is off, the parent implementation is skipped entirely and nothing
		// is stored.
		if (downloadReadmes) {
			logger.debug("Will try to download readmes");
			super.storeReadmeFiles(action);
		}
		else logger.debug("Skip downloading of readmes");
	}
}
