/*
 * Holds everything one run of the application works with: the inputs and flags it was started
 * with, the sessions and repositories it uses, and the results each step leaves for the next. The
 * chosen action lives in the appAction field inherited from ProvisionOptions. Fields fall into two
 * groups: inputs and sessions, which stay until replaced, and per-session results, which
 * newSession renews. cloneContext makes a field-by-field copy for another installation directory,
 * so the two contexts share every object the clone does not replace. ConfigSession.initialize
 * reads getSumHome and getImagePlatform before it writes the package-visible configSession field.
 */
package com.zallador.fixinstall.app;

import com.zallador.fixinstall.core.InstallationImpl;
import com.zallador.fixinstall.core.SharedContext;
import com.zallador.fixinstall.core.inventory.InventoryFile;
import com.zallador.fixinstall.core.panels.SudoPasswordPanel;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.ProductionServers;
import com.zallador.fixinstall.core.utils.RepositoryUtil;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.framework.IProductPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * The state of one application session: the chosen action and inputs, the sessions it works
 * with (configuration, cipher, fix server, installer) and the results of each step. The action
 * is the one ProvisionOptions holds, so getAction and getAppAction give the same value.
 */
public class AppContext extends ProvisionOptions implements Cloneable {

	/** Set for the command-line view actions, which only show a tree. */
	public boolean isViewMode;
	/** Set when only the launcher image is built, without fixes. */
	public boolean onlyLauncherImage;

	private String appType;
	private String provisionProviderType;
	/**
	 * Kept apart from the parsed action; setAction does not change it, so the two must be set
	 * separately.
	 */
	private String actionRaw;
	/**
	 * When null, ConfigSession.initialize reads its settings from Settings.getSumHomeDir instead;
	 * the getter is package-visible for that use.
	 */
	private File sumHome;
	private boolean windows;

	/** Attached by ConfigSession.initialize. */
	ConfigSession configSession;
	private CipherSession cipherSession;
	private EmpowerSession empowerSession;
	/**
	 * Reset to null in a clone, so each clone needs its own installer session set before use.
	 */
	private InstallerSession installerSession;
	private AppInfoService appInfoService;
	private FixProxyService proxyService;
	private SharedContext sharedContext;

	/** The production repository until another is chosen, as the application starts with. */
	private FixRepo fixRepo = new FixRepoRemote(RepositoryUtil.getFixRepositoryURIString(FixRepo.RepoType.REMOTE,
			ProductionServers.PROD_REPO_SERVER.toString(), RepositoryUtil.PROD_REPO_NAME, true));
	/**
	 * Null until setDestinationRepo; neither newSession nor cloneContext touches it, so a clone
	 * shares the original's destination.
	 */
	private FixRepo destinationRepo;
	/**
	 * Not reset by cloneContext, so clones share the same provisioning agent while each gets its
	 * own profile.
	 */
	private IProvisioningAgent agent;
	/**
	 * Tied to one installation, which is why cloneContext clears it along with targetInstallation.
	 */
	private IProfile profile;
	private InstallationImpl targetInstallation;

	private File installDirectory;
	/**
	 * Set independently of installDirectory; cloneContext keeps the two in step by setting it from
	 * the directory's absolute path.
	 */
	private String installDirectoryName;
	private File imageFile;
	private String imageFileName;
	/**
	 * ConfigSession.initialize fills this with DistManUtils.pkgString() only when it is still
	 * null, so a platform set earlier is kept.
	 */
	private String imagePlatform;
	private File scriptFile;
	private String scriptFileName;
	/**
	 * Written by both setLauncherImage and setInstallFromLauncherImage, so the value alone does
	 * not show which call set it.
	 */
	private String launcherImage;
	private String build;
	private String spKey;
	private String wildCardType;
	private String releaseOfInstallation;
	private String empowerUserName;
	private String empowerPassword;
	private InventoryFile inventoryFile;
	/**
	 * Independent of inventoryFile: isInventoryFile reads only this flag, not whether an inventory
	 * file object is set.
	 */
	private boolean inventoryFileUsed;
	private ScriptSelectedFixes scriptSelectedFixes;
	private SudoPasswordPanel sudoNewPanel;
	/**
	 * These collections are kept by reference and are not reset by newSession, so a clone shares
	 * them with the original.
	 */
	private Collection<String> installedProductsList;
	private Collection<String> customDiagnoserCode;
	private Collection<String> missingFixesFromRepo;
	private Set<IInstallableUnit> cdsWithSpecialHandle;

	/**
	 * The flags default to false, survive newSession, and are copied by value into a clone.
	 */
	private boolean silentInstall;
	private boolean silentAction;
	private boolean selfUpdate;
	private boolean recordScript;
	private boolean createEmpowerImage;
	private boolean internalFlag;
	private boolean checksumEnabled;
	private boolean forceOSGiUninstall;
	private boolean ignoreInstalledInTree;
	private boolean skipMwsInit;
	private boolean osgiP2PatchVerify;
	private boolean sudoPageRequired;

	/**
	 * Main frame geometry stays 0 until a setter is called.
	 */
	private int mainFrameWidth;
	private int mainFrameHeight;
	private int mainFrameX;
	private int mainFrameY;

	// per session results, cleared by newSession
	private IFixTree fixTree;
	private IFixTree resolvedTree;
	private IFixTree revertRequireImageTree;
	private DeleteBackupFixes fixesForDeleteBackup;
	/**
	 * Null after newSession until setFailedIUs is called, so readers must check for null, unlike
	 * markedForReinstall and backToGAIus.
	 */
	private Collection<IInstallableUnit> failedIUs;
	private Collection<IInstallableUnit> allIUsInImage;
	private Collection<IInstallableUnit> availableIUs;
	private Collection<IInstallableUnit> installedIUs;
	/**
	 * Created here and recreated in newSession, and the setters only add to it, so
	 * getMarkedForReinstall never returns null.
	 */
	private Collection<IInstallableUnit> markedForReinstall = new ArrayList<>();
	private Collection<IInstallableUnit> backToGAIus = new ArrayList<>();
	private Set<IInstallableUnit> iusWithAdminRights = new HashSet<>();
	/**
	 * Not cleared by newSession, so the self-patch units found earlier stay across sessions.
	 */
	private IInstallableUnit avilableSelfPatchIU;
	private IInstallableUnit installedSelfPatchIU;
	private Collection<IProductPanel> panels;
	/**
	 * Keyed by fix display name; addOtherRelatedFix writes into whatever map is set here, so a map
	 * set through setOtherRelatedFixes must be non-null and modifiable.
	 */
	private Map<String, Collection<IInstallableUnit>> otherRelatedFixes = new HashMap<>();
	private List<IFixDialog> postProcessedTreeDialogs = new ArrayList<>();
	private List<IFixDialog> postResolvedTreeDialogs = new ArrayList<>();
	private List<IFixDialog> postTreeDialogs = new ArrayList<>();
	/**
	 * Running total from addActions; newSession sets it back to 0.
	 */
	private int actionsSize;
	private ProvisionStats provisionStats = new ProvisionStats();
	/**
	 * Not cleared by newSession, so values survive from one session to the next within one
	 * context; only cloneContext gives a new map.
	 */
	private Map<String, Object> parameters = new HashMap<>();

	/**
	 * Copies this context for another installation directory: the sessions, repository and
	 * options are shared, the results of the session start empty.
	 */
	public AppContext cloneContext(File installDir) {
		AppContext clone;
		try {
			// With Cloneable implemented, this yields a shallow copy: the clone refers to the same
			// collections, sessions and repositories until a field is reassigned below.
			clone = (AppContext) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot occur for a Cloneable class; it is wrapped so callers need not handle a
			// checked exception.
			throw new IllegalStateException(e);
		}
		// installDir must be non-null, or getAbsolutePath on the next line throws
		// NullPointerException.
		clone.setInstallDirectory(installDir);
		clone.setInstallDirectoryName(installDir.getAbsolutePath());
		// These three belong to the original installation, so the clone must look up its own
		// before using them.
		clone.installerSession = null;
		clone.targetInstallation = null;
		clone.profile = null;
		// Without a new map both contexts would write into the same parameters, and newSession
		// does not replace it.
		clone.parameters = new HashMap<>();
		// Gives the clone its own result lists, so adding to the clone's markedForReinstall or
		// dialog lists leaves the original's unchanged.
		clone.newSession();
		return clone;
	}

	/**
	 * Clears the results of the previous session (trees, dialogs, failed and marked units,
	 * statistics) so the next action starts afresh.
	 */
	public void newSession() {
		// Inputs, sessions, flags, parameters and the two self-patch units are left as they are;
		// only the per-session results below are reset.
		fixTree = null;
		resolvedTree = null;
		revertRequireImageTree = null;
		fixesForDeleteBackup = null;
		failedIUs = null;
		allIUsInImage = null;
		availableIUs = null;
		installedIUs = null;
		// New objects rather than clear(), so anyone still holding the old collection, such as a
		// context sharing it after cloning, keeps its contents.
		markedForReinstall = new ArrayList<>();
		backToGAIus = new ArrayList<>();
		iusWithAdminRights = new HashSet<>();
		panels = null;
		otherRelatedFixes = new HashMap<>();
		postProcessedTreeDialogs = new ArrayList<>();
		postResolvedTreeDialogs = new ArrayList<>();
		postTreeDialogs = new ArrayList<>();
		actionsSize = 0;
		provisionStats = new ProvisionStats();
	}

	public AppAction getAction() {
		return appAction;
	}

	/**
	 * Writes the inherited appAction field, which getProvisionAction reads.
	 */
	public void setAction(AppAction action) {
		this.appAction = action;
	}

	/**
	 * @return the provisioning operation of the current action, null when no action is set
	 */
	public ProvisionAction getProvisionAction() {
		// Example: with no action set this gives null instead of throwing; otherwise it is
		// whatever the action's getProvisionAction returns.
		return appAction == null ? null : appAction.getProvisionAction();
	}

	public String getActionRaw() {
		return actionRaw;
	}

	public void setActionRaw(String actionRaw) {
		this.actionRaw = actionRaw;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public void setProvisionProviderType(String provisionProviderType) {
		this.provisionProviderType = provisionProviderType;
	}

	File getSumHome() {
		return sumHome;
	}

	public void setSumHome(File sumHome) {
		this.sumHome = sumHome;
	}

	public boolean isWindows() {
		return windows;
	}

	public void setWindows(boolean windows) {
		this.windows = windows;
	}

	public ConfigSession getConfigSession() {
		return configSession;
	}

	public CipherSession getCipherSession() {
		return cipherSession;
	}

	public void setCipherSession(CipherSession cipherSession) {
		this.cipherSession = cipherSession;
	}

	public EmpowerSession getEmpowerSession() {
		return empowerSession;
	}

	public void setEmpowerSession(EmpowerSession empowerSession) {
		this.empowerSession = empowerSession;
	}

	public InstallerSession getInstallerSession() {
		return installerSession;
	}

	public void setInstallerSession(InstallerSession installerSession) {
		this.installerSession = installerSession;
	}

	public AppInfoService getAppInfoService() {
		return appInfoService;
	}

	public void setAppInfoService(AppInfoService appInfoService) {
		this.appInfoService = appInfoService;
	}

	public void setProxyService(FixProxyService proxyService) {
		this.proxyService = proxyService;
	}

	public void setSharedContext(SharedContext sharedContext) {
		this.sharedContext = sharedContext;
	}

	public FixRepo getFixRepo() {
		return fixRepo;
	}

	public void setFixRepo(FixRepo fixRepo) {
		this.fixRepo = fixRepo;
	}

	public FixRepo getDestinationRepo() {
		return destinationRepo;
	}

	public void setDestinationRepo(FixRepo destinationRepo) {
		this.destinationRepo = destinationRepo;
	}

	public IProvisioningAgent getAgent() {
		return agent;
	}

	public void setAgent(IProvisioningAgent agent) {
		this.agent = agent;
	}

	public IProfile getProfile() {
		return profile;
	}

	public void setProfile(IProfile profile) {
		this.profile = profile;
	}

	public InstallationImpl getTargetInstallation() {
		return targetInstallation;
	}

	public void setTargetInstallation(InstallationImpl targetInstallation) {
		this.targetInstallation = targetInstallation;
	}

	public File getInstallDirectory() {
		return installDirectory;
	}

	public void setInstallDirectory(File installDirectory) {
		this.installDirectory = installDirectory;
	}

	public void setInstallDirectoryName(String installDirectoryName) {
		this.installDirectoryName = installDirectoryName;
	}

	public File getImageFile() {
		return imageFile;
	}

	public void setImageFile(File imageFile) {
		this.imageFile = imageFile;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	public String getImagePlatform() {
		return imagePlatform;
	}

	public void setImagePlatform(String imagePlatform) {
		this.imagePlatform = imagePlatform;
	}

	public File getScriptFile() {
		return scriptFile;
	}

	public void setScriptFile(File scriptFile) {
		this.scriptFile = scriptFile;
	}

	public void setScriptFileName(String scriptFileName) {
		this.scriptFileName = scriptFileName;
	}

	/**
	 * @return the image the launcher asked for, to create (-createImage) or to install from
	 *         (-installFromImage)
	 */
	public String getLauncherImage() {
		return launcherImage;
	}

	public void setLauncherImage(String launcherImage) {
		this.launcherImage = launcherImage;
	}

	/**
	 * Same field as setLauncherImage; a later call to either one overwrites the other.
	 */
	public void setInstallFromLauncherImage(String launcherImage) {
		this.launcherImage = launcherImage;
	}

	/**
	 * The public field has no setter and is read or written directly.
	 */
	public boolean isOnlyLauncherImage() {
		return onlyLauncherImage;
	}

	/**
	 * Writes the same public field that callers may also set directly.
	 */
	public void setViewMode(boolean viewMode) {
		this.isViewMode = viewMode;
	}

	public String getBuild() {
		return build;
	}

	public void setBuild(String build) {
		this.build = build;
	}

	public String getSPKey() {
		return spKey;
	}

	public void setSPKey(String spKey) {
		this.spKey = spKey;
	}

	public String getWildCardType() {
		return wildCardType;
	}

	public void setWildCardType(String wildCardType) {
		this.wildCardType = wildCardType;
	}

	public String getReleaseOfInstallation() {
		return releaseOfInstallation;
	}

	public void setReleaseOfInstallation(String releaseOfInstallation) {
		this.releaseOfInstallation = releaseOfInstallation;
	}

	public String getEmpowerUserName() {
		return empowerUserName;
	}

	public void setEmpowerUserName(String empowerUserName) {
		this.empowerUserName = empowerUserName;
	}

	public void setEmpowerPassword(String empowerPassword) {
		this.empowerPassword = empowerPassword;
	}

	public InventoryFile getInventoryFile() {
		return inventoryFile;
	}

	public void setInventoryFile(InventoryFile inventoryFile) {
		this.inventoryFile = inventoryFile;
	}

	/**
	 * @return true when the install directory input names an inventory file instead of an
	 *         installation
	 */
	public boolean isInventoryFile() {
		return inventoryFileUsed;
	}

	public void useInventoryFile(boolean use) {
		this.inventoryFileUsed = use;
	}

	public ScriptSelectedFixes getScriptSelectedFixes() {
		return scriptSelectedFixes;
	}

	public void setScriptSelectedFixes(ScriptSelectedFixes scriptSelectedFixes) {
		this.scriptSelectedFixes = scriptSelectedFixes;
	}

	public SudoPasswordPanel getSudoNewPanel() {
		return sudoNewPanel;
	}

	public void setSudoNewPanel(SudoPasswordPanel sudoNewPanel) {
		this.sudoNewPanel = sudoNewPanel;
	}

	public Collection<String> getInstalledProductsList() {
		return installedProductsList;
	}

	public void setInstalledProductsList(Collection<String> installedProductsList) {
		this.installedProductsList = installedProductsList;
	}

	public Collection<String> getCustomDiagnoserCode() {
		return customDiagnoserCode;
	}

	public void setCustomDiagnoserCode(Collection<String> customDiagnoserCode) {
		this.customDiagnoserCode = customDiagnoserCode;
	}

	public Collection<String> getMissingFixesFromRepo() {
		return missingFixesFromRepo;
	}

	public void setMissingFixesFromRepo(Collection<String> missingFixesFromRepo) {
		this.missingFixesFromRepo = missingFixesFromRepo;
	}

	public Set<IInstallableUnit> getCdsWithSpecialHandle() {
		return cdsWithSpecialHandle;
	}

	public void setCdsWithSpecialHandle(Set<IInstallableUnit> cdsWithSpecialHandle) {
		this.cdsWithSpecialHandle = cdsWithSpecialHandle;
	}

	public boolean isSilentInstall() {
		return silentInstall;
	}

	public void setSilentInstall(boolean silentInstall) {
		this.silentInstall = silentInstall;
	}

	public boolean isSilentAction() {
		return silentAction;
	}

	public void setSilentAction(boolean silentAction) {
		this.silentAction = silentAction;
	}

	public boolean isSelfUpdate() {
		return selfUpdate;
	}

	public void setSelfUpdate(boolean selfUpdate) {
		this.selfUpdate = selfUpdate;
	}

	public boolean isRecordScript() {
		return recordScript;
	}

	public void setRecordScript(boolean recordScript) {
		this.recordScript = recordScript;
	}

	public boolean isCreateEmpowerImage() {
		return createEmpowerImage;
	}

	public void setCreateEmpowerImage(boolean createEmpowerImage) {
		this.createEmpowerImage = createEmpowerImage;
	}

	public boolean isInternalFlag() {
		return internalFlag;
	}

	public void setInternalFlag(boolean internalFlag) {
		this.internalFlag = internalFlag;
	}

	public boolean isChecksumEnabled() {
		return checksumEnabled;
	}

	public void setChecksumEnabled(boolean checksumEnabled) {
		this.checksumEnabled = checksumEnabled;
	}

	public boolean isForceOSGiUninstall() {
		return forceOSGiUninstall;
	}

	public void setForceOSGiUninstall(boolean forceOSGiUninstall) {
		this.forceOSGiUninstall = forceOSGiUninstall;
	}

	public boolean isIgnoreInstalledInTree() {
		return ignoreInstalledInTree;
	}

	public void setIgnoreInstalledInTree(boolean ignoreInstalledInTree) {
		this.ignoreInstalledInTree = ignoreInstalledInTree;
	}

	public boolean isSkipMwsInit() {
		return skipMwsInit;
	}

	public void setSkipMwsInit(boolean skipMwsInit) {
		this.skipMwsInit = skipMwsInit;
	}

	public boolean getOsgiP2PatchVerify() {
		return osgiP2PatchVerify;
	}

	public void setOsgiP2PatchVerify(boolean osgiP2PatchVerify) {
		this.osgiP2PatchVerify = osgiP2PatchVerify;
	}

	public boolean isSudoPageRequired() {
		return sudoPageRequired;
	}

	public void setSudoPageRequired(boolean sudoPageRequired) {
		this.sudoPageRequired = sudoPageRequired;
	}

	/**
	 * @return whether this machine belongs to the vendor's internal network
	 */
	public boolean isSagInternalTesting() {
		// Evaluated on each call with the logger inherited by this context; nothing is cached.
		return CoreUtil.isSagInternalTesting(getLogger());
	}

	/**
	 * Records that an error occurred; Settings.hasError reads it back.
	 */
	public void setErrorFlag(boolean errorFlag) {
		// A JVM-wide system property stored as "true" or "false", so it is shared by every
		// context, clones included, and a later call overwrites it.
		System.setProperty("ErrorFlag", String.valueOf(errorFlag));
	}

	public int getMainFrameWidth() {
		return mainFrameWidth;
	}

	public void setMainFrameWidth(int mainFrameWidth) {
		this.mainFrameWidth = mainFrameWidth;
	}

	public int getMainFrameHeight() {
		return mainFrameHeight;
	}

	public void setMainFrameHeight(int mainFrameHeight) {
		this.mainFrameHeight = mainFrameHeight;
	}

	public int getMainFrameX() {
		return mainFrameX;
	}

	public void setMainFrameX(int mainFrameX) {
		this.mainFrameX = mainFrameX;
	}

	public int getMainFrameY() {
		return mainFrameY;
	}

	public void setMainFrameY(int mainFrameY) {
		this.mainFrameY = mainFrameY;
	}

	public IFixTree getFixTree() {
		return fixTree;
	}

	public void setFixTree(IFixTree fixTree) {
		this.fixTree = fixTree;
	}

	public IFixTree getResolvedTree() {
		return resolvedTree;
	}

	public void setResolvedTree(IFixTree resolvedTree) {
		this.resolvedTree = resolvedTree;
	}

	public IFixTree getRevertRequireImageTree() {
		return revertRequireImageTree;
	}

	public void setRevertRequireImageTree(IFixTree revertRequireImageTree) {
		this.revertRequireImageTree = revertRequireImageTree;
	}

	public DeleteBackupFixes getFixesForDeleteBackup() {
		return fixesForDeleteBackup;
	}

	public void setFixesForDeleteBackup(DeleteBackupFixes fixesForDeleteBackup) {
		this.fixesForDeleteBackup = fixesForDeleteBackup;
	}

	public Collection<IInstallableUnit> getFailedIUs() {
		return failedIUs;
	}

	/**
	 * Keeps the given collection itself, so the session that passes it sees later additions.
	 */
	@SuppressWarnings("unchecked")
	public void setFailedIUs(Collection<? extends Object> failedIUs) {
		// The cast checks no elements; the caller must pass only IInstallableUnit elements, or the
		// error surfaces when the collection is read.
		this.failedIUs = (Collection<IInstallableUnit>) failedIUs;
	}

	public Collection<IInstallableUnit> getAllIUsInImage() {
		return allIUsInImage;
	}

	public void setAllIUsInImage(Collection<IInstallableUnit> allIUsInImage) {
		this.allIUsInImage = allIUsInImage;
	}

	public void setAvailableIUs(Collection<IInstallableUnit> availableIUs) {
		this.availableIUs = availableIUs;
	}

	public void setInstalledIUs(Collection<IInstallableUnit> installedIUs) {
		this.installedIUs = installedIUs;
	}

	public Collection<IInstallableUnit> getMarkedForReinstall() {
		return markedForReinstall;
	}

	public void setMarkedForReinstall(IInstallableUnit iu) {
		// Adds rather than replaces, and duplicates are kept: marking the same unit twice gives
		// two entries.
		markedForReinstall.add(iu);
	}

	public Collection<IInstallableUnit> getBackToGAIus() {
		return backToGAIus;
	}

	public void setBackToGAIus(IInstallableUnit iu) {
		// Same rule as setMarkedForReinstall: each call appends, and repeated units appear more
		// than once.
		backToGAIus.add(iu);
	}

	public Set<IInstallableUnit> getIUsWithAdminRights() {
		return iusWithAdminRights;
	}

	public void setIUsWithAdminRights(Collection<IInstallableUnit> ius) {
		// Copies into a new set, so later changes to the passed collection do not show here and
		// duplicates collapse; a null argument throws NullPointerException.
		this.iusWithAdminRights = new HashSet<>(ius);
	}

	public void resetIUsWithAdminRights() {
		this.iusWithAdminRights = new HashSet<>();
	}

	public IInstallableUnit getAvilableSelfPatchIU() {
		return avilableSelfPatchIU;
	}

	public void setAvilableSelfPatchIU(IInstallableUnit iu) {
		this.avilableSelfPatchIU = iu;
	}

	public void setInstalledSelfPatchIU(IInstallableUnit iu) {
		this.installedSelfPatchIU = iu;
	}

	public Collection<IProductPanel> getPanels() {
		return panels;
	}

	public void setPanels(Collection<IProductPanel> panels) {
		this.panels = panels;
	}

	public Map<String, Collection<IInstallableUnit>> getOtherRelatedFixes() {
		return otherRelatedFixes;
	}

	public void setOtherRelatedFixes(Map<String, Collection<IInstallableUnit>> otherRelatedFixes) {
		this.otherRelatedFixes = otherRelatedFixes;
	}

	/**
	 * Records that the fix named fixDisplayName, needed by iu, belongs to a product of another
	 * installation.
	 */
	public void addOtherRelatedFix(String fixDisplayName, IInstallableUnit iu) {
		// Creates the list on first use. Example: adding "F1" with unit a, then "F1" with unit b,
		// maps "F1" to [a, b].
		otherRelatedFixes.computeIfAbsent(fixDisplayName, k -> new ArrayList<>()).add(iu);
	}

	public void addPostProcessedTreeDialog(IFixDialog dialog) {
		// contains uses equals, so a dialog already present is not added twice.
		if (!postProcessedTreeDialogs.contains(dialog)) {
			postProcessedTreeDialogs.add(dialog);
		}
	}

	public void addPostProcessedTreeDialog(int index, IFixDialog dialog) {
		if (!postProcessedTreeDialogs.contains(dialog)) {
			// The duplicate check runs first, so a present dialog stays where it is whatever index
			// is given; otherwise index must be between 0 and size, or add throws
			// IndexOutOfBoundsException.
			postProcessedTreeDialogs.add(index, dialog);
		}
	}

	/**
	 * @return one OK dialog holding the messages of all dialogs added after the fix tree was
	 *         processed, one per line; null when there are none
	 */
	public IFixDialog getMergedPostProcessedTreeDialog() {
		// Returning null here lets callers skip showing a dialog when nothing was queued.
		if (postProcessedTreeDialogs.isEmpty()) {
			return null;
		}
		StringBuilder buffer = new StringBuilder();
		for (IFixDialog dialog : postProcessedTreeDialogs) {
			// The newline goes only between messages. Example: messages "A" and "B" give "A\nB",
			// with no trailing newline.
			if (buffer.length() > 0) {
				buffer.append('\n');
			}
			buffer.append(dialog.getMessage());
		}
		final String message = buffer.toString();
		// The message is fixed when this method runs, so dialogs added afterwards are not in the
		// returned dialog.
		AppDialog merged = new AppDialog() {
			@Override
			public String getMessage() {
				return message;
			}
		};
		// Sets OK as the answer used in silent mode, so a silent run needs no input for the merged
		// message.
		merged.setSilentModeResponse(IFixDialog.Response.OK);
		return merged;
	}

	public void addPostResolvedTreeDialog(int index, IFixDialog dialog) {
		// Unlike the post-processed dialogs there is no duplicate check, and index must be between
		// 0 and the list size.
		postResolvedTreeDialogs.add(index, dialog);
	}

	public Collection<IFixDialog> getPostResolvedTreeDialogs() {
		return postResolvedTreeDialogs;
	}

	public void resetPostResolvedTreeDialogs() {
		// Replaces the list instead of clearing it, so a collection obtained earlier from
		// getPostResolvedTreeDialogs keeps its dialogs.
		postResolvedTreeDialogs = new ArrayList<>();
	}

	public Collection<IFixDialog> getPostTreeDialogs() {
		return postTreeDialogs;
	}

	/**
	 * Adds the number of actions found in a fix's instructions to the total of this session.
	 */
	public void addActions(int count) {
		// Plain int addition: addActions(3) then addActions(4) gives 7, and totals past
		// Integer.MAX_VALUE wrap to negative.
		actionsSize += count;
	}

	public int getActionsSize() {
		return actionsSize;
	}

	/**
	 * @return the statistics of this session; a new session starts new statistics
	 */
	public ProvisionStats getProvisionStats() {
		return provisionStats;
	}

	public void setProvisionStats(ProvisionStats provisionStats) {
		// Replacing the statistics lasts only until the next newSession, which installs a new
		// ProvisionStats.
		this.provisionStats = provisionStats;
	}

	/**
	 * @return free-form values passed between the pages and the application (e.g. "date",
	 *         "statusMessage")
	 */
	public Map<String, Object> getParameters() {
		// Returns the live map, so changes callers make are seen by every other reader of this
		// context.
		return parameters;
	}
}
