package com.zallador.fixinstall.spm.internal.provision;

import com.zallador.fixinstall.rest.api.dto.OperationDto;
import com.zallador.fixinstall.rest.api.exception.FixException;
import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.FixUnitState;
import com.zallador.fixinstall.spm.api.IFixDependencyResult;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.IProvisionResult;
import com.zallador.fixinstall.spm.api.OperationStatus;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescLocal;
import com.zallador.fixinstall.spm.internal.FixDependencyResult;
import com.zallador.fixinstall.spm.internal.FixServiceFacade;
import com.zallador.fixinstall.spm.internal.RepositoryContentValidation;
import com.zallador.fixinstall.spm.internal.RepositoryUtil;
import com.zallador.fixinstall.spm.internal.repository.CreateRepositorySession;
import com.zallador.fixinstall.spm.internal.util.BootstrapUpdateManager;
import com.zallador.fixinstall.spm.internal.util.FileUtil;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.plm.sd.security.UserCredentials;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;

/**
 * Class responsible for managing the process of creating image with all requested fixes.
 *
 */
public class CreateImageProvisionSession extends AbstractFixProvisionSession {

    private CreateRepositorySession repositorySession;

    private FixRepoDescLocal dstRepo;

    private static final Logger logger = LoggerFactory.getLogger(CreateImageProvisionSession.class);

    /**
     * Constructor
     * 
     * @param fixService
     *            fix service facade
     * @param srcRepo
     *            source repository for fetching metadata details
     * @param destRepo
     *            destination repository for fetched fixes
     * @throws FixServiceException
     */
    public CreateImageProvisionSession(FixServiceFacade fixService, FixRepoDesc srcRepo, FixRepoDescLocal destRepo) throws FixServiceException {
        this(fixService, srcRepo, destRepo, new ProvisionOptions());
    }

    /**
     * Constructor
     * 
     * @param fixService
     *            fix service facade
     * @param srcRepo
     *            source repository for fetching metadata details
     * @param destRepo
     *            destination repository for fetched fixes
     * @param options
     *            flags controlling specific provision options
     * @throws FixServiceException
     */
    public CreateImageProvisionSession(FixServiceFacade fixService, FixRepoDesc srcRepo, FixRepoDescLocal destRepo, ProvisionOptions options)
            throws FixServiceException {
        super(fixService, srcRepo, options);
        // Assigns srcRepo again after the super constructor.
        this.srcRepo = srcRepo;
        this.dstRepo = destRepo;
        // The cast assumes the facade returns a CreateRepositorySession and fails with
        // ClassCastException otherwise.
        this.repositorySession = (CreateRepositorySession) fixService.createRepositorySession(options);
    }

    /**
     * Retrieve all available fixes for a specific remote repository.
     * Depending on options, following filtering will be applied:
     * <ul>
     * <li>If the installationSpecific flag is set, only applicable fixes for the installation will be displayed</li>
     * <li>If the installationSpecific flag is not set, all fixes for a specific platform flag will be displayed</li>
     * </ul>
     * 
     * @param monitor
     *            progress monitor
     * @return list of available fixes
     */
    public OperationStatus<Collection<IFixUnit>> retrieveFixesForSelection(IProgressMonitor monitor) {
        return retrieveFixesForSelection(null, monitor);
    }

    /**
     * Retrieve a filtered list of fixes in the remote repository.
     * The filtering depends on the options flags and on a filtered product list.
     * 
     * @param productID
     *            list of product IDs to filter by
     * @param monitor
     *            progress monitor
     * @return the list of fixes matching the specified criteria
     * @see com.zallador.fixinstall.spm.api.IFixProvisionSession#retrieveFixesForSelection(java.util.Set, org.eclipse.core.runtime.IProgressMonitor)
     */
    public OperationStatus<Collection<IFixUnit>> retrieveFixesForSelection(Set<String> productID, IProgressMonitor monitor) {
        // Without dependency resolution the listed fixes are used directly as the provision set,
        // before any installation or platform filtering.
        Collection<IFixUnit> fixList = listFilteredEMFixes(srcRepo);

        if (!options.isResolveDependencies()) {
            derivedFixList = fixList;
        }

        if (options.isInstallationSpecific()) {
            if (Settings.isRest()) {
                // In REST mode the installation-specific result comes straight from the web
                // services and skips the local filtering and the trace log.
                return getAvailableFixesRest(productID, fixService.getUserCredentials());
            }
            fixList = filterInstallationSpecificFixes(fixList, productID);
        } else {
            if (Settings.isRest()) {
                OperationStatus<Collection<IFixUnit>> status = getAvailableFixesRest(productID, fixService.getUserCredentials());
                if (!status.isOK()) {
                    // A failed REST call is passed through with its error status and the empty
                    // collection built for it.
                    return status;
                }
                fixList = status.getData();
            } else {
                // Return value ignored, so this call only has effect if it changes fixList in
                // place.
                filterPlatformSpecificFixes(fixList, productID, options.getPlatforms());
            }
        }
        logger.trace("Retrieved fixes for image " + fixList.toString());
        return new OperationStatus<Collection<IFixUnit>>(Status.OK_STATUS, fixList);
    }

    /**
     * @param selectedFixes
     *            list of fixes for which dependencies will be checked
     * @param monitor
     *            progress monitor
     * @see com.zallador.fixinstall.spm.api.IFixProvisionSession#resolveSelectedFixes(java.util.Collection, org.eclipse.core.runtime.IProgressMonitor)
     */
    public OperationStatus<IFixDependencyResult> resolveSelectedFixes(Collection<IFixUnit> selectedFixes, IProgressMonitor monitor) {
        logger.debug("Fixes for resolve " + selectedFixes.toString());
        FixDependencyResult dependencyResult = new FixDependencyResult();
        IStatus status = Status.OK_STATUS;
        // The selection is always kept as the provision set first, so it is still used when
        // resolution is off or fails.
        derivedFixList = new HashSet<>(selectedFixes);
        if (!options.isResolveDependencies()) {
            // With dependency resolution off, an empty result with OK status is returned and the
            // latest-fix filter is not applied.
            return new OperationStatus<IFixDependencyResult>(status, dependencyResult);
        }

        OperationStatus<IFixDependencyResult> resolveStatus = null;
        if (!Settings.isRest()) {
            try {
                RepositoryContentValidation rcv = new RepositoryContentValidation(metaRepo, fixService, options);
                rcv.setFullMetaRepo(getFullMetadataRepository());
                resolveStatus = rcv.validateFixes(selectedFixes);
                // Only ERROR aborts; warnings fall through and the resolved fixes are used.
                if (resolveStatus.getSeverity() == IStatus.ERROR) {
                    logger.error("Cannot resolve all dependencies:" + resolveStatus.getData().getUnsatisfedDependencies());
                    return new OperationStatus<IFixDependencyResult>(new Status(resolveStatus.getSeverity(),
                            "CreateRepositorySession", 1, constructResponseForFailedResolving(resolveStatus.getData()), null), null);
                } else {
                    logger.debug("Result from validate operation {}", resolveStatus.toString());
                }

                // The provision set is replaced by the selection plus all fixes found as
                // dependencies.
                derivedFixList = new ArrayList<>(resolveStatus.getData().getAllFixes());
            } catch (ProvisionException | OperationCanceledException | FixServiceException e) {
                // On failure derivedFixList keeps the plain selection and the error is returned in
                // the status.
                resolveStatus = new OperationStatus<IFixDependencyResult>(new Status(IStatus.ERROR, this.getClass().getName(), e.getMessage(), e),
                        new FixDependencyResult());
            }
        } else {
            try {
                // The web services resolve by internal name, so only names of the selected fixes
                // are sent.
                derivedFixList = getResolvedFixes(derivedFixList.stream().map(fu -> fu.getInternalName()).collect(Collectors.toSet()),
                        fixService.getUserCredentials());
                for (IFixUnit fixUnit : derivedFixList) {
                    // Every fix returned by the web services is marked RESOLVED and recorded as a
                    // computed dependency.
                    fixUnit.setState(FixUnitState.RESOLVED);
                    dependencyResult.addComputedDependency(fixUnit);
                }
                resolveStatus = new OperationStatus<IFixDependencyResult>(status, dependencyResult);
                ((FixDependencyResult) resolveStatus.getData()).setAllFixes(derivedFixList);

            } catch (FixException e) {
                resolveStatus = new OperationStatus<IFixDependencyResult>(new Status(IStatus.ERROR, this.getClass().getName(), e.getMessage(), e),
                        new FixDependencyResult());
            }
        }
        if (!options.isShowAll()) {
            // Runs even after a failed resolution, so the selection is trimmed to the latest fixes
            // either way.
            derivedFixList = filterLatestFixes(derivedFixList);
        }

        return resolveStatus;
    }

    /**
     * @param monitor
     *            progress monitor
     * @see com.zallador.fixinstall.spm.api.IFixProvisionSession#executeProvision(org.eclipse.core.runtime.IProgressMonitor)
     */
    public OperationStatus<IProvisionResult> executeProvision(IProgressMonitor monitor) throws FixServiceException {
        BootstrapUpdateManager bum = BootstrapUpdateManager.getInstance(fixService);
        bum.setProxyData(options.getProxyData(srcRepo));
        bum.setRemoteRepoDesc(srcRepo);
        // The bootstrap update runs before the image is built, using the proxy settings for the
        // source repository.
        bum.execute();

        repositorySession.setFullMetadataRepository(getFullMetadataRepository());

        // Passes a copy so createImage cannot change derivedFixList.
        OperationStatus<IProvisionResult> result = repositorySession.createImage(srcRepo, dstRepo, new ArrayList<>(derivedFixList), monitor);
        // The readme cache is deleted once createImage returns, whatever its result.
        FileUtil.delete(new File(readmeCachePath));
        return result;
    }

    /**
     * Send a request to the web services to resolve an initial list of fixes.
     * 
     * @param fixesId
     *            initial list of fixes that need to be resolved
     * @param userCredentials
     *            the credentials used for fetching fixes from the web services
     * @return list of resolved fixes returned by the web services
     */
    private Collection<IFixUnit> getResolvedFixes(Set<String> fixesId, UserCredentials userCredentials) throws FixException {
        // The last argument is true here and false in getAvailableFixesRest, the only difference
        // between the two requests.
        OperationDto operationDto = RepositoryUtil.getOperationDto(fixesId, options, userCredentials, srcRepo, true);
        return fixService.getFixServiceProvider().getRestClient().resolveDependenciesOfSelectedFixes(operationDto);
    }

    /**
     * Send a request to the web services to retrieve available fixes
     * 
     * @param userCredentials
     *            the credentials used for fetching fixes from the web services
     * @return list of available fixes returned by the web services
     */
    private OperationStatus<Collection<IFixUnit>> getAvailableFixesRest(Set<String> productIds, UserCredentials userCredentials) {
        OperationDto operationDto = RepositoryUtil.getOperationDto(productIds, options, userCredentials, srcRepo, false);

        IStatus status = null;
        // Stays empty if the request throws, so callers always get a non-null collection.
        Collection<IFixUnit> fixList = new HashSet<>();
        try {
            fixList = fixService.getFixServiceProvider().getRestClient().getAvailableFixes(operationDto);
            status = Status.OK_STATUS;
        } catch (FixException e) {
            status = new Status(IStatus.ERROR, "", e.getMessage());
        }

        return new OperationStatus<Collection<IFixUnit>>(status, fixList);
    }
}
