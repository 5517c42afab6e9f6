/*
 * Turns client requests into p2 provisioning runs against a fix repository and the local
 * installation. Each operation builds a fresh AppContext with action, install directory and
 * installer session, lets ConfigSession initialize it, and for install and mirror logs in through
 * a new EmpowerSession before creating its session. Every session is driven in the same order:
 * initialize, load the fix tree, reset ProvisionStats, resolve, then either process or read the
 * selected fixes. Listing instead logs in through authenticationService, loads repository
 * metadata, maps units to FixUnit objects and filters them by product and latest version.
 */
package com.zallador.fixinstall.common;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppInfoService;
import com.zallador.fixinstall.app.ConfigSession;
import com.zallador.fixinstall.app.EmpowerSession;
import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.app.InstallerSession;
import com.zallador.fixinstall.app.ProvisionOptions;
import com.zallador.fixinstall.app.ProvisionStats;
import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.common.entities.IFixUnitMinimal;
import com.zallador.fixinstall.common.entities.ITargetProduct;
import com.zallador.fixinstall.common.entities.impl.FixUnit;
import com.zallador.fixinstall.common.filters.Filterable;
import com.zallador.fixinstall.common.filters.FixesFilteringManager;
import com.zallador.fixinstall.common.filters.LatestFilterAction;
import com.zallador.fixinstall.common.filters.ProductsWithVersionFilterAction;
import com.zallador.fixinstall.core.ImageCreationSession;
import com.zallador.fixinstall.core.P2InstallSession;
import com.zallador.fixinstall.core.P2UninstallSession;
import com.zallador.fixinstall.core.ProvResponse;
import com.zallador.fixinstall.core.SUMSession;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.BaseUtil;
import com.zallador.fixinstall.core.utils.EquinoxUtils;
import com.zallador.fixinstall.core.utils.FixUnitUtil;
import com.zallador.fixinstall.core.utils.RepositoryFactory;
import com.zallador.fixinstall.dto.OperationDto;
import com.zallador.fixinstall.exception.AuthenticationException;
import com.zallador.fixinstall.exception.FixException;
import com.zallador.fixinstall.exception.RepositoryException;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class FixManagerServiceImpl implements FixManagerService {

    private static final IFixLogger logger = LoggerFactory.getLogger(FixManagerServiceImpl.class);
    private RepositoryManagerService repositoryManagerService = new RepositoryManagerServiceImpl();
    /**
     * Its login throws on a non-OK status and, on success, registers a UI service on the p2 agent
     * built on its own EmpowerSession, which is why login runs before the metadata load.
     */
    private AuthenticationService authenticationService = new AuthenticationServiceImpl();
    /**
     * Kept as the concrete type and passed to FixesFilteringManager when filtering fixes.
     */
    private UpdateManagerServiceImpl updateManagerService = new UpdateManagerServiceImpl();
    private static FixManagerServiceImpl instance;

    private FixManagerServiceImpl() throws FixServiceException {
    }

    /**
     * Returns the singleton instance of FixManagerServiceImpl, initializing it if necessary.
     *
     * @throws FixServiceException If the instance creation fails.
     * @return The singleton instance of FixManagerServiceImpl.
     */
    public static FixManagerServiceImpl getInstance() throws FixServiceException {
        // Creates the object on the first call only; every later call returns that same object, so
        // its service fields are shared by all callers.
        if (instance == null) {
            instance = new FixManagerServiceImpl();
            logger.info("Successfully create instance of FixManagerServiceImpl.");
        }
        return instance;
    }

    /**
     * Lists fixes from the source repository: log in, load metadata, collect fixes and diagnosers,
     * map each to a FixUnit with no artifact repository, then filter. A product filter is added
     * when product ids are given and a latest filter when isLatest is set, in that order; with
     * neither, the mapped set is returned as is. Example: ids [p1] with isLatest false give one
     * action. getProductIds must not be null, as isEmpty is called on it.
     */
    @Override
    public Set<IFixUnit> filterAndGetFixUnits(OperationDto operationDto) throws FixException, AuthenticationException, RepositoryException {

        boolean isLatest = operationDto.isLatest();
        Collection<String> productIdsToFilter = operationDto.getProductIds();

        // A failed login surfaces here as AuthenticationException, before any unit is read.
        IMetadataRepository metadataRepository = getMetadataRepositoryFromRequest(operationDto);
        Set<IInstallableUnit> allInstallableUnits = EquinoxUtils.getFixesAndDiagnosers(metadataRepository);

        // Map the available products to a set of FixUnit objects
        Set<IFixUnit> fixUnits = mapIInstallableUnitsToIIFixUnits(allInstallableUnits, null);

        List<Filterable> actions = new ArrayList<Filterable>();
        if (!productIdsToFilter.isEmpty()) {
            Set<ITargetProduct> targetProducts = FixUnitUtil.mapStringProductsToITargetProducts(productIdsToFilter);
            actions.add(new ProductsWithVersionFilterAction(targetProducts));
        }
        if(isLatest){
            actions.add(new LatestFilterAction(new HashSet<>(), null));
        }

        if (actions.isEmpty()) {
            return  fixUnits;
        }
        // The manager runs the collected actions over the mapped units, given the update service
        // and the request's provision options.
        FixesFilteringManager fixFilteringManager = new FixesFilteringManager(fixUnits, updateManagerService, operationDto.getProvisionOptions());
        return fixFilteringManager.getFilteredFixes(actions);
    }

    /**
     * Maps each unit through FixUnitUtil with the given artifact repository, which callers in this
     * class pass as null. Results go into a HashSet, so units that map to equal FixUnit objects
     * are kept once; an empty input gives an empty set.
     */
    @Override
    public Set<IFixUnitMinimal> mapIInstallableUnitsToIFixUnitMinimal(Set<IInstallableUnit> installableUnits, IArtifactRepository artifactRepository) {
        Set<IFixUnitMinimal> fixUnitsMinimal = new HashSet<>();
        for (IInstallableUnit iu : installableUnits) {
            FixUnit fu = FixUnitUtil.mapIInstallableToFixUnit(artifactRepository).apply(iu);
            fixUnitsMinimal.add(fu);
        }

        return fixUnitsMinimal;
    }

    /**
     * Same mapping as the minimal variant, typed as IFixUnit; the mapper function is built anew
     * for each unit.
     */
    @Override
    public Set<IFixUnit> mapIInstallableUnitsToIIFixUnits(Set<IInstallableUnit> installableUnits, IArtifactRepository artifactRepository) {
        Set<IFixUnit> fixUnitsMinimal = new HashSet<>();
        for (IInstallableUnit iu : installableUnits) {
            FixUnit fu = FixUnitUtil.mapIInstallableToFixUnit(artifactRepository).apply(iu);
            fixUnitsMinimal.add(fu);
        }

        return fixUnitsMinimal;
    }

    /**
     * Retrieves the metadata repository based on the details provided in the request.
     * @param request OperationDto containing the source repository details.
     * @return IMetadataRepository instance for the repository.
     * @throws FixException if the source repository object cannot be created.
     * @throws AuthenticationException if authentication fails.
     */
    private IMetadataRepository getMetadataRepositoryFromRequest(OperationDto request) throws FixException, AuthenticationException, RepositoryException {
        // true selects the source repository type and URL from the request.
        FixRepo sourceRepo = getFixRepo(request, true);
        // The boolean result is not checked: the implementation throws AuthenticationException on
        // failure, so reaching the next line means the login succeeded.
        authenticationService.login(sourceRepo, request.getUsername(), request.getPassword());
        return repositoryManagerService.loadMetadataRepository(sourceRepo);
    }

    /**
     * Installs the requested fixes online into the directory from Settings. Progress is reported
     * as 2 at start, 8 after login and 20 after resolving, then the monitor goes to
     * processFixTree. The first non-OK status, from login, resolve or process, is returned as a
     * status-only BridgeResponse; only full success carries the processed tree that installedFixes
     * and the failed-units text need.
     */
    @Override
    public BridgeResponse installFixes(OperationDto listFixesDto, IProgressMonitor monitor) throws Exception {
        monitor.worked(2);
        AppContext context = new AppContext();

        // Application Action
        context.setAction(AppAction.INSTALL_ONLINE);
        context.setInstallDirectory(new File(Settings.getInstallDir()));

        context.setInstallerSession(new InstallerSession(new File(Settings.getInstallDir())));
        context.setAppInfoService(new AppInfoService());

        ConfigSession configSession = new ConfigSession();
        // Initialization runs after action, directory and installer session are set and before the
        // image platform is read from the context.
        configSession.initialize(context);

        FixRepo sourceRepo = getFixRepo(listFixesDto, true);
        context.setFixRepo(sourceRepo);

        // A fresh EmpowerSession for this run, separate from the one inside authenticationService;
        // it goes into the context only after login succeeds.
        EmpowerSession empowerSession = new EmpowerSession(sourceRepo, context);
        empowerSession.setImagePlatform(context.getImagePlatform());

        // A failed login ends the job here: p2 would still load the fix tree, with the handshake's
        // download credentials or those an earlier login left it.
        IStatus login = empowerSession.login(sourceRepo, listFixesDto.getUsername(), listFixesDto.getPassword());
        if (!login.isOK()) {
            return new BridgeResponse(login);
        }
        context.setEmpowerSession(empowerSession);
        monitor.worked(8);

        SUMSession installSession = new P2InstallSession(context);
        installSession.initialize(monitor, (SUMSession) null);
        installSession.getFixTree(monitor);
        context.setProvisionStats(new ProvisionStats());

        Set<String> fixesToInstall = new HashSet<>();
        // Copied into a HashSet, so a fix id listed twice is resolved once; getFixes must not be
        // null.
        fixesToInstall.addAll(listFixesDto.getFixes());

        ProvResponse.ResolvedTree resolvedTree = installSession.resolveFixTree(fixesToInstall);
        monitor.worked(20);
        if (!resolvedTree.getStatus().isOK()) {
            return new BridgeResponse(resolvedTree.getStatus());
        }

        ProvResponse.ProcessedTree processedTree = installSession.processFixTree(monitor);

        if (!processedTree.getStatus().isOK()) {
            return new BridgeResponse(processedTree.getStatus());
        }
        return new BridgeResponse(processedTree);
    }

    /**
     * Runs the same context setup, login, tree load and resolve as installFixes but installs
     * nothing: it returns every fix the session selected, mapped to minimal views. Failures throw
     * FixException with the status message instead of returning a response, and no progress is
     * reported.
     */
    public Set<IFixUnitMinimal> resolveSelectedFixesForInstall(OperationDto listFixesDto, IProgressMonitor monitor) throws Exception {
        AppContext context = new AppContext();

        // Application Action
        context.setAction(AppAction.INSTALL_ONLINE);
        context.setInstallDirectory(new File(Settings.getInstallDir()));

        context.setInstallerSession(new InstallerSession(new File(Settings.getInstallDir())));
        context.setAppInfoService(new AppInfoService());

        ConfigSession configSession = new ConfigSession();
        configSession.initialize(context);

        FixRepo sourceRepo = getFixRepo(listFixesDto, true);
        context.setFixRepo(sourceRepo);

        EmpowerSession empowerSession = new EmpowerSession(sourceRepo, context);
        empowerSession.setImagePlatform(context.getImagePlatform());

        IStatus login = empowerSession.login(sourceRepo, listFixesDto.getUsername(), listFixesDto.getPassword());
        if (!login.isOK()) {
            throw new FixException(login.getMessage());
        }
        context.setEmpowerSession(empowerSession);

        SUMSession installSession = new P2InstallSession(context);
        installSession.initialize(monitor, (SUMSession) null);
        installSession.getFixTree(monitor);
        context.setProvisionStats(new ProvisionStats());

        Set<String> fixesToInstall = new HashSet<>();
        fixesToInstall.addAll(listFixesDto.getFixes());

        ProvResponse.ResolvedTree resolvedTree = installSession.resolveFixTree(fixesToInstall);

        if (!resolvedTree.getStatus().isOK()) {
            throw new FixException("Cannot resolve fixes because " + resolvedTree.getStatus().getMessage());
        } else {

            // Unlike the uninstall variant, nothing is filtered out: the whole selection is
            // mapped, with no artifact repository.
            Set<IInstallableUnit> fixesWithDependencies = installSession.getSelectedFixes().stream().collect(Collectors.toSet());
            return mapIInstallableUnitsToIFixUnitMinimal(fixesWithDependencies, null);
        }
    }

    /**
     * Copies fixes from the source repository to the destination named in the request, with action
     * CREATE_IMAGE. Besides the install setup it records the installation version and the SUM home
     * directory, and reports progress as 2, 3, 5 and 15 before processing. Login, resolve and
     * process failures are returned as status-only responses, as in installFixes.
     */
    public BridgeResponse mirror(OperationDto listFixesDto, ProgressMonitor monitor) throws Exception {
        monitor.worked(2);
        AppContext context = new AppContext();

        context.setAction(AppAction.CREATE_IMAGE);
        context.setInstallDirectory(new File(Settings.getInstallDir()));

        // Getting the installation version
        final InstallerSession installerSession = new InstallerSession(new File(Settings.getInstallDir()));
        // The version read from the installer session is stored as the release of the installation
        // before ConfigSession initializes the context.
        final String licenseVersion = BaseUtil.getInstallationVersion(installerSession);
        context.setReleaseOfInstallation(licenseVersion);
        context.setInstallerSession(installerSession);

        context.setSumHome(new File(Settings.getSumHomeDir()));
        context.setAppInfoService(new AppInfoService());

        final ConfigSession configSession = new ConfigSession();
        configSession.initialize(context);

        FixRepo sourceRepo = getFixRepo(listFixesDto, true);
        context.setFixRepo(sourceRepo);

        // false selects the destination type and URL; the same session id is used for both
        // repositories.
        FixRepo destinationRepo = getFixRepo(listFixesDto, false);

        // Only a MIRROR destination gets an empty map of other related fixes; other types leave it
        // unset.
        if (destinationRepo.getRepoType() == FixRepo.RepoType.MIRROR) {
            context.setOtherRelatedFixes(new HashMap<>());
        }
        context.setDestinationRepo(destinationRepo);
        // the image session reads the destination as the image file
        context.setImageFile(destinationRepo.getLocation());

        monitor.worked(3);

        EmpowerSession empowerSession = new EmpowerSession(sourceRepo, context);
        empowerSession.setImagePlatform(context.getImagePlatform());
        IStatus login = empowerSession.login(sourceRepo, listFixesDto.getUsername(), listFixesDto.getPassword());
        if (!login.isOK()) {
            return new BridgeResponse(login);
        }
        context.setEmpowerSession(empowerSession);

        ImageCreationSession imageCreateSession = new ImageCreationSession(context);
        // Provision options from the request are applied before initialize, so they are set for
        // tree loading and resolving.
        imageCreateSession.setProvisionOptions(listFixesDto.getProvisionOptions());
        imageCreateSession.initialize(monitor, (SUMSession) null);
        imageCreateSession.getFixTree(monitor);

        context.setProvisionStats(new ProvisionStats());

        // Resolve the requested fixes, or the requested products when no fixes are given
        Set<String> fixesOrProducts = listFixesDto.getFixes() != null && !listFixesDto.getFixes().isEmpty() ? new HashSet<>(listFixesDto.getFixes()) : new HashSet<>(listFixesDto.getProductIds());

        monitor.worked(5);
        // Example: fixes null or empty with product ids [p1] resolve [p1]; in that case
        // getProductIds must not be null.
        ProvResponse.ResolvedTree resolvedTree = imageCreateSession.resolveFixTree(fixesOrProducts);
        if (!resolvedTree.getStatus().isOK()) {
            return new BridgeResponse(resolvedTree.getStatus());
        }
        monitor.worked(15);
        ProvResponse.ProcessedTree processedTree = imageCreateSession.processFixTree(monitor);
        if (!processedTree.getStatus().isOK()) {
            return new BridgeResponse(processedTree.getStatus());
        }
        return new BridgeResponse(processedTree);
    }

    /**
     * Removes fixes from the local installation only: no repository, no login and no
     * AppInfoService. Progress is reported as 5 and 15 before resolving, and the first non-OK
     * status is returned as a status-only response.
     */
    @Override
    public BridgeResponse uninstall(Set<String> fixesToUninstall, IProgressMonitor monitor) throws Exception {
        monitor.worked(5);
        AppContext context = new AppContext();

        context.setAction(AppAction.UNINSTALL);
        context.setInstallDirectory(new File(Settings.getInstallDir()));
        context.setInstallerSession(new InstallerSession(new File(Settings.getInstallDir())));

        ConfigSession configSession = new ConfigSession();
        configSession.initialize(context);

        SUMSession uninstallSession = new P2UninstallSession(context);
        uninstallSession.initialize(monitor, (SUMSession) null);
        uninstallSession.getFixTree(monitor);
        context.setProvisionStats(new ProvisionStats());

        monitor.worked(15);
        ProvResponse.ResolvedTree resolveFixTree = uninstallSession.resolveFixTree(fixesToUninstall);

        if (!resolveFixTree.getStatus().isOK()) {
            return new BridgeResponse(resolveFixTree.getStatus());
        }

        ProvResponse.ProcessedTree processedTree = uninstallSession.processFixTree(monitor);
        if (!processedTree.getStatus().isOK()) {
            return new BridgeResponse(processedTree.getStatus());
        }

        return new BridgeResponse(processedTree);
    }

    /**
     * Dry run of an uninstall that returns only the extra fixes the selection pulls in, not the
     * ones asked for. It resets post-resolved-tree dialogs on the context, uses a
     * NullProgressMonitor so nothing is reported, and throws FixException when resolving fails.
     */
    @Override
    public Set<IFixUnitMinimal> resolveSelectedFixesForUninstall(Set<String> fixesToResolve) throws Exception {
        AppContext context = new AppContext();

        // Application Action
        context.setAction(AppAction.UNINSTALL);
        context.setInstallDirectory(new File(Settings.getInstallDir()));

        context.setInstallerSession(new InstallerSession(new File(Settings.getInstallDir())));
        context.resetPostResolvedTreeDialogs();
        ConfigSession configSession = new ConfigSession();
        configSession.initialize(context);

        SUMSession uninstallSession = new P2UninstallSession(context);
        IProgressMonitor monitor = new NullProgressMonitor();
        uninstallSession.initialize(monitor, (SUMSession) null);
        uninstallSession.getFixTree(monitor);
        context.setProvisionStats(new ProvisionStats());

        ProvResponse.ResolvedTree resolveFixTree = uninstallSession.resolveFixTree(fixesToResolve);

        if (!resolveFixTree.getStatus().isOK()) {
            throw new FixException("Cannot resolve fixes because " + resolveFixTree.getStatus().getMessage());
        } else {
            // Example: a selected unit with id a.b and version 1.0.0 is dropped when
            // fixesToResolve contains a.b_1.0.0, so only units the caller did not name remain.
            Set<IInstallableUnit> referrals = uninstallSession.getSelectedFixes().stream()
                    .filter(f -> !fixesToResolve.contains(f.getId() + "_" + f.getVersion()))
                    .collect(Collectors.toSet());

            return mapIInstallableUnitsToIFixUnitMinimal(referrals, null);
        }
    }

    /**
     * Filters given fix units by product ids without the action list used in filterAndGetFixUnits:
     * the manager is built, init is called, then getFilteredAvailableFixes runs with a fresh empty
     * set first and the product ids second. Null product ids become an empty set, and non-null ids
     * are copied into a new set.
     */
    public Set<IFixUnit> getFilteredFixes(Set<IFixUnit> resultedFixUnits, Collection<String> productIds, ProvisionOptions provisionOpts) throws FixServiceException {
        FixesFilteringManager fixesFilteringManager = new FixesFilteringManager(resultedFixUnits,
                updateManagerService, provisionOpts);
        fixesFilteringManager.init();
        return fixesFilteringManager.getFilteredAvailableFixes(new HashSet<>(), productIds != null ? new HashSet<>(productIds) : new HashSet<>());
    }

    /**
     * Creates a FixRepo object based on the given DTO.
     * @param request OperationDto containing the repository details.
     * @param source Flag to indicate whether it is for the source repository.
     * @return FixRepo instance created from the provided details.
     */
    public FixRepo getFixRepo(OperationDto request, boolean source) throws FixException {
        // Example: source true with type T and URL u gives createFixRepo(T, u, sessionId), and a
        // null session id is sent as an empty string. Any exception here is logged with the fixed
        // message only and rethrown as a FixException that keeps it as the cause.
        try {
            String sessionId = request.getSessionId() != null ? request.getSessionId() : "";
            FixRepo.RepoType repoType = source ? request.getSourceRepoType() : request.getDestinationRepoType(); // get based on source
            String repoUrl = source ? request.getSourceRepoUrl() : request.getDestinationRepoUrl(); // get based on source
            return RepositoryFactory.createFixRepo(repoType, repoUrl, sessionId);
        } catch (Exception e) {
            String errorMsg = "Cannot create fix repo object!";
            logger.error(errorMsg);
            throw new FixException(errorMsg, e);
        }
    }
}
