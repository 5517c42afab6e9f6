/*
 * Checks whether a set of installable units can be served by the known artifact repositories and,
 * in online mode, whether units found in an http repository pass the empower session's match
 * check. The constructor wraps each unit in a SourcedPair marked NOT_FOUND, loads each known
 * artifact repository and labels it CACHE, EMPOWER or IMAGE, and keeps the empower session only
 * when online. validate runs the repository check and then, only if that passes, the EM check.
 * Both checks refill the shared unavailableFixes list that the getters read, so the getters only
 * report results after validate has run.
 */
package com.zallador.fixinstall.core.revert;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.EmpowerSession;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixLogger;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;

public class FixAvailabilityResolver {

    /**
     * Labels where a repository, and by copy a fix, was found; NOT_FOUND is the default for any
     * pair not yet matched.
     */
    public enum AvailableSource {
        EMPOWER,
        CACHE,
        IMAGE,
        NOT_FOUND
    }

    /**
     * Couples a unit or repository with its source; the source is mutable so validate can record
     * on each fix which repository kind supplied it.
     */
    public class SourcedPair<T> {
        private T unit;
        private AvailableSource source = AvailableSource.NOT_FOUND;

        public SourcedPair(T unit) {
            this.unit = unit;
        }

        public T getUnit() {
            return unit;
        }
        public AvailableSource getSource() {
            return source;
        }

        public void setSource(AvailableSource source) {
            this.source = source;
        }

    }
    /**
     * Copies a fix's unit and source at the moment it failed a check; isResolvedEM stays true
     * unless the EM check fails it, which is how getFixesWithoutEM separates EM failures from
     * missing artifacts.
     */
    private class FixStatus extends SourcedPair<IInstallableUnit> {
        public FixStatus(SourcedPair<IInstallableUnit> unit) {
            super(unit.getUnit());
            super.setSource(unit.getSource());
        }

        private boolean isResolvedEM = true;
        public boolean isResolvedEM() {
            return isResolvedEM;
        }
        public void setResolvedEM(boolean isResolvedEM) {
            this.isResolvedEM = isResolvedEM;
        }

    }
    private final List<SourcedPair<IInstallableUnit>> fixes;
    /**
     * Cleared and refilled by each check, so it holds only the failures of the last check run.
     */
    private final List<FixStatus> unavailableFixes = new ArrayList<>();

    private List<SourcedPair<IArtifactRepository>> binaryRepositories = new ArrayList<>();

    /**
     * Stays null unless online mode was detected during construction, and a null value turns the
     * EM check into a no-op.
     */
    private EmpowerSession empower;
    private static final IFixLogger logger = LoggerFactory.getLogger(FixAvailabilityResolver.class);

    public FixAvailabilityResolver(Collection<IInstallableUnit> iu, IProvisioningAgent agent, EmpowerSession empower, AppAction appAction) {
        // Every fix starts as NOT_FOUND; repositories are loaded only here, so validate never sees
        // repositories the agent learns of later.
        fixes = iu.stream().map(unit -> new SourcedPair<>(unit)).collect(Collectors.toList());
        loadServices(agent);
        retriveEM(empower, appAction);
    }

    public static FixAvailabilityResolver fromPlans(Collection<IProvisioningPlan> plans, IProvisioningAgent agent, EmpowerSession empower, AppAction appAction) {
        return new FixAvailabilityResolver(loadPlans(plans), agent, empower, appAction);
    }

    private static Collection<IInstallableUnit> loadPlans(Collection<IProvisioningPlan> plans) {
        List<IInstallableUnit> fixes = new ArrayList<>();

        for (IProvisioningPlan plan : plans) {
            // toSet removes duplicates within one plan only, so a unit added by two plans appears
            // twice in the returned list.
            Set<IInstallableUnit> planFixes = plan.getAdditions().query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor()).toSet();

            fixes.addAll(planFixes);
        }
        return fixes;
    }

    private void retriveEM(EmpowerSession empower, AppAction appAction) {
        try {
            logger.debug("->retriveEM");

            if (!Settings.isInOnlineMode(logger, appAction)) {
                logger.info("There is no connetion to empower. EM validation will be skipped.");
                return;
            }

            logger.info("Retrieving extended maintenance information.");

            IStatus status = empower.retrieveExtendedMaintenance();

            if (!status.isOK()) {
                if (status.getException() == null) {
                    logger.warn(status.getMessage());
                } else {
                    logger.error(status.getMessage(), status.getException());
                }
            }

            // The session is kept even when retrieval reported a problem, which is only logged, so
            // the EM check still runs against it.
            this.empower = empower;

        } finally {
            logger.debug("<-retriveEM");
        }
    }

    private void loadServices(IProvisioningAgent agent) {
        try {
            logger.debug("->loadServices");
            try {
                // A failure here is logged and does not stop the repository scan below.
                CoreUtil.getDownloadCacheRepo(agent);
            } catch (ProvisionException e) {
                logger.error("Could not load cached repo", e);
            }

            IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);

            // Flag 0 asks the manager for all known repositories without filtering.
            for (URI uri : artifactManager.getKnownRepositories(0)) {
                    loadBinaryRepo(artifactManager, uri);
            }
        } finally {
            logger.debug("<-loadServices");
        }
    }

    private void loadBinaryRepo(IArtifactRepositoryManager artifactManager, URI uri) {
        try {
            logger.debug("Loading repo: {}", uri);
            final IArtifactRepository repo = artifactManager.loadRepository(uri, new NullProgressMonitor());
            if (repo != null) {
                SourcedPair<IArtifactRepository> sourcedRepo = new SourcedPair<>(repo);
                binaryRepositories.add(sourcedRepo);

                // Order matters: a URI containing the p2 internal prefix is CACHE even if it is
                // also an http URI, any other URI containing http is EMPOWER, and everything else,
                // such as a file URI, is IMAGE.
                if (uri.toString().contains("org.eclipse.equinox.p2.")) {
                    sourcedRepo.setSource(AvailableSource.CACHE);
                } else if (uri.toString().contains("http") || uri.toString().contains("https")) {
                    sourcedRepo.setSource(AvailableSource.EMPOWER);
                } else {
                    sourcedRepo.setSource(AvailableSource.IMAGE);
                }
                logger.debug("Loaded repo: {} is {}", uri, sourcedRepo.getSource());
            }
        } catch (ProvisionException e) {
            // A repository that fails to load is left out, so fixes held only there will be
            // reported as unavailable.
            logger.error("Could not load artifact repository " + uri, e);
        }

    }

    public boolean validate() {
        // The && short-circuits, so the EM check runs only when every fix was found, and after a
        // false result unavailableFixes describes whichever check failed.
        return fixesAvailableInCache() && validateExtendedMaintanence();
    }


    /**
     * @return true if all fixes are available in cache and can be installed
     * updates unavailableFixes with missing fixes
     */
    private boolean fixesAvailableInCache() {
        try {
            logger.debug("->fixesAvailableInCache");
            unavailableFixes.clear();

            for (SourcedPair<IInstallableUnit> fix : fixes) {

                IInstallableUnit iu = fix.getUnit();

                boolean isAvailable = false;
                // The first repository in load order holding every artifact of the unit sets its
                // source; with a cache repo and an http repo both holding it, the fix becomes
                // CACHE. A unit with no artifacts matches the first repository because allMatch on
                // an empty stream is true, while with no repositories every fix is unavailable.
                for (SourcedPair<IArtifactRepository> soucedRepo : binaryRepositories) {
                    IArtifactRepository repo = soucedRepo.getUnit();
                    isAvailable = iu.getArtifacts().stream().allMatch(repo::contains);
                    if (isAvailable) {
                        fix.setSource(soucedRepo.getSource());
                        logger.debug("Found fix {} in {}", iu, fix.getSource());
                        break;
                    }
                }

                if (!isAvailable) {
                    logger.debug("Fix {} not found", iu);
                    // The fix keeps its previous source, NOT_FOUND on a first run.
                    unavailableFixes.add(new FixStatus(fix));
                }
            }

            return unavailableFixes.isEmpty();

        } finally {
            logger.debug("<-fixesAvailableInCache");

        }
    }

    private boolean validateExtendedMaintanence() {
        logger.debug("->validateExtendedMaintanence");

        try {
            unavailableFixes.clear();

            for (SourcedPair<IInstallableUnit> fix : fixes) {
                // empower is only set in online mode; otherwise EM validation is skipped
                if (fix.getSource() == AvailableSource.EMPOWER && empower != null) {
                    // Matching always uses INSTALL_ONLINE, not the action given to the
                    // constructor, and only fixes labelled EMPOWER by the preceding cache check
                    // reach this call.
                    if (!empower.match(fix.getUnit(), AppAction.INSTALL_ONLINE)) {
                        FixStatus status = new FixStatus(fix);
                        status.setResolvedEM(false);
                        logger.debug("EM Fix {} not resolved for client", fix.getUnit());
                        unavailableFixes.add(status);
                    }
                }
            }
            return unavailableFixes.isEmpty();
        } finally {
            logger.debug("<-validateExtendedMaintanence");
        }
    }

    public Collection<IInstallableUnit> getUnavailableFixes() {
            // Returns the failures of the last check, or an empty list before validate has run.
            return unavailableFixes.stream().map(SourcedPair::getUnit).collect(Collectors.toList());
    }

    public Collection<IInstallableUnit> getFixesWithoutEM() {
        return unavailableFixes.stream()
                                .filter(status -> !status.isResolvedEM())
                                .map(SourcedPair::getUnit)
                                .collect(Collectors.toList());
    }

    public Collection<SourcedPair<IInstallableUnit>> getAllFixes() {
        // The view blocks adding or removing entries, but the pairs stay mutable and show the
        // sources validate assigned.
        return Collections.unmodifiableCollection(fixes);
    }
}
