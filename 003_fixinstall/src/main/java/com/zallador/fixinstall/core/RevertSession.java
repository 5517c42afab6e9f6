/*
 * Reverts installed fixes to an earlier snapshot of the provisioning profile, building on
 * InstallSession. On the first tree request, loadSessions turns the profile's earlier timestamps
 * into Session objects. For each one it computes a SessionDifference against the current profile
 * (fixes added since, removed since and unchanged) and registers builders for a plain tree and a
 * preview tree. The caller picks a session through setSessionParam; resolveFixTree then labels
 * every fix with its planned action and prepares plans, admin-rights and image checks.
 * processFixTree re-resolves the selected session, runs RevertService on its difference, relabels
 * outcomes and publishes the reverted timestamps back to the profile.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixGroupNode;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.app.tree.SelectMode;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.common.entities.impl.FixUnit;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.revert.FixAvailabilityResolver;
import com.zallador.fixinstall.core.revert.RevertProvisioningPlaner;
import com.zallador.fixinstall.core.revert.RevertUtils;
import com.zallador.fixinstall.core.revert.Session;
import com.zallador.fixinstall.core.revert.SessionDifference;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.EquinoxUtils;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixProvisionSession;
import com.zallador.fixinstall.framework.IFixTree;

import java.net.URI;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;

public class RevertSession extends InstallSession {

    /**
     * Display name of the root group node in every tree built by this class.
     */
    private static final String ALL_FIXES = "All fixes";
    /**
     * The parenthesised labels are appended to fix display names; the planned-action labels are
     * later swapped for outcome labels by plain substring replacement, so each label must stay a
     * distinct substring of the others.
     */
    public static final String BACKUP_DELETED = "(Backup deleted)";
    public static final String NOT_UNINSTALLABLE2 = "(Not Uninstallable)";
    public static final String REINSTALL_FAILED = "(Reinstall failed)";
    public static final String UNINSTALL_FAILED = "(Uninstall failed)";
    public static final String INSTALL_FAILED = "(Install failed)";
    public static final String REINSTALL_SKIPPED = "(Reinstall skipped)";
    public static final String UNINSTALL_SKIPPED = "(Uninstall skipped)";
    public static final String INSTALL_SKIPPED = "(Install skipped)";
    public static final String FOUND_IN_IMAGE = "(Found in image)";
    public static final String NOT_FOUND = "(Not found)";
    public static final String WILL_REINSTALL = "(Will Reinstall)";
    public static final String WILL_UNINSTALL = "(Will Uninstall)";
    public static final String WILL_INSTALL = "(Will Install)";
    public static final String WILL_UNCHANGE = "(Leave unchanged)";
    public static final String REINSTALLED = "(Reinstalled)";
    public static final String UNINSTALLED = "(Uninstalled)";
    public static final String INSTALLED = "(Installed)";
    public static final String UNCHANGED  = "(Unchanged)";

    /**
     * Counts the first unavailable session too. With 10 earlier snapshots where index 2 is the
     * first unavailable one, indices 0 and 1 are listed as available and indices 2 to 5 as
     * unavailable; 6 to 9 are not offered.
     */
    public static final int MAX_UNAVAILABE_SESSION_VIEW = 4;

    /**
     * Used only to format the selected session's date in debug log lines of resolveFixTree.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Its key set is the list of known sessions that getSessions returns; each value rebuilds the
     * plain fix tree from that session's snapshot every time it is applied.
     */
    private Map<Session, Function<IProgressMonitor, ProvResponse.Tree>> sessionsTree = new HashMap<>();
    /**
     * Builds the labelled preview tree for a session on demand through resolveFixTree(Session).
     */
    private Map<Session, Supplier<ProvResponse.ResolvedTree>> sessionsPreviewTree = new HashMap<>();
    /**
     * Snapshot profile of each session; createSession fills it before calculateDifference reads
     * it.
     */
    private Map<Session, IProfile> profiles = new HashMap<>();
    /**
     * Fix difference of each session against the current profile; the install and uninstall plans
     * stored in it are created lazily and then reused.
     */
    private Map<Session, SessionDifference> boxedDeltas = new HashMap<>();

    private static final IFixLogger logger = LoggerFactory.getLogger(RevertSession.class);
    public static final String AVAILABLE_SESSIONS = "availableSessions";
    public static final String SELECTED_SESSION = "selectedSession";
    /**
     * Session the user works on. loadSessions defaults it to the session with the latest date, and
     * most methods look it up in the maps above, so it must be a key of those maps.
     */
    private Session selected;

    // After reverting successfully the reverted sessions are published to the profile
    // so that they are not offered to the user in future runs
    private List<Long> revertedSessionTimestamps = new ArrayList<>();

    /**
     * URI of the image repository last loaded into the artifact manager, so a reload can remove it
     * before loading again.
     */
    private URI loadedImageURI = null;
    /**
     * Online mode read for the revert action in initialize; it decides whether RevertService
     * downloads readmes.
     */
    private boolean connectionMode = false;

    public RevertSession(AppContext appContext) {
        super(appContext);
    }

    /**
     * Generates all fixes in tree
     *
     * @param monitor
     * @param ius
     * @param session
     * @return
     */
    public ProvResponse.Tree getFixTree(IProgressMonitor monitor, Collection<IInstallableUnit> ius, Session session) {

        // Builds an all-unselected tree for one session. The entry factory depends on
        // availability: available sessions get plain installed entries, unavailable ones go
        // through createFixEntryForSession with the session's snapshot profile.
        logger.debug("->getSessionFixTree {}", session);
        ProvResponse.Tree response = new ProvResponse.Tree();
        try {
            // Create tree from fix.
            String constructMsg = "Constructing fix tree";
            monitor.subTask(constructMsg);
            logger.info(constructMsg);
            // Root Node
            IFixNode root = new FixGroupNode(ALL_FIXES);
            root.setSelectable(true);
            root.setSelectMode(SelectMode.NOT_SELECTED);
            FixTree fixTree = new FixTree(root);
            IStatus status = addFixesToTree(fixTree, ius, session.isAvailable() ?
                    iu -> new FixEntryNode(iu, FixUnitState.INSTALLED) :
                    iu -> createFixEntryForSession(iu, profiles.get(session)));
            // The tree is refreshed and attached only on an OK status; otherwise the response
            // carries the status with no tree.
            if ((status != null) && status.isOK()) {
                fixTree.refreshIndex();
                fixTree.refreshRelation(appContext);
                fixTree.refreshGroupNodeSelectable();
                response.setFixTree(fixTree);
            }
            response.setStatus(status);
            logger.info("Completed constructing fix tree");
        } catch (Exception e) {
            logger.err(getClass(), e.getMessage(), e);
            // Any exception becomes an ERROR status and raises the app-wide error flag; a null
            // exception message is replaced by a text naming the session.
            appContext.setErrorFlag(true);
            if (e.getMessage() == null) {
                response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,
                        "Error occurred in getFixTree " + session, e));
            } else {
                response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, e.getMessage(), e));
            }
        } finally {
            logger.debug("<-getSessionFixTree {}", session);
        }
        return response;
    }

    /**
     * Adds entry nodes created from the given ius to the tree
     *
     * @param tree
     *            tree to consume generated fixes.
     * @param ius
     *            collection of ius to be added to tree
     * @param applyLabels
     *            function that creates the entry node for an iu.
     * @return status of executing the function
     */
    private IStatus addFixesToTree(
            FixTree tree,
            Collection<IInstallableUnit> ius,
            Function<IInstallableUnit, FixEntryNode> applyLabels) {
        return RevertUtils.addFixesToTree(tree, ius, applyLabels, logger);
    }

    /**
     * Create fix entry node for session
     *
     * @param iu
     * @param profile
     * @return fix entry node
     */
    private FixEntryNode createFixEntryForSession(IInstallableUnit iu, IProfile profile) {
        // Mark not uninstallable fixes and fixes with removed backup as "not
        // selectable"
        FixEntryNode entryNode = new FixEntryNode(iu, FixUnitState.INSTALLED);
        // The backup check runs after this one, so a fix that is both not uninstallable and has
        // its backup removed ends up labelled only with BACKUP_DELETED; either case makes the
        // entry not selectable.
        if (!CoreUtil.isNotUninstallable(iu)) {
            entryNode.setSelectable(true);
        } else {
            entryNode.setSelectable(false);
            String displayName = CoreUtil.getFixDisplayName(iu) + " " + NOT_UNINSTALLABLE2;
            entryNode.setDisplayName(displayName);
        }
        if (CoreUtil.isBackupRemoved(iu, profile)) {
            entryNode.setSelectable(false);
            String displayName = CoreUtil.getFixDisplayName(iu) + " " + BACKUP_DELETED;
            entryNode.setDisplayName(displayName);
        }
        entryNode.setSelectMode(SelectMode.NOT_SELECTED); // mark not selected by default
        return entryNode;
    }

    /**
     * Called in getFixTree Check available Sessions
     */
    private void loadSessions() {
        // Previously reverted timestamps must be loaded first, because
        // loadProfilePreviousTimestamps filters against this list.
        revertedSessionTimestamps.addAll(RevertUtils.loadRevertedSessions(profile));

        String profileId = profile.getProfileId();
        long[] timestamps = loadProfilePreviousTimestamps(profileId);

        // Debug logging only; it does not affect which sessions are created.
        printFixesForReinstall(timestamps);

        // A snapshot is available only when its set of blocking fixes equals this set exactly.
        Set<IInstallableUnit> currentBlocking = getBlockingFixes(profile);

        createSession(profile, false, true);

        // sessions are available until the first unavailable one is found;
        // from there on at most MAX_UNAVAILABE_SESSION_VIEW unavailable sessions are listed
        int i = 0;
        // Timestamps are newest first; the local profile variable below shadows the field, which
        // still means the current profile.
        for (; i < timestamps.length; i++) {
            IProfile profile = registry.getProfile(profileId, timestamps[i]);
            // Once a snapshot fails the checks, older snapshots are listed as unavailable without
            // being checked, and the loop stops.
            if (!isSessionAvailable(currentBlocking, profile)) {
                // this the most recent unavailable
                int end = i + MAX_UNAVAILABE_SESSION_VIEW;
                end = Math.min(end, timestamps.length);
                for (int j = i; j < end; j++) {
                    long currTimeStamp = timestamps[j];
                    IProfile currProfile = registry.getProfile(profileId, currTimeStamp);
                    createSession(currProfile, false);
                }
                break;
            }
            createSession(profile, true);
        }
        selected = getSessions()[0];
    }

    /**
     * The three checks run in order and the first failure logs the reason and returns false; each
     * boolean is true when its check passes.
     */
    private boolean isSessionAvailable(Set<IInstallableUnit> currentBlocking, IProfile profile) {
        Set<IInstallableUnit> targetBlocking = getBlockingFixes(profile);
        // Mutual containsAll is set equality: current {A} and snapshot {A, B} fails because B is
        // not in the current set.
        boolean blockedByFixes = targetBlocking.containsAll(currentBlocking) && currentBlocking.containsAll(targetBlocking);

        if (!blockedByFixes) {
            logger.debug(new Session(profile.getTimestamp()) + ": has blocking fixes!");
            return false;
        }

        boolean blockedByProducts = isSessionValidForInstallationState(profile);
        if (!blockedByProducts) {
            logger.debug(new Session(profile.getTimestamp()) + ": has blocking products!");
            return false;
        }

        boolean blockedByUnpatchedProfiles = isSessionValidForOSGiProfileState(profile);
        if (!blockedByUnpatchedProfiles) {
            logger.debug(new Session(profile.getTimestamp()) + ": has blocking instances!");
            return false;
        }

        return true;
    }

    /**
     * Works on the selected session's difference. Results go into app context: a set of IUs
     * needing admin rights on Windows, a sudo-page flag elsewhere.
     */
    private void checkAdminRights() {
        SessionDifference box = boxedDeltas.get(selected);
        Collection<IProvisioningPlan> uninstallPlans = box.getUninstallPlans();
        if (appContext.isWindows()) {
            // A HashSet drops a plan that appears in both collections, so each plan is inspected
            // once.
            Collection<IProvisioningPlan> allPlans = new HashSet<>(box.getInstallPlans());
            allPlans.addAll(uninstallPlans);
            Collection<IInstallableUnit> adminRights = appContext.getIUsWithAdminRights();
            for (IProvisioningPlan current : allPlans) {
                // getIUsRequiringAdminRights reads the inherited plan field, so each plan is
                // assigned there before the call; the last one stays set until resolveFixTree
                // clears it.
                plan = current;
                adminRights.addAll(getIUsRequiringAdminRights());
            }
            appContext.setIUsWithAdminRights(adminRights);
        } else {
            // When a sudo panel already exists, no new plan is built and the sudo flag is left as
            // it is.
            if (appContext.getSudoNewPanel() != null) {
                return;
            }
            plan = engine.createPlan(profile, context);
            // Fixes to install and to uninstall are both added to one plan, so the sudo check sees
            // every unit this revert touches.
            box.getFixesForInstall().forEach(plan::addInstallableUnit);
            box.getFixesForUnInstall().forEach(plan::addInstallableUnit);
            appContext.setSudoPageRequired(isSudoPageRequired());
        }
    }

    /**
     * Wraps each installed fix or diagnoser in a FixUnit for the given snapshot and keeps only
     * those that target OSGi profiles.
     */
    private Stream<FixUnit> getOSGiFixes(IProfile profile) {
        // only fixes has OSGi profiles attached
        return EquinoxUtils.getInstalledFixesAndDiagnosers(profile).stream()
                .map(iu -> new FixUnit(iu, sharedContext, profile))
                .filter(fix -> fix.getOSGIProfilesTargeted() != null);
    }


    /**
     * A snapshot with no installed fixes passes, since allMatch on an empty stream is true.
     */
    public boolean isSessionValidForInstallationState(IProfile profile) {
        Set<IInstallableUnit> ius = EquinoxUtils.getInstalledFixesAndDiagnosers(profile);
        // every fix in session have at least one target product.
        return ius.stream().allMatch(fix -> !installation.getTargetInstalledProducts(fix).isEmpty());
    }

    /**
     * Passes when no OSGi-targeting fix of the snapshot is reinstallable; an empty stream also
     * passes.
     */
    public boolean isSessionValidForOSGiProfileState(IProfile profile) {
        // no OSGi fix in session may be reinstallable
        return getOSGiFixes(profile).noneMatch(this::isFixReinstallable);
    }

    /**
     * Writes one debug line per timestamp listing the reinstallable OSGi fixes and their patched
     * profiles, using the same filter as the availability check.
     */
    private void printFixesForReinstall(long[] timestamps) {
        for (long ts : timestamps) {
            IProfile profile = registry.getProfile(this.profile.getProfileId(), ts);
            Set<IInstallableUnit> ius = EquinoxUtils.getInstalledFixesAndDiagnosers(profile);
            String allFixesForReinstall =
                ius.stream()
                   .map(iu -> new FixUnit(iu, sharedContext, profile))
                   .filter(fix -> fix.getOSGIProfilesTargeted() != null)
                   .filter(this::isFixReinstallable)
                   .map(fix -> fix + ": " + fix.getOSGIProfilesPatched())
                   .collect(Collectors.joining("\n"));
            if (allFixesForReinstall.isEmpty()) {
                logger.debug("There are no fixes for reinstall in " + ts);
            } else {
                logger.debug("All fixes for reinstall in " + ts + " are " + allFixesForReinstall);
            }
        }
    }

    /**
     * True when at least one tree processor reports the fix as reinstallable; with no processors
     * it is false.
     */
    private boolean isFixReinstallable(FixUnit fix) {
        return treeProcessors.stream().anyMatch(treeProc -> treeProc.isReInstallable(fix, sharedContext));
    }

    /**
     * Returns a new array on each call, sorted newest date first, so index 0 is the most recent
     * session.
     */
    public Session[] getSessions() {
        return sessionsTree.keySet().stream()
                .sorted(Comparator.comparing(Session::getDate).reversed())
                .toArray(Session[]::new);
    }

    /**
     * The profile is registered before calculateDifference because that method reads it from the
     * map; both lambdas capture the snapshot and session, so trees are built only when requested.
     */
    private void createSession(IProfile profile, boolean isAvailable, boolean current) {
        Session session = new Session(profile.getTimestamp(), isAvailable, current);
        profiles.put(session, profile);
        calculateDifference(session);
        sessionsTree.put(session, monitor -> {
            Set<IInstallableUnit> ius = EquinoxUtils.getInstalledFixesAndDiagnosers(profile);
            return getFixTree(monitor, ius, session);
        });
        sessionsPreviewTree.put(session, () -> resolveFixTree(session));
    }

    /**
     * Set algebra against the current profile: added holds fixes to uninstall, removed holds fixes
     * to install, unchanged holds fixes in both. Current {A, B, C} and target {B, D} give added
     * {A, C}, removed {D}, unchanged {B}.
     */
    private SessionDifference calculateDifference(Session session) {
        IProfile target = profiles.get(session);
        Set<IInstallableUnit> currentIUs = EquinoxUtils.getAllInstalledFixesAndDiagnosers(profile);
        Set<IInstallableUnit> targetIUs = EquinoxUtils.getAllInstalledFixesAndDiagnosers(target);

        Set<IInstallableUnit> added = new HashSet<>(currentIUs);
        added.removeAll(targetIUs);

        Set<IInstallableUnit> removed = new HashSet<>(targetIUs);
        removed.removeAll(currentIUs);

        Set<IInstallableUnit> unchanged = new HashSet<>(currentIUs);
        unchanged.removeAll(added);

        //Check for super/subfix that need to be REinstalled

        for (IInstallableUnit fix : new ArrayList<>(added)) {
            Set<IInstallableUnit> fixesForReinstall = new HashSet<>();
            // If an added fix names a related super- or sub-fix whose exact id and version is
            // unchanged, that fix goes into both added and removed. It is then uninstalled and
            // installed again; resolveFixTree labels it for reinstall because it also stays in
            // unchanged.
            if (fix.getProperty("com.zallador.wm.fix.superFix") != null) {
                String name = fix.getProperty("com.zallador.wm.fix.superFixName");
                Version version = Version.parseVersion(fix.getProperty("com.zallador.wm.fix.superFixVersion"));
                unchanged.stream()
                        .filter(iu -> name.equals(iu.getId()) && version.equals(iu.getVersion()))
                        .forEach(fixesForReinstall::add);
            } else if (fix.getProperty("com.zallador.wm.fix.subFix") != null) {
                String name = fix.getProperty("com.zallador.wm.fix.subFixName");
                Version version = Version.parseVersion(fix.getProperty("com.zallador.wm.fix.subFixVersion"));
                unchanged.stream()
                        .filter(iu -> name.equals(iu.getId()) && version.equals(iu.getVersion()))
                        .forEach(fixesForReinstall::add);
            }
            added.addAll(fixesForReinstall);
            removed.addAll(fixesForReinstall);
        }

        // Plans are left unset here; resolveFixTree creates them on first use.
        SessionDifference box = new SessionDifference(added, removed, unchanged);
        boxedDeltas.put(session, box);
        return box;
    }

    @Override
    public void initialize(IProgressMonitor monitor, SUMSession origSession) throws Exception {
        // Online mode must be set before the inherited initialization runs.
        connectionMode = Settings.isInOnlineMode(logger, AppAction.REVERT);
        setOnlineMode(connectionMode);
        super.initialize(monitor, origSession);
    }

    private void createSession(IProfile profile, boolean isAvailable) {
        createSession(profile, isAvailable, false);
    }

    @Override
    public Object getSessionParam(String paramName) {
        // Before sessions are loaded, getSessions returns an empty array.
        if (AVAILABLE_SESSIONS.equals(paramName)) {
            return getSessions();
        } else if (SELECTED_SESSION.equals(paramName)){
            return selected;
        }
        return super.getSessionParam(paramName);
    }

    @Override
    public void setSessionParam(String paramName, Object paramValue) {
        // The value is cast to Session; it must be one of the sessions from getSessions, since the
        // per-session maps are looked up with it.
        if (SELECTED_SESSION.equals(paramName)) {
            selected = (Session)paramValue;
            return;
        }
        super.setSessionParam(paramName, paramValue);
    }

    /**
     * Guards the one-time load in getFixTree; later calls reuse the sessions found on the first
     * call.
     */
    private boolean sessionsLoaded = false;

    @Override
    public ProvResponse.Tree getFixTree(IProgressMonitor monitor) {
        if (!sessionsLoaded) {
            // sessions are loaded lazily on the first request
            monitor.subTask("Loading sessions. Plase wait...");
            loadSessions();
            sessionsLoaded = true;
        }
        // Rebuilds the selected session's tree from its snapshot on every call.
        return sessionsTree.get(selected).apply(monitor);
    }

    /**
     * Builds the labelled preview tree for a session and stores it as resolvedFixTree, which later
     * steps read. The admin-rights and image checks run here as side effects and use the selected
     * session.
     */
    public ProvResponse.ResolvedTree resolveFixTree(Session session) {
        logger.debug("->getSessionFixTree " + selected.getDate().format(formatter));
        ProvResponse.ResolvedTree response = new ProvResponse.ResolvedTree();

        try {
            SessionDifference box = boxedDeltas.get(session);
            // provisioning plans are created lazily
            if ((box.getInstallPlans() == null) || (box.getUninstallPlans() == null)) {
                // Both plans are created together and cached on the difference, so later calls
                // reuse them.
                RevertProvisioningPlaner planner = RevertProvisioningPlaner.createPlanner(box, profile, context);
                box.setUninstallPlans(planner.getUninstallPlans());
                box.setInstallPlans(planner.getInstallPlans());
            }

            checkAdminRights();
            checkRequireImage();
            // Clears the plan left behind by checkAdminRights.
            plan = null;

            FixTree fixTree = null;
            logger.info("Constructing fix tree");

            IStatus status = null;
            FixTree temp = null;
            IFixNode root = new FixGroupNode(ALL_FIXES);
            root.setSelectable(true);
            root.setSelectMode(SelectMode.NOT_SELECTED);
            // Records IUs already labelled for reinstall; if the same IU reaches the factory
            // again, it falls through to the later branches.
            Set<IInstallableUnit> seenFixes = new HashSet<>();
            temp = new FixTree(root);

            status = addFixesToTree(temp, box.getAsOne(), iu -> {
                String label = "";
                FixEntryNode entry = null;

                // Branch order decides the label. A custom diagnoser still in unchanged, or a fix
                // both added and unchanged from the super/sub-fix step, is reinstalled. Otherwise
                // added means uninstall, removed means install, and anything else stays unchanged
                // and unresolved.
                if ((("true".equalsIgnoreCase(iu.getProperty("com.zallador.wm.type.customdiagnoser")) &&
                     box.getUnchanged().contains(iu)) ||
                     (box.getAdded().contains(iu) && box.getUnchanged().contains(iu))) &&
                    !seenFixes.contains(iu)) {
                    label = " " + WILL_REINSTALL;
                    entry = new FixEntryNode(iu, FixUnitState.INSTALLED);
                    entry.setReinstall(true);
                    entry.setResolveStatus(ResolveStatus.RESOLVED);
                    // Auxiliary set to handle custom recovery fixes
                    seenFixes.add(iu);
                } else if (box.getAdded().contains(iu)) {
                    label = " " + WILL_UNINSTALL;
                    entry = new FixEntryNode(iu, FixUnitState.INSTALLED);
                    entry.setResolveStatus(ResolveStatus.RESOLVED);
                } else if (box.getRemoved().contains(iu)) {
                    label = " " + WILL_INSTALL;
                    entry = new FixEntryNode(iu, FixUnitState.AVAILABLE);
                    // Each fix to be installed is recorded in the provisioning statistics as part
                    // of resolving.
                    appContext.getProvisionStats().addFix(iu.getId(), iu.getVersion().toString(), false);
                    entry.setResolveStatus(ResolveStatus.RESOLVED);
                } else {
                    label = " " + WILL_UNCHANGE;
                    entry = new FixEntryNode(iu, FixUnitState.INSTALLED);
                    entry.setResolveStatus(ResolveStatus.UNRESOLVED);
                }
                String displayName = CoreUtil.getFixDisplayName(iu) + label;
                entry.setDisplayName(displayName);
                return entry;
            });
            if ((status != null) && status.isOK()) {
                fixTree = temp;
                fixTree.refreshIndex();
                fixTree.refreshRelation(appContext);
                fixTree.refreshGroupNodeSelectable();
                // Stored for setLabelForFailedAndSkippedFixes and getProductPanels.
                resolvedFixTree = fixTree;
                response.setFixTree(fixTree);
            }
            response.setStatus(status);
            logger.info("Completed constructing fix tree");
        } catch (Exception e) {
            logger.err(getClass(), e.getMessage(), e);
            appContext.setErrorFlag(true);
            if (e.getMessage() == null) {
                response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,
                        "Error occurred in resolveFixTree", e));
            } else {
                response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, e.getMessage(), e));
            }
        } finally {
            logger.debug("<-getSessionFixTree " + selected.getDate().format(formatter));
        }

        return response;
    }

    /**
     * Reloads the image repository first so the resolver sees its content, then checks that every
     * unit of the install plans can be found. On failure, app context gets a tree of the missing
     * and image-only fixes; otherwise that tree is cleared.
     */
    private void checkRequireImage() {
        reloadImage(new NullProgressMonitor());
        SessionDifference box = boxedDeltas.get(selected);
        FixAvailabilityResolver resolver = FixAvailabilityResolver.fromPlans(
            box.getInstallPlans(), agent, appContext.getEmpowerSession(), AppAction.REVERT);
        if (!resolver.validate()) {
            IFixTree tree = constructTreeForUnavailableFixes(resolver);
            // mark all entries as successfully provisioned
            tree.getIndexedNodes().stream()
                .filter(e -> e instanceof FixEntryNode)
                .map(e -> (FixEntryNode) e)
                .forEach(e -> e.setProvisionResult(Status.OK_STATUS));
            // Re-indexes after the results are set, since the tree was already indexed during
            // construction.
            tree.refreshIndex();
            appContext.setRevertRequireImageTree(tree);
        } else {
            appContext.setRevertRequireImageTree(null);
        }
    }

    /**
     * Method that runs for the actual revert
     *
     * @param monitor
     * @return
     */
    @Override
    public ProvResponse.ProcessedTree processFixTree(IProgressMonitor monitor) {
        try {
            // Failed IUs are reset so results from an earlier run are not carried over.
            appContext.setFailedIUs (new ArrayList<>());
            ProvResponse.ProcessedTree mainResponse = new ProvResponse.ProcessedTree();

            // Re-resolves the selected session, so the tree being provisioned is freshly built and
            // resolvedFixTree refers to this run.
            provisionedFixTree = (FixTree) resolveFixTree(selected).getFixTree();
            provisionedFixTree.refreshIndex();
            RevertService revertService = new RevertService(sagContext);
            revertService.setDownloadReadmes(connectionMode);

            revertService.initialize(monitor, this);

            IStatus status = revertService.performRevert(monitor, boxedDeltas.get(selected), provisionedFixTree);

            // On a failed revert the response carries only the status: no labels are updated and
            // no sessions are published.
            if (!status.isOK()) {
                mainResponse.setStatus(status);
                return mainResponse;
            }

            revertedSessionTimestamps.addAll(revertService.getRevertedSessionTimestamps());

            return populateResponse(mainResponse, status);
        } finally {
            // Runs on every exit path, including the early return and exceptions.
            appContext.setAppAction(AppAction.REVERT);
        }
    }

    /**
     * Prepares response.
     *
     * @param mainResponse
     * @param status
     * @return
     */
    private ProvResponse.ProcessedTree populateResponse(ProvResponse.ProcessedTree mainResponse, IStatus status) {

        // Sessions are published before labels are updated. Failed and skipped labels are set
        // first, so WILL_* labels still present afterwards are turned into success labels;
        // reversing the order would mark failed fixes as succeeded.
        calculateRevertedSessions(failedIUs.isEmpty());

        publishRevetedSessionToProfile();
        appContext.setFailedIUs(failedIUs);

        mainResponse.setStatus(status);

        setLabelForFailedAndSkippedFixes();

        // Sets label for success fixes
        replaceLabels(provisionedFixTree, WILL_INSTALL, INSTALLED);
        replaceLabels(provisionedFixTree, WILL_UNINSTALL, UNINSTALLED);
        replaceLabels(provisionedFixTree, WILL_REINSTALL, REINSTALLED);
        replaceLabels(provisionedFixTree, WILL_UNCHANGE, UNCHANGED);

        mainResponse.setFixTree(provisionedFixTree);
        mainResponse.setInstallDir(installDir);

        failedIUs.forEach(mainResponse::setFailedFix);
        provisionedFixTree.refreshIndex();
        // Every entry node's IU that is not in failedIUs counts as reverted, whatever its label.
        Set<IInstallableUnit> successfullyReverted = provisionedFixTree.getIndexedNodesWithoutGroups()
            .stream()
            .map(IFixEntryNode::getIU)
            .filter(iu -> !failedIUs.contains(iu))
            .collect(Collectors.toSet());
        mainResponse.setSuccessfullyInstalled(successfullyReverted, failedIUs);
        return mainResponse;
    }

    /**
     * Calculates which of the sessions are reverted by user.
     *
     * @param success set only if no error encountered during the reverting process
     */
    private void calculateRevertedSessions(boolean success) {
        // Timestamps after the target and up to the current one count as reverted. With 100, 200,
        // 300, 400, current 400 and target 200, 300 and 400 are recorded, and 200 is added only
        // when success is true.
        long current = profile.getTimestamp();
        long target = selected.getTimestamp();
        List<Long> revertedSessions = Arrays.stream(registry.listProfileTimestamps(profile.getProfileId()))
                .distinct()
                .filter(session -> (current >= session) && (target < session))
                .boxed()
                .collect(Collectors.toList());
        revertedSessions.stream()
                .filter(session -> !revertedSessionTimestamps.contains(session))
                .forEach(revertedSessionTimestamps::add);
        if (success) {
            revertedSessionTimestamps.add(target);
        }
    }

    /**
     * Sets label for failed and skipped fixes
     */
    private void setLabelForFailedAndSkippedFixes() {
        // replace label for failed installed fixes
        for (IFixEntryNode node : resolvedFixTree.getIndexedNodesWithoutGroups()) {
            // add nodes missing from the provisioned tree
            FixEntryNode clone = (FixEntryNode)provisionedFixTree.findNodeByIU(node.getIU());
            if (clone == null) {
                clone = provisionedFixTree.addClonedFixEntry(node);
            }
            // ERROR results get the matching failed label and CANCEL results the skipped label;
            // unchanged labels are left alone here.
            if (clone.getProvisionResult().getSeverity() == IStatus.ERROR) {
                String fixName = clone.getDisplayName();
                if (fixName.contains(WILL_INSTALL)) {
                    fixName = fixName.replace(WILL_INSTALL, INSTALL_FAILED);
                } else if (fixName.contains(WILL_UNINSTALL)) {
                    fixName = fixName.replace(WILL_UNINSTALL, UNINSTALL_FAILED);
                } else if (fixName.contains(WILL_REINSTALL)) {
                    fixName = fixName.replace(WILL_REINSTALL, REINSTALL_FAILED);
                }
                clone.setDisplayName(fixName);
            } else if (clone.getProvisionResult().getSeverity() == IStatus.CANCEL) {
                String fixName = clone.getDisplayName();
                if (fixName.contains(WILL_INSTALL)) {
                    fixName = fixName.replace(WILL_INSTALL, INSTALL_SKIPPED);
                } else if (fixName.contains(WILL_UNINSTALL)) {
                    fixName = fixName.replace(WILL_UNINSTALL, UNINSTALL_SKIPPED);
                } else if (fixName.contains(WILL_REINSTALL)) {
                    fixName = fixName.replace(WILL_REINSTALL, REINSTALL_SKIPPED);
                }
                clone.setDisplayName(fixName);
            }
        }
    }

    private void reloadImage(IProgressMonitor monitor) {
        // Only image repositories are reloaded. A ProvisionException is logged and loadedImageURI
        // keeps its old value.
        if (appContext.getFixRepo().getRepoType() == FixRepo.RepoType.IMAGE) {
            try {
                if (loadedImageURI != null) {
                    artifactManager.removeRepository(loadedImageURI);
                }
                artifactManager.loadRepository(appContext.getFixRepo().getURI(), monitor);
                loadedImageURI = appContext.getFixRepo().getURI();
            } catch (ProvisionException e) {
                logger.error(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Constructs a fix tree for the fixes that are not found or only found in the image.
     *
     * @param resolver
     */
    private IFixTree constructTreeForUnavailableFixes(FixAvailabilityResolver resolver) {
        IFixNode root = new FixGroupNode(ALL_FIXES);
        root.setSelectable(true);
        root.setSelectMode(SelectMode.NOT_SELECTED);
        FixTree temp = new FixTree(root);

        // Keeps only fixes the resolver found nowhere or only in the image; the label for each is
        // taken from the first resolver entry with the same unit.
        Collection<IInstallableUnit> ius = resolver.getAllFixes().stream()
            .filter(fix -> (fix.getSource() == FixAvailabilityResolver.AvailableSource.NOT_FOUND)
                    || (fix.getSource() == FixAvailabilityResolver.AvailableSource.IMAGE))
            .map(FixAvailabilityResolver.SourcedPair::getUnit)
            .collect(Collectors.toList());
        IStatus status = addFixesToTree(temp, ius, unit -> {
            FixEntryNode node = new FixEntryNode(unit, FixUnitState.AVAILABLE);
            String label = "";
            FixAvailabilityResolver.SourcedPair<IInstallableUnit> source = resolver.getAllFixes().stream()
                    .filter(fix -> unit.equals(fix.getUnit()))
                    .findFirst().get();

            if (source.getSource() == FixAvailabilityResolver.AvailableSource.NOT_FOUND) {
                label = " " + NOT_FOUND;
            } else if (source.getSource() == FixAvailabilityResolver.AvailableSource.IMAGE) {
                label = " " + FOUND_IN_IMAGE;
            }
            node.setDisplayName(node.getDisplayName() + label);
            return node;
        });
        if ((status != null) && status.isOK()) {
            // On success the inherited fixTree field also points to this tree; the tree is
            // returned whatever the status.
            fixTree = temp;
            fixTree.refreshIndex();
            fixTree.refreshRelation(appContext);
            fixTree.refreshGroupNodeSelectable();
        } else {
            logger.error("Construct tree with missing fixes status: {}", status.getMessage());
        }
        logger.info("Completed constructing fix tree");
        return temp;
    }

    /**
     * Sets label to success fixed IUs
     *
     * @param tree
     * @param oldLabel
     * @param newLabel
     */
    private void replaceLabels(FixTree tree, String oldLabel, String newLabel) {
        // Refreshes the index first so nodes added since the last refresh, such as clones from
        // setLabelForFailedAndSkippedFixes, are included.
        tree.refreshIndex();
        tree.getIndexedNodesWithoutGroups().stream()
                .filter(e -> e.getDisplayName().contains(oldLabel))
                .map(e -> (FixEntryNode) e)
                .forEach(e -> e.setDisplayName(e.getDisplayName().replace(oldLabel, newLabel)));
    }

    protected IStatus publishRevetedSessionToProfile() {
        // Writes every timestamp gathered so far, both loaded and newly reverted, into the
        // profile; populateResponse ignores the returned status.
        return RevertUtils.publishRevertedSessions(revertedSessionTimestamps, profile, engine, context, logger);
    }

    /**
     *
     * @param ex
     * @return Generate Error Response
     */
    public IStatus processExc(Exception ex) {
        // The fallback text is used only when the exception has no message; the error flag is
        // raised in both cases.
        String message = "Error occurred in processFixTreeStep1";
        if (ex.getMessage() != null) {
            message = ex.getMessage();
        }
        appContext.setErrorFlag(true);
        IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
                0, message, ex);
        logger.error(message, ex);
        return status;
    }

    @Override
    public ProvResponse.Readme getReadme(IFixEntryNode node) {
        logger.debug("->getReadme");
        ProvResponse.Readme readme = null;
        // The readme is looked up by display name, id, version and the id from
        // getFixEmpowerIdName; exceptions are not caught here.
        try {
            IInstallableUnit iu = node.getIU();
            String fixName = iu.getId();
            String fixVersion = iu.getVersion().toString();
            String strFixDisplayName = CoreUtil.getFixDisplayName(iu);
            String empowerFixId = CoreUtil.getFixEmpowerIdName(iu);

            readme = localStore.getReadme(strFixDisplayName, fixName, fixVersion, empowerFixId);
        } finally {
            logger.debug("<-getReadme");
        }
        return readme;
    }

    @Override
    public IFixDialog.Response openDialogForShutdown() {
        // Fills the inherited plan with this revert's install and uninstall fixes before the
        // inherited shutdown dialog runs.
        plan = engine.createPlan(profile, context);
        SessionDifference box = boxedDeltas.get(selected);
        box.getFixesForInstall().forEach(plan::addInstallableUnit);
        box.getFixesForUnInstall().forEach(plan::addInstallableUnit);
        return super.openDialogForShutdown();
    }

    @Override
    public ProvResponse.Panels getProductPanels() {
        SessionDifference box = boxedDeltas.get(selected);
        // Swaps in a tree built from the selected difference just for the inherited panel logic,
        // then restores the previous resolvedFixTree.
        FixTree tree = RevertUtils.createTreeForProductPanels(box, logger);
        FixTree oldTree = resolvedFixTree;
        resolvedFixTree = tree;
        ProvResponse.Panels panels = super.getProductPanels();
        resolvedFixTree = oldTree;
        return panels;
    }

    @Override
    public ProvResponse.ResolvedTree resolveFixTree() {
        // Rebuilds the preview tree of the selected session on each call.
        return sessionsPreviewTree.get(selected).get();
    }

    /**
     * Load Sessions
     *
     * @param profileId
     * @return
     */
    private long[] loadProfilePreviousTimestamps(String profileId) {
        // Distinct timestamps, newest first, without reverted ones unless the system property
        // showReverted is true, then the newest remaining one is dropped. With 100, 200, 300, 300
        // and 200 reverted, the result is [100].
        return Arrays.stream(registry.listProfileTimestamps(profileId))
                .distinct()
                .mapToObj(i -> i)
                .sorted(Comparator.reverseOrder())
                .filter(ts -> !revertedSessionTimestamps.contains(ts) || "true".equalsIgnoreCase(System.getProperty("showReverted")))
                .mapToLong(i -> i)
                .skip(1) // we don't care to show as revert the last known session!
                .toArray();
    }

    /**
     * Returns blocking fixes for profile.
     *
     * @param profile
     * @return
     */
    private Set<IInstallableUnit> getBlockingFixes(IProfile profile) {
        // A fix blocks a revert when it cannot be uninstalled, its backup was removed, or it has
        // the manual-phases property.
        Set<IInstallableUnit> ius = EquinoxUtils.getInstalledFixesAndDiagnosers(profile);
        return ius.stream()
                .filter(iu -> CoreUtil.isNotUninstallable(iu) ||
                        CoreUtil.isBackupRemoved(iu, profile) ||
                        (iu.getProperty("com.zallador.wm.fix.manualPhases") != null))
                .collect(Collectors.toSet());
    }

    @Override
    protected void storeReadmeFiles(AppAction appAction) {
     // Nothing to do in revert case
    }


    @Override
    public ProvResponse.FixContent getFixContent(String fixName, String fixVersion) {
        // Revert sessions provide no fix content and return null.
        return null;
    }

    @Override
    public IFixProvisionSession cloneSession(AppContext appContextNew) throws Exception {
        return null;
    }

    @Override
    public ProvResponse.ResolvedTree resolveFixTree(Set<String> fixesRequested) {
        return null;
    }

}
