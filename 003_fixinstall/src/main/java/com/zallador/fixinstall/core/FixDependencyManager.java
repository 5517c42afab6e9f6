/*
 * Works out which extra fixes a p2 provisioning plan needs and edits that plan. For install and
 * image runs it walks the requirements of every unit in the plan's additions, searching the source
 * metadata repository, the installed profile, an existing image repository and the full metadata
 * repository. Matches are added to the plan and recursed into, recorded as related fixes, or
 * listed as missing in the context. For uninstall runs it finds installed units whose requirements
 * only units being removed would meet, and either removes them too or records them in the
 * dependency map. initilizeManager is the public entry point; the plan, profile, loaded
 * repositories and visited-requirement list are shared by every step, and the visited list is
 * never cleared, so a second call would skip every requirement already seen.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.EnvironmentUtil;
import com.zallador.fixinstall.core.utils.EquinoxUtils;
import com.zallador.fixinstall.core.utils.FixDependencyUtil;
import com.zallador.fixinstall.core.utils.IUsPropertiesConstants;
import com.zallador.fixinstall.core.utils.RepositoryUtil;
import com.zallador.fixinstall.exception.RepositoryException;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstalledProduct;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.query.CollectionResult;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class FixDependencyManager implements IUsPropertiesConstants {

    private static final IFixLogger logger = LoggerFactory.getLogger(FixDependencyManager.class);

    AppContext appContext;

    IMetadataRepositoryManager metadataManager;

    IMetadataRepository sourceMetaRepo;

    /**
     * Keys are units being removed and values are installed units that still need them; filled
     * only by uninstall runs outside SPM mode, into the caller's map object unless null was
     * passed.
     */
    Map<IInstallableUnit, Collection<IInstallableUnit>> dependencyMap;

    /**
     * The installed profile: install runs treat a match here as already satisfied, and
     * missingDependency checks it before reporting a fix missing.
     */
    IProfile profile;

    InstallationImpl installation;

    /**
     * Both read and written: its additions are queried to detect satisfied requirements and grow
     * through addToPlan, so each added fix short-circuits later requirements it meets.
     */
    IProvisioningPlan plan;

    FixTree fixTree;

    ProvisionAction provisionAction;

    AppAction action;

    /**
     * Every requirement examined by computeDependancy, across all units; since it is never
     * cleared, each requirement is processed at most once per manager even when several units
     * share it, and only for the first unit that reaches it.
     */
    Collection<IRequirement> listOfRequirementsVisited = new ArrayList<>();

    /**
     * Loaded only for image runs whose destination already exists; while null, image runs add
     * dependants without checking what the image already holds.
     */
    IMetadataRepository imageRepo = null;

    /**
     * Loaded for install and image runs and read only by missingDependency, to recognise a fix
     * that is absent from the source repository but present in the full metadata.
     */
    IMetadataRepository fullMetaRepo = null;

    public FixDependencyManager(AppContext appContext, Map<IInstallableUnit, Collection<IInstallableUnit>> dependencyMap, IProvisioningPlan plan, FixTree fixTree) {
        this.appContext = appContext;
        this.metadataManager = (IMetadataRepositoryManager) appContext.getAgent().getService(IMetadataRepositoryManager.SERVICE_NAME);
        // A null map is replaced so markUninstallDependency can always put into it; the results
        // then stay inside this object.
        this.dependencyMap = dependencyMap == null ? new HashMap<>() : dependencyMap;
        this.installation = appContext.getTargetInstallation();
        this.plan = plan;
        this.fixTree = fixTree;
        this.profile = appContext.getProfile();
        this.action = appContext.getAction();
        this.provisionAction = appContext.getProvisionAction();
    }

    /**
     * Dispatches on the provision action; any other action only logs. Exceptions from loading
     * repositories, including the RepositoryException from a mirror destination that cannot be
     * loaded, propagate to the caller after the exit log.
     */
    public void initilizeManager() throws Exception{
        logger.debug("->computeDependency");
        try{
            // The existing destination is loaded so image() can skip fixes it already contains.
            if (provisionAction == ProvisionAction.IMAGE && isDestinationRepoAlreadyExists()){
                final FixRepo destinationRepo = appContext.getDestinationRepo();
                imageRepo = RepositoryUtil.getInstance().loadMetadataRepository(destinationRepo.getURI());
            }

            if (provisionAction == ProvisionAction.INSTALL || provisionAction == ProvisionAction.IMAGE) {
                FixRepo srcRepo = appContext.getFixRepo();
                URI srcRepoUri = srcRepo.getURI();
                URI srcFullRepo = srcRepo.getFullMetadataID();
                sourceMetaRepo = RepositoryUtil.getInstance().loadMetadataRepository(srcRepoUri);
                fullMetaRepo = RepositoryUtil.getInstance().loadMetadataRepository(srcFullRepo);

                // The additions are copied into an unmodifiable set before the walk because
                // addToPlan grows those same additions; units added later are reached by
                // recursion, not by this loop.
                IQueryResult<IInstallableUnit> result = plan.getAdditions().query(QueryUtil.createIUAnyQuery(), null);
                Set<IInstallableUnit> units = result.toUnmodifiableSet();
                startComputing(units);
                // The destination check is evaluated a second time here, so a mirror destination
                // is created or loaded again. The source repository leaves the metadata manager
                // only in this image case; the full metadata repository always does.
                if (provisionAction == ProvisionAction.IMAGE && isDestinationRepoAlreadyExists()){
                    metadataManager.removeRepository(srcRepoUri);
                }
                metadataManager.removeRepository(srcFullRepo);
            } else if (provisionAction == ProvisionAction.UNINSTALL) {
                uninstall();
            }
        } finally {
            logger.debug("<-computeDependency");
        }
    }

    /**
     * True for an image destination whose image file exists, or for a mirror destination that
     * loads as a metadata repository; a missing mirror directory is first created with an empty
     * repository, so a fresh location counts as existing. Other types, or an image type without
     * its file, give false, and a mirror that fails to load throws instead.
     */
    private boolean isDestinationRepoAlreadyExists() throws RepositoryException {
        final FixRepo destinationRepo = appContext.getDestinationRepo();
        if (destinationRepo != null && destinationRepo.getRepoType() == FixRepo.RepoType.IMAGE) {
            if (appContext.getImageFile() != null && appContext.getImageFile().exists()) {
                return true;
            }
        }
        boolean isLoadDestinationSuccessfully = false;
        // In Mirror Repository mode destination should be empty repo or not exist at all.
        if (destinationRepo != null && destinationRepo.getRepoType() == FixRepo.RepoType.MIRROR) {
            boolean isLocalMirrorDirectoryExists = false;
            File localMirrorLocation = destinationRepo.getLocation();
            if (localMirrorLocation != null) {
                isLocalMirrorDirectoryExists = localMirrorLocation.exists();
                if (!isLocalMirrorDirectoryExists) {
                    //Trying to create again.
                    CommonFileUtil.create(localMirrorLocation);
                    try {
                        // A failure here is only logged; the load below then fails and raises the
                        // error.
                        RepositoryUtil.getInstance().createEmptyRepository(localMirrorLocation);
                    } catch (ProvisionException e) {
                        // Not Important. The mirror will fail when trying to load it.
                        String errorMsg = "Cannot create empty repository in empty directory!";
                        logger.error(errorMsg + e.toString(), e);
                    }
                }
            }
            try {
                RepositoryUtil.getInstance().loadMetadataRepository(destinationRepo.getURI());
                isLoadDestinationSuccessfully = true;
            } catch (ProvisionException e) {
                String errorMsg = "";
                // The message separates a directory that already existed but is not a loadable
                // repository from one that was just created and still cannot be loaded.
                if (isLocalMirrorDirectoryExists) {
                    errorMsg = "Mirror location is not empty " + destinationRepo.getURI().toString();
                } else {
                    errorMsg = "Mirror repository " + destinationRepo.getURI().toString() + " cannot be loaded!";
                }
                logger.error(errorMsg + e.toString(), e);
                throw new RepositoryException(errorMsg);
            }
        }
        return isLoadDestinationSuccessfully;
    }

    /**
     * Only direct requirements of the initial additions start here; deeper ones come from install
     * and image recursing into each dependant they choose.
     */
    private void startComputing(Set<IInstallableUnit> units) {
        for (IInstallableUnit iu : units) {
            Collection<IRequirement> requirements = iu.getRequirements();
            for (IRequirement requirement : requirements) {
                computeDependancy(iu, requirement);
            }
        }
    }

    /**
     * Checks run in order: already visited, already in the plan additions, found in the source
     * repository and handed to install or image, and otherwise reported missing only when the
     * match's first parameter starts with wMFix. A requirement found in the source repository
     * never reaches missingDependency, even when install or image decide not to add anything.
     */
    private void computeDependancy(IInstallableUnit iu, IRequirement requirement) {
        logger.debug("->computeDependency");
        // check for already processed requirement
        if (listOfRequirementsVisited.contains(requirement)) {
            return;
        }
        // add the requirement to the visited list to avoid loops
        listOfRequirementsVisited.add(requirement);

        try {
            // The requirement's match expression becomes the query, so one test is run against the
            // plan, the source repository and later the profile or image.
            IQuery<IInstallableUnit> query = QueryUtil.createMatchQuery(requirement.getMatches(), new Object[0]);
            IQueryResult<IInstallableUnit> result;

            // Check if the plan has been updated to satisfy this requirement.
            result = plan.getAdditions().query(query, null);
            if (result != null && !result.isEmpty()) {
                // requirement already satisfied
                return;
            }

            // Check if it can be found in the repository.
            result = sourceMetaRepo.query(query, null);
            if (result != null && !result.isEmpty())
            {
                // The default case falls through to the missing check, but initilizeManager calls
                // this only for install and image runs.
                switch (provisionAction) {
                case INSTALL:
                    install(iu, result, query, requirement);
                    return;
                case IMAGE:
                    image(iu, result, query, requirement);
                    return;
                default:
                    break;
                }
            }

            // Add the dependency to the list of unresolved ones.
            if (requirement.getMatches().getParameters()[0].toString().startsWith("wMFix.")) {
                missingDependency(iu, query, requirement);
            }
        } finally {
            logger.debug("<-computeDependency");
        }
    }

    /**
     * Looks the sub fix up in the source repository by exact id and version and adds every match
     * to the plan; no match, or a unit without a sub fix, leaves the plan unchanged.
     */
    private void checkForSubFix(IInstallableUnit dependant) {
        if (CoreUtil.hasSubFix(dependant)) {
            String subFixName = CoreUtil.getSubFixNameProp(dependant);
            String subFixVersion = CoreUtil.getSubFixVersionProp(dependant);
            IQueryResult<IInstallableUnit> subFixQuery = sourceMetaRepo.query(QueryUtil.createIUQuery(subFixName, Version.create(subFixVersion)), null);
            if (subFixQuery != null && !subFixQuery.isEmpty())
            {
                for (IInstallableUnit subFix : subFixQuery) {
                    addToPlan(subFix);
                }
            }
        }
    }

    /**
     * Does nothing when the profile already satisfies the requirement. Otherwise comDepExactFix
     * narrows the source matches, falling back to all of them when it returns null, and
     * latestFixFromQueryResult picks one dependant, which is then followed to its sub fix,
     * recorded as related, or added and recursed into.
     */
    private void install(IInstallableUnit iu, IQueryResult<IInstallableUnit> resultSource, IQuery<IInstallableUnit> query, IRequirement requirement) {
        IQueryResult<IInstallableUnit> result;
        // check for already installed fix
        result = profile.query(query, null);
        if (result == null || result.isEmpty())
        {
            result = EquinoxUtils.comDepExactFix(appContext, requirement, resultSource);
            if (result == null) {
                result = resultSource;
            }
            logger.debug("Check for dependency of " + iu);
            IInstallableUnit dependant = EquinoxUtils.latestFixFromQueryResult(appContext, result);
            Collection<IInstalledProduct> installProducts = installation.getTargetInstalledProducts(dependant);
            // Test if product for dependency is installed
            if (installProducts.isEmpty()) {
                boolean subFixMatched = false;
                if (CoreUtil.getSubFixNameProp(dependant) != null) {
                    // dependant selected is a super fix, check if the sub fix
                    // required is a fix not already installed or for product
                    // not installed
                    subFixMatched = true;
                    IRequirement subFixRequirement = EquinoxUtils.createLatestFixRequirement(CoreUtil.getSubFixNameProp(dependant),
                            CoreUtil.getSubFixVersionProp(dependant));
                    computeDependancy(iu, subFixRequirement);
                }
                // subFixMatched is true only after the recursion above, so this block runs only
                // for fixes without a sub fix name.
                if (!subFixMatched) {
                    // Check if the dependant fix is superseded by another one
                    if (!installation.isInstalledProductsSuperseded(dependant)) {
                        if (CoreUtil.isForThisRealease(appContext, dependant.getVersion().toString())) {
                            appContext.addOtherRelatedFix(CoreUtil.getFixDisplayName(dependant), iu);
                        }
                    }
                    return;
                }
            } else if (installation.isPlatformMatch(dependant)) {
                //check if the node is present in tree
                if (isNodePresentInTree(dependant)) {
                    // isNodePresentInTree returns true when the dependant is absent, so only fixes
                    // the tree offers are added; a dependant whose products are installed but
                    // whose platform does not match reaches neither branch and is dropped.
                    return;
                }

                // Adding before recursing means the dependant's own requirements, and any later
                // requirement it meets, find it in the plan additions and stop there.
                addToPlan(dependant);
                // recursively call to check for dependencies
                Collection<IRequirement> requirements = dependant.getRequirements();
                for (IRequirement deepRequirement : requirements) {
                    computeDependancy(dependant, deepRequirement);
                }
            }
        }
    }

    /*
     * Full meaning dependencies should be resolved for image even if they are satisfied by currently installed fixes
     */
    private void image(IInstallableUnit iu, IQueryResult<IInstallableUnit> resultSource, IQuery<IInstallableUnit> query, IRequirement requirement) {
        // The image is consulted up front only when isSagInternalTesting is set, the image file
        // exists and imageRepo is loaded; otherwise result stays null and the fix is evaluated
        // below.
        IQueryResult<IInstallableUnit> result = null;

        if (appContext.isSagInternalTesting() && appContext.getImageFile() != null && appContext.getImageFile().exists() && imageRepo != null) {
            // check if dependency is already present in image
            result = imageRepo.query(query, null);
        }
        if (result == null || result.isEmpty()) {
            IInstallableUnit dependant = null;
            // A target installation with non-empty text selects the path that checks installed
            // products; otherwise the fix is judged only by image platform, tree and image
            // contents, the mode the debug message below calls licensed image mode.
            if (appContext.getTargetInstallation() != null && !appContext.getTargetInstallation().toString().isEmpty()) {
                result = EquinoxUtils.comDepExactFix(appContext, requirement, resultSource);
                if (result == null) {
                    result = resultSource;
                }

                dependant = EquinoxUtils.latestFixFromQueryResult(appContext, result);

                Collection<IInstalledProduct> installProducts = installation.getTargetInstalledProducts(dependant);
                // Test if product for dependency is installed
                if (installProducts.isEmpty()) {
                    // As in install, a super fix without its product defers to its sub fix and
                    // anything else is at most recorded as related; in both cases this dependant
                    // is not recursed into.
                    if (CoreUtil.getSubFixNameProp(dependant) != null) {
                        // dependant selected is a super fix, check if the sub fix
                        // required is a fix not already installed or for product
                        // not installed
                        IRequirement subFixRequirement = EquinoxUtils.createLatestFixRequirement(CoreUtil.getSubFixNameProp(dependant),
                                CoreUtil.getSubFixVersionProp(dependant));
                        computeDependancy(iu, subFixRequirement);
                    } else {
                        // Check if the dependant fix is superseded by another one
                        if (!installation.isInstalledProductsSuperseded(dependant)) {
                            if (CoreUtil.isForThisRealease(appContext, dependant.getVersion().toString())) {
                                appContext.addOtherRelatedFix(CoreUtil.getFixDisplayName(dependant), iu);
                            }
                        }
                    }
                    return;
                } else if (!installation.isPlatformMatch(dependant)) {
                    return;
                } else { 
                    // Check if the node is present in tree.
                    if (isNodePresentInTree(dependant)) {
                        return;
                    }
                    // check if the dependant fix is already in the image
                    if (imageRepo != null) {
                        // Matching by exact id and version rather than by the requirement, so
                        // another version already in the image does not stop this one being added.
                        IQueryResult<IInstallableUnit> resultFromImage = imageRepo.query(QueryUtil.createIUQuery(dependant.getId(), dependant.getVersion()), null);
                        if ((resultFromImage == null || resultFromImage.isEmpty()) && !installProducts.isEmpty()) {
                            // pull the dependant fix
                            addToPlan(dependant);
                        }
                    } else if (!installProducts.isEmpty()) {
                        addToPlan(dependant);
                    }
                }
            } else {
                result = EquinoxUtils.comDepExactFix(appContext, requirement, resultSource);
                if (result == null) {
                    result = resultSource;
                }
    
                logger.debug("Check for dependency of " + iu);
                dependant = EquinoxUtils.latestFixFromQueryResult(appContext, result);
                // Without a target installation the only platform test is against the image
                // platform, and it is skipped when none is set.
                if (appContext.getImagePlatform() != null) {
                    // check fix platform is same as image platform
                    if (!EnvironmentUtil.isPlatformSuitable(dependant, appContext.getImagePlatform())) {
                        return;
                    }
                }

                // check if the node is present in tree
                if (isNodePresentInTree(dependant)) {
                    // Here the absent-node case is logged at debug level as well as by
                    // isNodePresentInTree's warning, and the fix is skipped.
                    StringBuilder sb = new StringBuilder();
                    sb.append("Fix '").append(iu).append("' dependency '");
                    sb.append(dependant).append("' is missing from fix tree");
                    sb.append(" (Skipping for dependency graph in licensed image mode).");
                    sb.append(" The current environment is missing the Product");
                    sb.append(" needed to satisfy the given Fix dependency.");
                    sb.append(" This Fix will be skipped.");
                    logger.debug(sb.toString());
                    return;
                }

                if (imageRepo != null) {
                    IQueryResult<IInstallableUnit> result2 = imageRepo.query(QueryUtil.createIUQuery(dependant.getId(), dependant.getVersion()), null);
                    if (result2 == null || result2.isEmpty()) {
                        addToPlan(dependant);
                        // The sub fix is pulled from the source repository only when the image
                        // lacks it; if the dependant is already in the image, neither it nor its
                        // sub fix is added, but its requirements are still walked below.
                        if (CoreUtil.hasSubFix(dependant)) {
                            IQueryResult<IInstallableUnit> subFixQuery = imageRepo.query(QueryUtil.createIUQuery(CoreUtil.getSubFixNameProp(dependant),
                                    Version.create(CoreUtil.getSubFixVersionProp(dependant))), null);
                            if (subFixQuery == null || subFixQuery.isEmpty()) {
                                checkForSubFix(dependant);
                            }
                        }
                    }
                } else {
                    // With no image repository, the sub fix, when the source repository has it, is
                    // added ahead of the dependant.
                    checkForSubFix(dependant);
                    addToPlan(dependant);
                }
            }
            // recursively call to check for dependencies
            Collection<IRequirement> requirements = dependant.getRequirements();
            for (IRequirement deepRequirement : requirements) {
                computeDependancy(dependant, deepRequirement);
            }
        }
    }

    /**
     * Finds installed units that would lose a requirement once the plan's removals are gone. Each
     * unit's requirements, plus exact requirements for its sub fix and super fix, are tested
     * against the profile with the removals filtered out. An empty profile ends the check before
     * any of this.
     */
    private void uninstall() throws ProvisionException {
        IQueryResult<IInstallableUnit> removals;

        removals = plan.getRemovals().query(QueryUtil.createIUAnyQuery(), null);

        IQueryResult<IInstallableUnit> result;
        result = profile.query(QueryUtil.createIUAnyQuery(), null);

        if (result == null || result.isEmpty()) {
            return;
        }

        // affectedIUsIfUninstall supplies the candidates; units already being removed are then
        // dropped so they are not tested as dependants of the removal.
        Collection<IInstallableUnit> installedUnits = FixDependencyUtil.affectedIUsIfUninstall(appContext);
        // remove all the fixes which will uninstalled because of the above operation
        installedUnits.removeAll(removals.toUnmodifiableSet());

        // A view computed afresh for each query: it runs the query on the profile and deletes the
        // removals from the result, so a match means some unit that stays installed meets the
        // requirement.
        IQueryable<IInstallableUnit> profileMinusRemovals = (query, monitor) -> {
            IQueryResult<IInstallableUnit> result1 = profile.query(query, monitor);
            Collection<IInstallableUnit> ius = result1.toSet();
            ius.removeAll(removals.toUnmodifiableSet());
            return (IQueryResult<IInstallableUnit>) new CollectionResult<>(ius);
        };

        for (IInstallableUnit installedUnit : installedUnits) {
            Collection<IRequirement> requirements = installedUnit.getRequirements();
            Collection<IRequirement> requirements2 = new ArrayList<>();
            requirements2.addAll(requirements);
            // Sub fix and super fix links become exact requirements, so an installed unit whose
            // partner fix is being removed is flagged through that link too.
            if (CoreUtil.getSubFixNameProp(installedUnit) != null) {
                requirements2.add(EquinoxUtils.createExactFixRequirement(CoreUtil.getSubFixNameProp(installedUnit),
                        CoreUtil.getSubFixVersionProp(installedUnit)));
            }

            if (CoreUtil.getSuperFixNameProp(installedUnit) != null) {
                requirements2.add(EquinoxUtils.createExactFixRequirement(CoreUtil.getSuperFixNameProp(installedUnit),
                        CoreUtil.getSuperFixVersionProp(installedUnit)));
            }

            for (IRequirement requirement : requirements2) {
                IQuery<IInstallableUnit> query = QueryUtil.createMatchQuery(requirement.getMatches(), new Object[0]);
                // query the other fixes also to see if the required unit is a dependency of them
                IQueryResult<IInstallableUnit> matchResult = profileMinusRemovals.query(query, null);
                // Example: fix A stays, fix B is removed and only B meets A's requirement; the
                // filtered profile returns nothing, so the matching removals, here B, are passed
                // with A. A requirement nothing meets gives an empty removals query, and nothing
                // is marked.
                if (matchResult == null || matchResult.isEmpty()) {
                    // Add the dependencies to the removal tree
                    markUninstallDependency(removals.query(query, null), installedUnit);
                }
            }
        }
    }
    
    /**
     * Check if the fix is present in the tree. 
     * @param dependant The fix to check.
     * @return True if not present.
     */
    private boolean isNodePresentInTree(IInstallableUnit dependant) {
        // Check if the node is present in tree
        FixEntryNode nodeDependant = (FixEntryNode) fixTree.findNodeByIU(dependant, FixUnitState.AVAILABLE);
        // Only a node in the AVAILABLE state counts; a missing one logs a warning and yields true,
        // which every caller treats as a reason to skip the fix.
        if (nodeDependant == null) {
            StringBuilder warning = new StringBuilder(58); 
            warning.append("The dependant fix ").append(dependant);
            warning.append(" is calculated for ");
            warning.append("one of the selected fixes but it is missing from the tree.");
            logger.warn(warning.toString());
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
           
    /**
     * Nothing happens without a matching removal. In SPM mode the dependent unit itself is handed
     * to the plan for removal; otherwise only the first matching removal becomes the key and iu
     * joins its set, created on first use so repeats collapse.
     */
    private void markUninstallDependency(IQueryResult<IInstallableUnit> result, IInstallableUnit iu) {
        if (result != null && !result.isEmpty()) {
            Iterator<IInstallableUnit> iterator = result.iterator();

            if (Settings.isRunFromSPM()) {
                removeFromPlan(iu);
            } else {
                // Applicable only in fix installer
                IInstallableUnit removalIU = iterator.next();
                Collection<IInstallableUnit> dependentIUs = dependencyMap.get(removalIU);
                if (dependentIUs == null) {
                    dependentIUs = new HashSet<>();
                    dependencyMap.put(removalIU, dependentIUs);
                }
                dependentIUs.add(iu);
            }
        }
    }

    /**
     * Needs at least three match parameters, taking the fix name from the first and the minimum
     * version from the third; shorter matches and other names are ignored. A fix in the full
     * metadata whose product is absent or platform differs is handled as in install and not
     * reported; otherwise a profile miss adds a line such as A_1.0 requires B_2.0 to the context's
     * missing fixes.
     */
    private void missingDependency(IInstallableUnit iu, IQuery<IInstallableUnit> query, IRequirement requirement) {
        IMatchExpression<IInstallableUnit> match = requirement.getMatches();
        Object[] parameters = match.getParameters();
        if (parameters != null && parameters.length > 2) {
            String name = parameters[0].toString();
            String strMinVersion = parameters[2].toString();
            if (name.startsWith("wMFix")) {

                // Check if it is available in the full repository.
                // Valid case: required fix provided in the initially selected fix repository and later already installed.
                if (fullMetaRepo != null) {
                    IQueryResult<IInstallableUnit> qres = fullMetaRepo.query(query, null);
                    if (qres != null && !qres.isEmpty()) {
                        Comparator<IInstallableUnit> byVersion = (o1, o2) -> o1.getVersion().compareTo(o2.getVersion());
                        IInstallableUnit[] arr = qres.toArray(IInstallableUnit.class);
                        // Sorted by ascending version, so arr[0] is the lowest match; with
                        // versions 1.0 and 2.0 the 1.0 unit is checked.
                        Arrays.sort(arr, byVersion);
                        final IInstallableUnit dependant = arr[0];

                        // Handle the same way as the case where the fix is available in the repo.
                        Collection<IInstalledProduct> installProducts = installation.getTargetInstalledProducts(dependant);
                        if (installProducts.isEmpty()) {
                            if (CoreUtil.getSubFixNameProp(dependant) != null) {
                                IRequirement reqSubFix = EquinoxUtils.createLatestFixRequirement(CoreUtil.getSubFixNameProp(dependant),
                                        CoreUtil.getSubFixVersionProp(dependant));
                                computeDependancy(iu, reqSubFix);
                            }
                            return;
                        } else if (!installation.isPlatformMatch(dependant)) {
                            return;
                        }
                        // If the fix is already installed it will be part of full metadata as well but in this branch of logic when
                        // evaluating if the dependent fix has been satisfied it will fall in this method, so we need to skip it if
                        // already installed.
                    }
                }

                // Reached after a full-metadata hit whose product is installed and platform
                // matches, or when the full metadata has no match; the profile query by name over
                // this range decides whether the fix is really missing.
                VersionRange range = CoreUtil.getFullVersionRange(strMinVersion);
                IQuery<IInstallableUnit> q = QueryUtil.createIUQuery(name, range);
                IQueryResult<IInstallableUnit> result = profile.query(q, null);

                if (result.isEmpty()) {
                    logger.debug("Found unresolved fix: " + name + "_" + strMinVersion);
                    appContext.getMissingFixesFromRepo().add(iu.getId() + "_" + iu.getVersion() + " requires " + name + "_" + strMinVersion);
                }
            }
        }
    }

    /**
     * Every addition goes through here with the SUM_INFO> log line, and is what computeDependancy
     * checks first for later requirements.
     */
    private void addToPlan(IInstallableUnit iu) {
        logger.info("SUM_INFO>Adding to plan IU:" + iu);
        // Add to plan
        plan.addInstallableUnit(iu);
    }
    
    /**
     * Called only in SPM mode during uninstall, for installed units whose requirement only a
     * removal would meet.
     */
    private void removeFromPlan(IInstallableUnit iu) {
        logger.info("Removing dependency: " + iu);
        // remove from plan
        plan.removeInstallableUnit(iu);
    }
}
