/*
 * Sets up and holds the p2 state for one fix-provisioning session. initializeEngine must run
 * first: it picks a provisioning agent, takes the planner, engine and profile registry from it,
 * finds or creates the "self" profile, and registers the given UI service. initializeRepo then
 * clears every known repository and, in online mode, registers the fix repository and refreshes it
 * with retries. The plan field is shared by inspectPlan, logPlan, isSudoPageRequired and
 * getIUsRequiringAdminRights, which read its additions and removals.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.app.ProvisionOptions;
import com.zallador.fixinstall.common.FixServiceException;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.ssl.SSLContextManager;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.EquinoxUtils;

import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.ServiceReference;

/**
 *
 * This is the core class. This class is responsible for all p2 operations
 *
 */
public class P2CoreSession
{

	private static final IFixLogger logger = LoggerFactory.getLogger(P2CoreSession.class);

	/**
	 * Upper bound on refresh attempts in initializeRepo; counter starts at 1, so at most 10
	 * attempts, each failed one followed by a 3 second sleep and a cache clean, about 30 seconds
	 * of waiting before the final failure is rethrown.
	 */
	private static final int COUNTER_MAX = 10;

	protected IProvisioningAgent agent;
	protected IProfileRegistry registry;
	protected IProfile profile;
	protected IMetadataRepositoryManager metadataManager;
	protected IArtifactRepositoryManager artifactManager;
	protected IArtifactRepository artifactRepo;
	protected IMetadataRepository srcMetaRepository;
	protected IEngine engine;
	protected ProvisioningContext context;

	protected IPlanner planner;

	/**
	 * Must be assigned before inspectPlan, logPlan, isSudoPageRequired or
	 * getIUsRequiringAdminRights is called, since each of them dereferences it directly.
	 */
	protected IProvisioningPlan plan;

	protected ProvisionOptions provisionOptions;

	protected URI p2URI;

	protected ProvisionAction provisionAction;

	protected AppAction appAction;

	protected File installDir;

	protected FixRepo fixRepo;

	/**
	 * Only the four-argument constructor sets this; when true, initializeEngine uses the running
	 * agent even if an install directory is given.
	 */
	private boolean isInventory;

	/**
	 * Defaults to true; when false, initializeRepo stops after clearing the known repositories, so
	 * p2URI, srcMetaRepository and artifactRepo stay unassigned.
	 */
	private boolean onlineMode = true;

	/**
	 * Constructor for P2Session
	 */
	public P2CoreSession(ProvisionOptions provisionOptions, File installDir, FixRepo fixRepo)
	{
		super();
		this.provisionOptions = provisionOptions;
		// The options must carry an app action, because the next line dereferences it to get the
		// provision action.
		this.appAction = provisionOptions.getAppAction();
		this.provisionAction = appAction.getProvisionAction();
		this.installDir = installDir;
		this.fixRepo = fixRepo;
	}

	/**
	 * Constructor for P2Session, with a flag telling whether the session is used for inventory
	 */
	public P2CoreSession(ProvisionOptions provisionOptions, File installDir, FixRepo fixRepo, boolean isInventory)
	{
		this(provisionOptions, installDir, fixRepo);
		// Set after the chained constructor, which leaves it false.
		this.isInventory = isInventory;
	}

	/**
	 *
	 * Initializes the equinox engine
	 *
	 * @param sagP2UIService
	 *
	 * @throws ProvisionException
	 * @throws FixServiceException
	 *
	 */
	public void initializeEngine(SAGP2UIService sagP2UIService) throws ProvisionException, FixServiceException
	{
		logger.debug("->initializeEngine");

		// Self-update, a missing install directory or an inventory run all work on the agent of
		// the running framework rather than on one tied to an installation.
		if (sagP2UIService.isSelfupdate() || installDir == null || isInventory)
		{
			// selfupdate, no installation directory or inventory: use the running agent
			ServiceReference reference = Activator.getContext().getServiceReference(IProvisioningAgent.SERVICE_NAME);
			agent = (IProvisioningAgent) Activator.getContext().getService(reference);
		}
		else
		{
			// Otherwise the agent is built over the profile area below the target installation
			// directory.
			File file = new File(installDir,
					"install/fix/profile");
			agent = EquinoxUtils.retrieveAgent(file);
		}

		planner = (IPlanner) EquinoxUtils.retrieveService(agent, IPlanner.SERVICE_NAME);
		engine = (IEngine) EquinoxUtils.retrieveService(agent, IEngine.SERVICE_NAME);
		registry = (IProfileRegistry) EquinoxUtils.retrieveService(agent, IProfileRegistry.SERVICE_NAME);
		// Depends on registry being assigned just above, so the order of these lookups matters.
		profile = retrieveP2Profile(installDir);

		logger.info("Initializing p2 context");
		context = new ProvisioningContext(agent);

		// We override UI Services, also on the running agent: p2 asks that one for the credentials of a repository.
		agent.registerService(UIServices.SERVICE_NAME, sagP2UIService);
		// Registered on both agents, so credential prompts reach the given UI service whichever
		// agent p2 consults.
		EquinoxUtils.retrieveAgent().registerService(UIServices.SERVICE_NAME, sagP2UIService);

		logger.debug("<-initializeEngine");
	}

	/**
	 *
	 * Returns set of IU in the provisioning plan - {@link IInstallableUnit}
	 *
	 * @return Set<IInstallableUnit>
	 *
	 */
	private Set<IInstallableUnit> getProvisioningPlanIUs()
	{
		// Additions and removals are merged into one set, so a unit appearing in both is counted
		// once.
		Set<IInstallableUnit> units = plan.getAdditions().query(QueryUtil.createIUAnyQuery(), null).toSet();
		units.addAll(plan.getRemovals().query(QueryUtil.createIUAnyQuery(), null).toSet());

		return units;
	}

	/**
	 *
	 * @return profile - {@link IProfile}
	 *
	 * @throws ProvisionException
	 *
	 */
	private IProfile retrieveP2Profile(File installDir) throws ProvisionException
	{
		// The profile id is fixed; on first use the profile is created with the properties from
		// prepareP2ProfileProps.
		String profileId = "self";
		IProfile p = registry.getProfile(profileId);
		if (p == null)
		{
			return registry.addProfile(profileId, prepareP2ProfileProps(installDir));
		}
		return p;
	}

	/**
	 *
	 * Creates the properties needed for the profile
	 *
	 *
	 * @return profileProperties - a Map<String,String> of profile properties
	 *
	 */
	protected Map<String, String> prepareP2ProfileProps(File installDir)
	{
		Map<String, String> props = new HashMap<>();
		// With no install directory, the path falls back to the home directory from Settings.
		String installDirPath = installDir != null ? installDir.getAbsolutePath() : Settings.getSumHomeDir();

		props.put("webm_install_dir", installDirPath);
		props.put("regular", "true");
		// Stored as the string "-1".
		props.put("lastUpdatedTime", String.valueOf(-1));

		return props;
	}

	/**
	 * Initialize repository management
	 */
	protected void initializeRepoBasic()
	{
		metadataManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
		artifactManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);

		// Clearing both managers leaves only the fix repository registered once initializeRepo
		// adds it.
		removeKnownRepositories((IRepositoryManager<?>) metadataManager);
		removeKnownRepositories((IRepositoryManager<?>) artifactManager);
	}

	/**
	 *
	 * Registers and refreshes the fix repository, retrying on failure
	 *
	 * @param monitor
	 * @throws ProvisionException
	 * @throws InterruptedException
	 *
	 */
	protected void initializeRepo(IProgressMonitor monitor) throws ProvisionException, InterruptedException
	{
		logger.debug("->initializeRepo");
		initializeRepoBasic();

		if (!isOnlineMode())
		{
			return;
		}

		try
		{
			// Image and script installs count as offline: a refresh failure is then swallowed, and
			// the loop condition ends after a single attempt.
			boolean isOnline = !(appAction == AppAction.INSTALL_IMAGE || appAction == AppAction.INSTALL_SCRIPT);

			p2URI = fixRepo.getURI();

			logger.console("Initializing connection with repository");
			logger.info("Refreshing the repository " + p2URI.getHost());

			// Set the default SSL socket factory
			try
			{
				// The result of this call is unused; a failure is only printed, and the next block
				// calls it again and logs its own failure.
				SSLContextManager.getSSLContext();
			}
			catch (IOException | GeneralSecurityException e1)
			{
				e1.printStackTrace();
			}

			try
			{
				SSLSocketFactory sslSocketFactory = SSLContextManager.getSSLContext().getSocketFactory();
				HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
			}
			catch (IOException | GeneralSecurityException e)
			{
				logger.error("There is a problem while settings a custom socket factory!" + e.getMessage(), e);
			}

			// The same URI is added to the metadata and the artifact manager before either is
			// refreshed.
			metadataManager.addRepository(p2URI);
			artifactManager.addRepository(p2URI);

			boolean isLoaded = false;
			// Trace: attempt 1 fails, sleep, clean cache, counter becomes 2; after the tenth
			// failure counter equals COUNTER_MAX and the exception is rethrown, so the loop ends
			// only by success or by that throw.
			int counter = 1;
			do
			{
				try
				{
					srcMetaRepository = metadataManager.refreshRepository(p2URI, monitor);
					artifactRepo = artifactManager.refreshRepository(p2URI, monitor);

					isLoaded = true;
				}
				catch (Exception e)
				{
					// If the action is offline (image or script install), do nothing
					if (isOnline)
					{
						// Proxy failures are rethrown at once, without retrying or cleaning the
						// cache.
						if (e.getMessage() != null && e.getMessage().contains("proxy"))
						{
							logger.debug("Proxy configuration error: " + e.getMessage());
							throw e;
						}

						logger.debug("Cleaning repository for attempt: " + counter);
						Thread.sleep(3000);
						// The repository cache is cleaned before each retry so the next refresh
						// does not reuse what failed.
						CoreUtil.delRepoCache(agent, logger);
						if (counter == COUNTER_MAX)
						{
							logger.error(
									"Cannot load the repo: " + p2URI + " Tried " + COUNTER_MAX + " times:  exc:" + e.getMessage(),
									e);
							throw e;
						}
						counter++;

					}

				}
			} while (isOnline && !isLoaded && counter <= COUNTER_MAX);
		}
		finally
		{
			// Runs on return, on success and on a rethrown exception alike.
			logger.debug("<-initializeRepo");
		}
	}

	/**
	 * Recursively logs a status tree: OK nodes, including OK children, are skipped, messages go to
	 * the console and any exception's stack trace is logged as an error.
	 */
	protected void dumpIStatus(IStatus status)
	{
		if (status.isOK())
			return;
		logger.console(status.getMessage());
		if (status.getException() != null)
		{
			logger.error(Arrays.toString(status.getException().getStackTrace()));
		}
		logger.info("\n");
		if (status.isMultiStatus())
		{
			IStatus[] child = status.getChildren();
			for (IStatus element : child)
			{
				dumpIStatus(element);
			}
		}
	}

	/**
	 *
	 * Inspects the plan
	 *
	 * If plan is not ok, then log the error message/exceptions(if any)
	 *
	 */
	protected void inspectPlan()
	{

		logger.debug("->inspectPlan");
		IStatus status = plan.getStatus();

		if (status.isOK())
		{
			logger.info("Provisioning plan is ok");
		}
		else
		{
			logger.info("Provisioning plan is NOT OK");
			logger.info("error message:" + status.getMessage());
			logStatusException(status);
			// Only the direct children are logged here, unlike dumpIStatus, which descends the
			// whole tree.
			IStatus[] statuses = status.getChildren();
			if (statuses != null)
			{
				for (IStatus statuse : statuses)
				{
					logger.info("child status:" + statuse);
					logger.info("child status error message:" + statuse.getMessage());
					logStatusException(statuse);
				}
			}

		}

		// The plan is listed whether or not its status is OK.
		logPlan();
		logger.debug("<-inspectPlan");
	}

	private void logStatusException(IStatus statuse)
	{
		Throwable e = statuse.getException();
		if (e != null)
		{
			logger.err(getClass(), "Exception in inspecting plan:" + e.getMessage(), e);
		}
	}

	/**
	 *
	 * Logs the provisioning plan.
	 *
	 * Logs both the additions and removals
	 *
	 */
	public void logPlan()
	{
		String action = "Operating with ";
		// The label depends on the provision action; any action other than the three checked keeps
		// "Operating with ".
		if (provisionAction.equals(ProvisionAction.INSTALL))
		{
			action = "To be installed: ";

		}
		else if (provisionAction.equals(ProvisionAction.IMAGE))
		{
			action = "To be added in image: ";
		}
		else if (provisionAction.equals(ProvisionAction.UNINSTALL))
		{
			action = "To be uninstalled: ";
		}

		String actionString = action;

		// The lambda parameter shadows the plan field; it queries whichever queryable is passed,
		// here the additions and then the removals.
		Function<IQueryable<IInstallableUnit>, Set<IInstallableUnit>> planToSet = plan -> plan
				.query(QueryUtil.createIUAnyQuery(), null).toSet();

		for (IInstallableUnit iu : planToSet.apply(plan.getAdditions()))
		{

			logger.info(actionString + iu);
		}
		for (IInstallableUnit iu : planToSet.apply(plan.getRemovals()))
		{
			logger.info("To be removed: " + iu);
		}
	}

	/**
	 *
	 * Checks whether sudo page is required or not
	 *
	 */
	protected boolean isSudoPageRequired()
	{
		// True if any unit being added or removed carries the panel property, whatever its value.
		return StreamSupport.stream(getProvisioningPlanIUs().spliterator(), false)
				.anyMatch(iu -> iu.getProperty("com.zallador.wm.fix.panels.1") != null);
	}

	/**
	 *
	 * Returns a Set<IInstallableUnit>, setting of all the IUs needing admin rights for installation
	 *
	 * but if running from an administrator account, we create an empty set
	 *
	 */
	protected Set<IInstallableUnit> getIUsRequiringAdminRights()
	{
		// An administrator account gets an empty set; otherwise units from both additions and
		// removals are kept when CoreUtil reports that they need admin rights.
		return CoreUtil.isRunningAsAdministrator(logger) ? new HashSet<IInstallableUnit>()
				: StreamSupport.stream(getProvisioningPlanIUs().spliterator(), false)
						.filter(CoreUtil::isAdminRequiredForFix)
						.collect(Collectors.toSet());
	}

	/**
	 * Removes all known repositories
	 * 
	 * @param repositoryManager
	 */
	private void removeKnownRepositories(IRepositoryManager<?> repositoryManager)
	{
		// Applied to both managers by initializeRepoBasic; REPOSITORIES_ALL also covers
		// repositories that are disabled.
		for (URI uri : repositoryManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL))
		{
			repositoryManager.removeRepository(uri);
		}
	}

	/**
	 * 
	 * @return true if online mode is enabled (for repository access) or false
	 */
	public boolean isOnlineMode()
	{
		return onlineMode;
	}

	/**
	 * 
	 * @param onlineMode switch online mode for repository access
	 */
	public void setOnlineMode(boolean onlineMode)
	{
		this.onlineMode = onlineMode;
	}

}
