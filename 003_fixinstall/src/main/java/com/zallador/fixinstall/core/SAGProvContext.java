/*
 * Holds the state of one fix provisioning run. Most of it is kept per installable unit: backup and
 * temp locations, target and affected products, uninstall instruction writers, fix packages, OSGi
 * profile bookkeeping, post-provision instructions and status. The constructor copies run-wide
 * values from AppContext and builds every per-unit map empty. It also loads all fix actions and
 * input panels from the Eclipse extension registry. Other code fills the maps through the setters
 * and adders while provisioning proceeds. Progress accumulates across actions unless an override
 * value is set, and cloneMe makes a fresh context that shares only a few collaborators.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.EmpowerSession;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.processors.FixActionWrapper;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IInstallation;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.framework.ISharedContext;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * All per-unit state is keyed by IInstallableUnit and kept in plain HashMap and ArrayList fields
 * with no synchronization, so getters return null for a unit that was never stored.
 */
@SuppressWarnings("deprecation")
public class SAGProvContext {

	/**
	 * One static logger serves every instance, and getLogger hands out this same object.
	 */
	private static final IFixLogger logger = LoggerFactory.getLogger(SAGProvContext.class);

	/**
	 * Prefix of the environment variables that control profile startup.
	 */
	private static final String START_UPDATED_PREFIX = "START_UPDATED_";

	public static final String AE_SHUTDOWN_FLAG = "ae_shutdown_flag";

	public static final String IS_HOST_PORT = "is_host";

	public static final String IS_USER = "is_user";

	public static final String IS_PASSWORD = "is_password";

	public static final String IS_SHUTDOWN_FLAG = "is_shutdown_flag";

	public static final String IS_INPUT_FLAG = "is_input_flag";

	/**
	 * Stays null when AppContext reports CREATE_SCRIPT or INVALID, unless setProvisionAction
	 * assigns it later.
	 */
	private ProvisionAction provisionAction = null;

	/**
	 * The per-unit maps are created in the constructor, and each setter replaces any earlier value
	 * for the same unit.
	 */
	private Map<IInstallableUnit, File> backupLocations = null;

	private Map<IInstallableUnit, File> tempLocations = null;

	private Map<IInstallableUnit, Collection<IFixProduct>> targetProducts = null;

	private Map<IInstallableUnit, Collection<IFixProduct>> affectedProducts = null;

	private Map<IInstallableUnit, UnInstallInstructionWriter> instructionWriters = null;

	private Map<IInstallableUnit, File> fixPackages = null;

	private File installDir = null;

	/**
	 * Free-form key/value stores shared by callers; nothing in this class reads particular keys
	 * from them.
	 */
	private Map<String, Object> parameters;

	private Map<String, String> stringParameters;

	private File localRepoPath = null;

	private IMetadataRepository localMetadataRepository = null;

	private IArtifactRepository localArtifactRepository = null;

	private File imageFile = null;

	/**
	 * Left null when the action is UNINSTALL; otherwise taken from the fix repository's URI at
	 * construction.
	 */
	private URI p2OnlineURI = null;

	/**
	 * Both collections are set and read only through CoreUtil.returnCopy, but addFailedIu adds
	 * directly to the stored failed collection.
	 */
	private Collection<IInstallableUnit> failedIUs;

	private Collection<IInstallableUnit> selectedFixes;

	/**
	 * These four fields are package-visible, so code in this package may touch them without going
	 * through the accessors.
	 */
	IInstallation installation;

	IProfile profile;

	IProvisioningAgent agent;

	Collection<FixActionWrapper> executedActions;

	private File sumHome = null;

	private EmpowerSession empowerSession = null;

	/**
	 * Holds one FixProvStatus per unit, created either by initializeProvStatus or lazily by
	 * addActionStatus.
	 */
	private Map<IInstallableUnit, FixProvStatus> provStatusMap;

	private ISharedContext sharedContext = null;

	private Collection<IProductPanel> inputPanels = null;

	private FixActionParser actionParser = null;

	private AppContext appContext = null;

	private LocalStore localStore;

	private Map<IInstallableUnit, Collection<IInstallableUnit>> rollbackMap;

	/**
	 * Filled once by loadActions and loadProductPanels, keyed by the name each loaded object
	 * reports; a later entry with the same name replaces an earlier one.
	 */
	private Map<String, IFixAction> allActionsMap;

	private Map<String, IProductPanel> allInputPanelsMap;

	/**
	 * Each map goes from unit to a profile-keyed map of string collections, and entries are merged
	 * through putAll instead of being overwritten.
	 */
	private Map<IInstallableUnit, Map<String, Collection<String>>> osgiFixesTargetProfilesAlready;
	private Map<IInstallableUnit, Map<String, Collection<String>>> osgiFixesTargetProfilesNew;
	private Map<IInstallableUnit, Map<String, Collection<String>>> osgiFixesPatchedProfilesAlready;
	private Map<IInstallableUnit, Map<String, Collection<String>>> osgiFixesPatchedProfilesNew;
	private Map<IInstallableUnit, Map<String, Collection<String>>> osgiFixesIUsMatchingExpressionsAlready;
	private Map<IInstallableUnit, Map<String, Collection<String>>> osgiFixesIUsMatchingExpressionsNew;
	private Map<IInstallableUnit, Boolean> osgiFixesReinstallFlag;

	private File imageWorkingDir = null;

	private File imageCacheDir = null;

	/**
	 * Initialized inline rather than in the constructor, and it only grows, because
	 * setExitOnFailureIus adds.
	 */
	private Set<IInstallableUnit> exitOnFailureIus = new HashSet<IInstallableUnit>();

	private Map<IInstallableUnit, Collection<IInstruction>> postProvisionInstructions;

	/**
	 * Accumulated percentage moved by updateActionProgress and clamped to 100.
	 */
	private double actionsProgress = 0.0;

	/**
	 * A value of -1 means no override; any other value replaces the accumulated progress in
	 * getActionsProgress.
	 */
	private double overrideActionsProgress = -1.0;

	private boolean isCompleteMessagePrinted = false;

	/**
	 * The AppContext must already have its install directory, fix repository (unless
	 * uninstalling), empower session and failed units in place, since they are read here.
	 */
	public SAGProvContext(AppContext appContext) {
		this.appContext = appContext;

		this.backupLocations = new HashMap<IInstallableUnit, File>();
		this.tempLocations = new HashMap<IInstallableUnit, File>();
		this.targetProducts = new HashMap<IInstallableUnit, Collection<IFixProduct>>();
		this.affectedProducts = new HashMap<IInstallableUnit, Collection<IFixProduct>>();
		this.instructionWriters = new HashMap<IInstallableUnit, UnInstallInstructionWriter>();
		this.fixPackages = new HashMap<IInstallableUnit, File>();

		this.installDir = appContext.getInstallDirectory();
		ProvisionAction pa = appContext.getProvisionAction();
		// CREATE_SCRIPT and INVALID are not stored, so those runs see a null provision action.
		if (pa != ProvisionAction.CREATE_SCRIPT && pa != ProvisionAction.INVALID) {
			this.provisionAction = pa;
		}
		this.imageFile = appContext.getImageFile();

		this.parameters = new HashMap<String, Object>();
		this.stringParameters = new HashMap<String, String>();

		this.executedActions = new ArrayList<FixActionWrapper>();

		// A null action also differs from UNINSTALL, so CREATE_SCRIPT and INVALID runs still read
		// the fix repository URI here.
		if (this.provisionAction != ProvisionAction.UNINSTALL) {
			this.p2OnlineURI = appContext.getFixRepo().getURI();
		}
		this.sumHome = new File(Settings.getSumHomeDir());

		this.empowerSession = appContext.getEmpowerSession();

		this.provStatusMap = new HashMap<IInstallableUnit, FixProvStatus>();
		// Goes through the setter so the stored collection is the result of CoreUtil.returnCopy
		// and not AppContext's own reference.
		setFailedIUs(appContext.getFailedIUs());

		// Registry loading runs for every instance, cloneMe included, and a CoreException from an
		// action aborts construction.
		loadActions();
		loadProductPanels();

		this.osgiFixesPatchedProfilesAlready = new HashMap<IInstallableUnit, Map<String, Collection<String>>>();
		this.osgiFixesPatchedProfilesNew = new HashMap<IInstallableUnit, Map<String, Collection<String>>>();
		this.osgiFixesTargetProfilesAlready = new HashMap<IInstallableUnit, Map<String, Collection<String>>>();
		this.osgiFixesTargetProfilesNew = new HashMap<IInstallableUnit, Map<String, Collection<String>>>();
		this.osgiFixesIUsMatchingExpressionsAlready = new HashMap<IInstallableUnit, Map<String, Collection<String>>>();
		this.osgiFixesIUsMatchingExpressionsNew = new HashMap<IInstallableUnit, Map<String, Collection<String>>>();
		this.osgiFixesReinstallFlag = new HashMap<IInstallableUnit, Boolean>();

		this.postProvisionInstructions = new HashMap<IInstallableUnit, Collection<IInstruction>>();

	}

	public boolean isForceOSGiUninstall() {
		return appContext.isForceOSGiUninstall();
	}

	public File getInstallDir() {
		return installDir;
	}

	public ProvisionAction getProvisionAction() {
		return provisionAction;
	}

	public void setProvisionAction(ProvisionAction provisionAction) {
		this.provisionAction = provisionAction;
	}

	public void setBacupLocation(IInstallableUnit iu, File backupLocation) {
		backupLocations.put(iu, backupLocation);
	}

	public File getBackupLocation(IInstallableUnit iu) {
		return backupLocations.get(iu);
	}

	public void setTempLocation(IInstallableUnit iu, File tempLocation) {
		tempLocations.put(iu, tempLocation);
	}

	public File getTempLocation(IInstallableUnit iu) {
		return tempLocations.get(iu);
	}

	public void setTargetProducts(IInstallableUnit iu, Collection<IFixProduct> iuTargetProducts) {
		this.targetProducts.put(iu, iuTargetProducts);
	}

	public Collection<IFixProduct> getTargetProducts(IInstallableUnit iu) {
		return targetProducts.get(iu);
	}

	public void setInstructionWriter(IInstallableUnit iu, UnInstallInstructionWriter instructionWriter) {
		instructionWriters.put(iu, instructionWriter);
	}

	public UnInstallInstructionWriter getInstructionWriter(IInstallableUnit iu) {
		return instructionWriters.get(iu);
	}

	public void setFixPackage(IInstallableUnit iu, File file) {
		fixPackages.put(iu, file);
	}

	public File getFixPackage(IInstallableUnit iu) {
		return fixPackages.get(iu);
	}

	public void setParameter(String key, Object value) {
		parameters.put(key, value);
	}

	public Object getParameter(String key) {
		return parameters.get(key);
	}

	public void setStringParameter(String key, String value) {
		stringParameters.put(key, value);
	}

	public String getStringParameter(String key) {
		return stringParameters.get(key);
	}

	public File getLocalRepoPath() {
		return localRepoPath;
	}

	public void setLocalRepoPath(File localRepoPath) {
		this.localRepoPath = localRepoPath;
	}

	public IMetadataRepository getLocalMetadataRepository() {
		return localMetadataRepository;
	}

	public void setLocalMetadataRepository(IMetadataRepository localMetadataRepository) {
		this.localMetadataRepository = localMetadataRepository;
	}

	public IArtifactRepository getLocalArtifactRepository() {
		return localArtifactRepository;
	}

	public void setLocalArtifactRepository(IArtifactRepository localArtifactRepository) {
		this.localArtifactRepository = localArtifactRepository;
	}

	public File getImageFile() {
		return imageFile;
	}

	public IFixLogger getLogger() {
		return logger;
	}

	public IInstallation getInstallation() {
		return installation;
	}

	public void setInstallation(IInstallation installation) {
		this.installation = installation;
	}

	public IProfile getProfile() {
		return profile;
	}

	public void setProfile(IProfile profile) {
		this.profile = profile;
	}

	public IProvisioningAgent getAgent() {
		return agent;
	}

	public void setAgent(IProvisioningAgent agent) {
		this.agent = agent;
	}

	public Collection<FixActionWrapper> getExecutedActions() {
		return executedActions;
	}

	public void addToExecutedActions(FixActionWrapper action) {
		executedActions.add(action);
	}

	public URI getP2OnlineURI() {
		return p2OnlineURI;
	}

	public void setP2OnlineURI(URI p2OnlineURI) {
		this.p2OnlineURI = p2OnlineURI;
	}

	public Collection<IFixProduct> getAffectedProducts(IInstallableUnit iu) {
		return affectedProducts.get(iu);
	}

	public void addAffectedProducts(IInstallableUnit iu, Collection<IFixProduct> affectedProducts) {
		this.affectedProducts.put(iu, affectedProducts);
	}

	public File getSumHome() {
		return sumHome;
	}

	public void setSumHome(File sumHome) {
		this.sumHome = sumHome;
	}

	public EmpowerSession getEmpowerSession() {
		return empowerSession;
	}

	public void setEmpowerSession(EmpowerSession empowerSession) {
		this.empowerSession = empowerSession;
	}

	/**
	 * Replaces any existing status for the unit, so action statuses recorded earlier for it are
	 * dropped.
	 */
	public void initializeProvStatus(IInstallableUnit iu) {
		FixProvStatus provStatus = new FixProvStatus(iu);
		provStatusMap.put(iu, provStatus);
	}

	/**
	 * Creates the unit's status on first use, so callers need not call initializeProvStatus
	 * beforehand.
	 */
	public void addActionStatus(IInstallableUnit iu, FixActionStatus status) {

		FixProvStatus provStatus = provStatusMap.get(iu);

		if (provStatus == null) {
			provStatus = new FixProvStatus(iu);
			provStatusMap.put(iu, provStatus);
		}
		provStatus.addActionStatus(status);
	}

	public FixProvStatus getProvStatus(IInstallableUnit iu) {
		return provStatusMap.get(iu);
	}

	public ISharedContext getSharedContext() {
		return sharedContext;
	}

	public void setSharedContext(ISharedContext sharedContext) {
		this.sharedContext = sharedContext;
	}

	public Collection<IProductPanel> getInputPanels() {
		return inputPanels;
	}

	public void setInputPanels(Collection<IProductPanel> inputPanels) {
		this.inputPanels = inputPanels;
	}

	public FixActionParser getActionParser() {
		return actionParser;
	}

	public void setActionParser(FixActionParser actionParser) {
		this.actionParser = actionParser;
	}

	public LocalStore getLocalStore() {
		return localStore;
	}

	public void setLocalStore(LocalStore localStore) {
		this.localStore = localStore;
	}

	/**
	 * The copy gets fresh empty per-unit maps and freshly loaded actions and panels. Its provision
	 * action and failed units are read again from appContext, so a change made here through
	 * setProvisionAction or addFailedIu does not carry over. The input panels are set to every
	 * panel loaded by this instance, not to this instance's inputPanels, and a later change to
	 * this instance's shared context, agent, profile or installation does not reach the copy.
	 */
	public SAGProvContext cloneMe() {
		SAGProvContext copy = new SAGProvContext(appContext);
		copy.setSharedContext(sharedContext);
		copy.setActionParser(actionParser);
		copy.setAgent(agent);
		copy.setProfile(profile);
		copy.setInstallation(installation);
		copy.setInputPanels(new ArrayList<IProductPanel>(allInputPanelsMap.values()));
		return copy;
	}

	public Map<IInstallableUnit, Collection<IInstallableUnit>> getRollbackMap() {
		return rollbackMap;
	}

	public void setRollbackMap(Map<IInstallableUnit, Collection<IInstallableUnit>> rollbackMap) {
		this.rollbackMap = rollbackMap;
	}

	public Collection<IInstallableUnit> getFailedIUs() {
		return (Collection<IInstallableUnit>) CoreUtil.returnCopy(this.failedIUs);
	}

	public void addFailedIu(IInstallableUnit iu) {
		this.failedIUs.add(iu);
	}

	public void setFailedIUs(Collection<IInstallableUnit> failedIUs) {
		this.failedIUs = (Collection<IInstallableUnit>) CoreUtil.returnCopy(failedIUs);
	}

	public Collection<IInstallableUnit> getSelectedFixes() {
		return (Collection<IInstallableUnit>) CoreUtil.returnCopy(this.selectedFixes);
	}

	public void setSelectedFixes(Collection<IInstallableUnit> selectedFixes) {
		this.selectedFixes = (Collection<IInstallableUnit>) CoreUtil.returnCopy(selectedFixes);
	}

	public Map<String, IFixAction> getAllActionsMap() {
		return allActionsMap;
	}

	public Map<String, IProductPanel> getAllInputPanelsMap() {
		return allInputPanelsMap;
	}

	public Map<String, Collection<String>> getOSGIFixesTargetProfilesAlready(IInstallableUnit iu) {
		return osgiFixesTargetProfilesAlready.get(iu);
	}

	public Map<String, Collection<String>> getOSGIFixesTargetProfilesNew(IInstallableUnit iu) {
		return osgiFixesTargetProfilesNew.get(iu);
	}

	public Map<String, Collection<String>> getOSGIFixesPatchedProfilesAlready(IInstallableUnit iu) {
		return osgiFixesPatchedProfilesAlready.get(iu);
	}

	public Map<String, Collection<String>> getOSGIFixesPatchedProfilesNew(IInstallableUnit iu) {
		return osgiFixesPatchedProfilesNew.get(iu);
	}

	/**
	 * An absent entry counts as false, so units never flagged are treated as not being
	 * reinstalled.
	 */
	public boolean isOSGIFixReinstall(IInstallableUnit iu) {
		if (this.osgiFixesReinstallFlag.get(iu) == null) {
			return false;
		} else {
			return this.osgiFixesReinstallFlag.get(iu).booleanValue();
		}
	}

	public Map<String, Collection<String>> getOSGIFixesMatchingExpressionsAlready(IInstallableUnit iu) {
		return osgiFixesIUsMatchingExpressionsAlready.get(iu);
	}

	public Map<String, Collection<String>> getOSGIFixesMatchingExpressionsNew(IInstallableUnit iu) {
		return osgiFixesIUsMatchingExpressionsNew.get(iu);
	}

	public void setOSGIFixReinstall(IInstallableUnit iu, Boolean value) {
		osgiFixesReinstallFlag.put(iu, value);
	}

	public void addOSGIFixesTargetProfilesAlready(IInstallableUnit iu,
			Map<String, Collection<String>> newOSGIFixesTargetProfilesAlready) {
		putAll(iu, newOSGIFixesTargetProfilesAlready, this.osgiFixesTargetProfilesAlready);
	}

	public void addOSGIFixesTargetProfilesNew(IInstallableUnit iu,
			Map<String, Collection<String>> newOSGIFixesTargetProfilesNew) {
		putAll(iu, newOSGIFixesTargetProfilesNew, this.osgiFixesTargetProfilesNew);
	}

	public void addOSGIFixesPatchedProfilesAlready(IInstallableUnit iu,
			Map<String, Collection<String>> newOSGIFixesPatchedProfilesAlready) {
		putAll(iu, newOSGIFixesPatchedProfilesAlready, this.osgiFixesPatchedProfilesAlready);
	}

	public void addOSGIFixesPatchedProfilesNew(IInstallableUnit iu,
			Map<String, Collection<String>> newOSGIFixesPatchedProfilesNew) {
		putAll(iu, newOSGIFixesPatchedProfilesNew, this.osgiFixesPatchedProfilesNew);
	}

	/**
	 * Merges source into the unit's entry in destination. A null or empty source is ignored. For a
	 * unit not yet present, the source entries are put as they are, so those keys hold the
	 * caller's own collection objects. Otherwise each key's values are added into the stored
	 * collection, and only keys new to the unit get a HashSet. Example: stored {p1:{a}} with
	 * source {p1:[a,b], p2:[c]} gives {p1:{a,b}, p2:{c}}.
	 */
	private void putAll(IInstallableUnit iu, Map<String, Collection<String>> source,
			Map<IInstallableUnit, Map<String, Collection<String>>> destination) {

		if (source == null || source.isEmpty()) {
			return;
		}

		Map<String, Collection<String>> existingMapValue = destination.get(iu);

		if (existingMapValue == null) {
			existingMapValue = new HashMap<String, Collection<String>>();
			destination.put(iu, existingMapValue);
			existingMapValue.putAll(source);
		} else {
			Set<String> sourceKeySet = source.keySet();

			for (String cSourceKey : sourceKeySet) {
				Collection<String> existingValues = existingMapValue.get(cSourceKey);

				if (null == existingValues) {
					existingValues = new HashSet<String>();
					existingMapValue.put(cSourceKey, existingValues);
				}

				// Adds into whatever collection is stored under the key; where that is a HashSet
				// created here, values already present are not repeated.
				existingValues.addAll(source.get(cSourceKey));
			}
		}
	}

	public void addOSGIFixesMatchingExpressionsAlready(IInstallableUnit iu,
			Map<String, Collection<String>> newOSGIFixesMatchingExpressionsAlready) {
		putAll(iu, newOSGIFixesMatchingExpressionsAlready, this.osgiFixesIUsMatchingExpressionsAlready);
	}

	public void addOSGIFixesMatchingExpressionsNew(IInstallableUnit iu,
			Map<String, Collection<String>> newOSGIFixesMatchingExpressionsNew) {
		putAll(iu, newOSGIFixesMatchingExpressionsNew, this.osgiFixesIUsMatchingExpressionsNew);
	}

	public File getImageWorkingDir() {
		return imageWorkingDir;
	}

	public void setImageWorkingDir(File imageWorkingDir) {
		this.imageWorkingDir = imageWorkingDir;
	}

	/**
	 * Queues a start instruction for each profile of the unit that isProfileForStart allows. A
	 * null or empty collection, or the disableProductsStartup setting, skips all of them. Each
	 * instruction goes through addPostProvisionInstruction, so it is moved to the post-commit
	 * phase and deduplicated across units.
	 */
	public void addOSGIProfilesToStart(IInstallableUnit iu, Collection<String> profiles) {

		if (profiles == null || profiles.isEmpty()) {
			return;
		}

		if (Settings.isDisableProductsStartup()) {
			logger.debug("Skip adding of profiles for startup, because disableProductsStartup is"
					+ Settings.isDisableProductsStartup());
			return;
		}

		for (String profile : profiles) {
			logger.debug(
					"Will execute FixFrameworkUtil.createOSGIProfileStartInstruction(profile, installDir) after profile = ["
							+ profile + "]");

			if (isProfileForStart(profile, logger)) {

				logger.debug("The profile will be added for START. profile = [" + profile + "]");

				IInstruction instrOSGIProfileStartInstruction = FixFrameworkUtil
						.createOSGIProfileStartInstruction(profile, installDir);
				addPostProvisionInstruction(iu, instrOSGIProfileStartInstruction);
			}
		}
	}

	/**
	 * Returns false for a null or blank name. Otherwise it reads the environment variable
	 * START_UPDATED_ followed by the name in upper case; profile "web" checks START_UPDATED_WEB.
	 * Only a value of "false", in any letter case, suppresses the start. An unset variable or any
	 * other value allows it.
	 */
	public static boolean isProfileForStart(String pofileName, IFixLogger log) {

		if (pofileName == null || pofileName.trim().isEmpty()) {

			if (log != null) {
				log.debug("isProfileForStartSuppressed(String pofileName) pofileName = [" + pofileName
						+ "] entered pofileName == null || pofileName.trim().isEmpty() returning false...");
			}

			return Boolean.FALSE;
		}
		// An English locale keeps the upper-casing of the variable name the same whatever the
		// default locale is.
		String profileStartEnvName = START_UPDATED_PREFIX + pofileName.toUpperCase(Locale.ENGLISH);
		String envProfileStart = System.getenv(profileStartEnvName);

		boolean envProfileStartBoo = Boolean.FALSE.toString().equalsIgnoreCase(envProfileStart) ? Boolean.FALSE
				: Boolean.TRUE;

		if (log != null) {
			log.debug("isProfileForStartSuppressed(String pofileName) pofileName = [" + pofileName
					+ "] and envProfileStartBoo = [" + envProfileStartBoo + "] based on:" + " profileStartEnvName = ["
					+ profileStartEnvName + "]" + " envProfileStart = [" + envProfileStart + "]");
		}

		return envProfileStartBoo;
	}

	/**
	 * Appends the instructions to the unit's post-provision list in the given order. It skips any
	 * instruction already held under any unit, comparing with contains and therefore equals. A
	 * null or empty collection is ignored.
	 */
	public void addPostProvisionInstruction(IInstallableUnit iu, Collection<IInstruction> instructions) {

		if (instructions == null || instructions.isEmpty()) {
			return;
		}

		// Every instruction passed in is cast to InstructionImpl and moved to the post-commit
		// phase, including ones later skipped as duplicates.
		for (IInstruction instruction : instructions) {
			((InstructionImpl) instruction).setPhase("post_commit_phase");
		}

		Collection<IInstruction> instructionsPerIU = this.postProvisionInstructions.get(iu);

		// The unit's list is created before the duplicate check, so a unit whose instructions are
		// all duplicates still ends up with an empty list.
		if (instructionsPerIU == null) {
			instructionsPerIU = new ArrayList<IInstruction>();
			this.postProvisionInstructions.put(iu, instructionsPerIU);
		}

		for (IInstruction instruction : instructions) {

			boolean alreadyInCollection = false;

			// Scans every unit's list, so the same instruction is attached to at most one unit,
			// namely the first that added it.
			for (Collection<IInstruction> existingCollection : this.postProvisionInstructions.values()) {

				if (existingCollection.contains(instruction)) {
					alreadyInCollection = true;
					break;
				}
			}

			if (!alreadyInCollection) {
				instructionsPerIU.add(instruction);
			}

		}

	}

	/**
	 * Wraps the single instruction in a one-element list so it follows the same phase and
	 * duplicate rules.
	 */
	public void addPostProvisionInstruction(IInstallableUnit iu, IInstruction instruction) {
		addPostProvisionInstruction(iu, Arrays.asList(instruction));
	}

	public Collection<IInstruction> getPostProvisionInstructions(IInstallableUnit iu) {
		return this.postProvisionInstructions.get(iu);
	}

	/**
	 * Instantiates the "class" attribute of each valid "action" element under the fixActions
	 * extension point and keys the result by the action's reported name. An
	 * InvalidRegistryObjectException skips the rest of that extension. A CoreException is rethrown
	 * unchecked, which stops the constructor.
	 */
	private void loadActions() {
		allActionsMap = new HashMap<String, IFixAction>();
		logger.debug("->loadActions");
		IExtensionPoint point = RegistryFactory.getRegistry()
				.getExtensionPoint("com.zallador.fixinstall.core", "fixActions");
		IExtension[] extensions = point.getExtensions();
		allActionsMap = new HashMap<String, IFixAction>();
		for (IExtension extension : extensions) {
			try {
				IConfigurationElement[] elements = extension.getConfigurationElements();
				for (IConfigurationElement actionElement : elements) {

					if (actionElement.getName().equals("action")) {
						if (actionElement.isValid()) {
							IFixAction action = (IFixAction) actionElement.createExecutableExtension("class");
							allActionsMap.put(action.getName(), action);
						}
					}
				}
			} catch (InvalidRegistryObjectException e) {

			} catch (CoreException ex) {

				throw new RuntimeException("Exception in loadActions", ex);
			}
		}

		logger.debug("<-loadActions");
	}

	/**
	 * Works like loadActions for "panel" elements under fixPanels, keyed by panel name, with one
	 * difference: a panel that fails to instantiate is logged and skipped, so the remaining panels
	 * still load.
	 */
	private void loadProductPanels() {
		allInputPanelsMap = new HashMap<String, IProductPanel>();
		IExtensionPoint point = RegistryFactory.getRegistry().getExtensionPoint("com.zallador.fixinstall.core",
				"fixPanels");
		IExtension[] extensions = point.getExtensions();
		for (IExtension extension : extensions) {
			try {
				IConfigurationElement[] elements = extension.getConfigurationElements();
				for (IConfigurationElement panelElement : elements) {
					String strPanelElName = panelElement.getName();
					logger.debug("Panel element name is: '" + strPanelElName + "'");
					if (strPanelElName.equals("panel")) {

						boolean valid = panelElement.isValid();
						logger.debug("Is it valid: " + valid);
						if (valid) {
							try {
								IProductPanel panel = (IProductPanel) panelElement
										.createExecutableExtension("class");
								allInputPanelsMap.put(panel.getPanelName(), panel);
							} catch (CoreException ex) {

								logger.err(getClass(),
										"FATAL>Exception when loading panel: '" + strPanelElName + "'", ex);
							}
						}

					}
				}
			} catch (InvalidRegistryObjectException e) {

			}
		}
	}

	public AppContext getAppContext() {
		return appContext;
	}

	public File getImageCacheDir() {
		return imageCacheDir;
	}

	public void setImageCacheDir(File imageCacheDir) {
		this.imageCacheDir = imageCacheDir;
	}

	/**
	 * Returns the collection through CoreUtil.returnCopy; to record a unit, use
	 * setExitOnFailureIus.
	 */
	public Set<IInstallableUnit> getExitOnFailureIus() {
		return (Set<IInstallableUnit>) CoreUtil.returnCopy(this.exitOnFailureIus);
	}

	/**
	 * Adds one unit to the set rather than replacing it, and adding the same unit twice has no
	 * further effect.
	 */
	public void setExitOnFailureIus(IInstallableUnit exitOnFailureIus) {
		this.exitOnFailureIus.add(exitOnFailureIus);
	}

	/**
	 * An override other than -1 wins. Either value is truncated toward zero, so 66.66 reports as
	 * 66.
	 */
	public int getActionsProgress() {

		if (this.overrideActionsProgress != -1) {
			return (int) this.overrideActionsProgress;
		}

		return (int) this.actionsProgress;
	}

	/**
	 * Adds one step and snaps to 100 once the total passes 100, or once less than one step is left
	 * before 101. With a step of 33.33 the total goes 33.33, 66.66, then 99.99; since 101 - 99.99
	 * = 1.01 is under 33.33, it becomes 100.
	 */
	private void updateActionProgress(double actionsProgressStep) {
		actionsProgress += actionsProgressStep;
		if (actionsProgress > 100 || 101 - actionsProgress < actionsProgressStep) {
			actionsProgress = 100;
		}
	}

	/**
	 * The step is recomputed from appContext's current action count on every call, so callers
	 * should invoke this once per finished action.
	 */
	public void updateActionProgress() {
		int actionsSize = appContext.getActionsSize();
		double actionProgressStep = CoreUtil.getProgressStepInPercent(actionsSize);
		updateActionProgress(actionProgressStep);
	}

	public void completeMessageIsPrinted() {
		setPrintCompleteMessage(true);
	}

	public boolean isCompleteMessagePrinted() {
		return isCompleteMessagePrinted;
	}

	public void setPrintCompleteMessage(boolean isCompleteMessagePrinted) {
		this.isCompleteMessagePrinted = isCompleteMessagePrinted;
	}

	public double getOverrideActionsProgress() {
		return overrideActionsProgress;
	}

	/**
	 * Pass -1 to go back to the accumulated value; any other number is reported as is, truncated,
	 * by getActionsProgress.
	 */
	public void setOverrideActionsProgress(double overrideActionsProgress) {
		this.overrideActionsProgress = overrideActionsProgress;
	}
}
