/*
 * Builds local fix repositories and zipped fix images by mirroring fix units, their readmes and
 * content, the full metadata, self-update patches and launcher components from a source repository
 * into a working directory. Callers start with mirrorByProductID, mirrorByFixIds or createImage.
 * When Settings.isRest() is true, the request goes to a server job through the REST client.
 * Otherwise setSource and setDestination prepare state, validateAndMirror resolves dependencies
 * into derivedFixList, and mirror runs the copy steps in a fixed order. All steps share repoTemp,
 * targetMetaRepo and isCreateImage; repoTemp is the destination directory for a plain repository,
 * or a timestamped work-area directory that createImageArchive zips and createImage deletes.
 */
package com.zallador.fixinstall.spm.internal.repository;

import com.zallador.fixinstall.rest.api.dto.OperationDto;
import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.FixUnitState;
import com.zallador.fixinstall.spm.api.IFixDependencyResult;
import com.zallador.fixinstall.spm.api.IFixRepositorySession;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.IProvisionResult;
import com.zallador.fixinstall.spm.api.OperationStatus;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescLocal;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescRemote;
import com.zallador.fixinstall.spm.internal.FixServiceFacade;
import com.zallador.fixinstall.spm.internal.FixUnit;
import com.zallador.fixinstall.spm.internal.RepositoryContentValidation;
import com.zallador.fixinstall.spm.internal.RepositoryUtil;
import com.zallador.fixinstall.spm.internal.provision.AbstractRepository;
import com.zallador.fixinstall.spm.internal.provision.CreateImageProvisionResult;
import com.zallador.fixinstall.spm.internal.provision.FixContentWorker;
import com.zallador.fixinstall.spm.internal.provision.FixReadmeWorker;
import com.zallador.fixinstall.spm.internal.provision.ProvisionResult;
import com.zallador.fixinstall.spm.internal.provision.UpdateManagerExitCodes;
import com.zallador.fixinstall.spm.internal.statistics.ProvisioningStatistics;
import com.zallador.fixinstall.spm.internal.util.BaseUtil;
import com.zallador.fixinstall.spm.internal.util.BootstrapUpdateManager;
import com.zallador.fixinstall.spm.internal.util.CreateInfrastructureImageOnly;
import com.zallador.fixinstall.spm.internal.util.EnvironmentUtil;
import com.zallador.fixinstall.spm.internal.util.FileUtil;
import com.zallador.fixinstall.spm.internal.util.FixUnitUtil;
import com.zallador.fixinstall.spm.internal.util.ImageUtils;
import com.zallador.fixinstall.spm.internal.util.InstallationUtil;
import com.zallador.fixinstall.spm.internal.util.SumOperationUtil;
import com.zallador.fixinstall.spm.internal.util.UpdateManagerProfileHelper;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.fixinstall.spm.statistics.api.IPrivacyResponse;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.management.OperationsDiskSpaceManager;
import com.zallador.plm.sd.common.management.ProgressMonitorManager;
import com.wm.distman.install.DistManUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * A session is stateful and meant for one operation. setSource must run before mirror, because
 * init fills repoTemp and updateManagerProfileHelper. setDestination must also run first, because
 * mirror reads the destination image file.
 */
public class CreateRepositorySession extends AbstractRepository implements IFixRepositorySession {

    /**
     * Key of the metadata repository property that holds the mirrored platforms as one
     * comma-separated string.
     */
    private static final String PLATFORMS = "platforms";

    private static final String REPOSITORY_IS_NOT_LOCAL_MSG = "Repository '%s' is not local";

    /**
     * Always a local descriptor: setDestination rejects any other kind before storing it.
     */
    private FixRepoDescLocal destination;
    /**
     * Root directory the repository is assembled in. init sets it under the work area, and mirror
     * overwrites it with the destination path unless an image is being created.
     */
    private String repoTemp;
    /**
     * Set only by createImage. It chooses the image layout, with components extracted at the
     * repoTemp root instead of per platform, and the IMAGE statistics type.
     */
    private boolean isCreateImage;
    private UpdateManagerProfileHelper updateManagerProfileHelper;
    /**
     * Filled by validateAndMirror with every fix that dependency resolution needs. When non-empty,
     * mirror uses it instead of the list it is given.
     */
    private List<IFixUnit> derivedFixList = new ArrayList<>();

    private static final String CONTENT_SAG_JAR = "content_sag.jar";
    private static final String ARTIFACTS_JAR = "artifacts.jar";
    private static final String CONTENT_JAR = "content.jar";
    // resource path in the jar
    private static final String RESOURCES = "sum/";
    private static final String WORKAREA = "workarea";
    private static final String REPO_TEMP = "repoTemp";
    private static final String README = "readme";
    private static final String FEATURES = "features";
    private static final String PLUGINS = "plugins";
    private static final String BINARY = "binary";
    private static final String FULL_REPO = "full_repo";
    private static final String WORKDATA = "workdata";
    private static final String COMPONENTS = "components";

    private static final Logger logger = LoggerFactory.getLogger(CreateRepositorySession.class);

    /**
     * Simple class name, used as the plugin id of the IStatus objects built here.
     */
    private static final String PLUGIN_ID = CreateRepositorySession.class.getSimpleName();

    /**
     * initRepo has to run first, because the profile helper is built from the metaRepo and artRepo
     * it prepares.
     */
    private void init() throws FixServiceException {
        initRepo();
        String installDir = System.getProperty("com.zallador.install.root");
        // The millisecond suffix gives each init call its own work directory under
        // install/workarea of the install root taken from the system property.
        repoTemp = installDir + File.separator + "install" + File.separator + WORKAREA + File.separator + REPO_TEMP
                + System.currentTimeMillis() + File.separator;

        updateManagerProfileHelper = new UpdateManagerProfileHelper(fixService, metaRepo, artRepo);
    }

    public CreateRepositorySession(FixServiceFacade fixService, ProvisionOptions options)
            throws FixServiceException {
        // The parent receives null as its second argument; the source is supplied later through
        // setSource.
        super(fixService, null, options);
    }

    @Override
    public CreateRepositorySession setSource(FixRepoDesc source) throws FixServiceException {
        // Stores the source before init so that initRepo can load it. A FixServiceException from
        // init leaves srcRepo set but repoTemp unchanged.
        this.srcRepo = source;
        init();
        return this;
    }

    @Override
    public CreateRepositorySession setDestination(FixRepoDesc destination) {

        // Only local descriptors can be cast to FixRepoDescLocal below. A remote one fails with an
        // unchecked IllegalArgumentException, which the mirrorBy methods do not catch.
        if (!destination.isLocal()) {
            throw new IllegalArgumentException(String.format(REPOSITORY_IS_NOT_LOCAL_MSG, destination.getId()));
        }
        this.destination = (FixRepoDescLocal) destination;
        return this;
    }

    /**
     * Runs the whole copy in order: disk check, repository skeleton, fixes, readmes and content,
     * full metadata, self-update patches, launcher components. The first failing step ends the run
     * and its status is returned.
     */
    public OperationStatus<IProvisionResult> mirror(List<IFixUnit> fixes, IProgressMonitor monitor) {

        // After validateAndMirror the resolved dependency closure replaces the caller's list, so
        // dependencies are mirrored too.
        if (!derivedFixList.isEmpty()) {
            fixes = derivedFixList;
        }

        if (!isCreateImage) {
            // For a plain repository the files go straight into the destination directory; for an
            // image they stay in the temporary directory from init.
            repoTemp = this.destination.getImageFile().getAbsolutePath();
        }

        OperationStatus<IProvisionResult> result = null;
        Instant startOperation = Instant.now();
        long totalSelfUpdatesSize = updateManagerProfileHelper.getTotalSizeForAvailableUpdatePatch();

        logger.info("Mirror fixes from {} to {}", srcRepo, destination);
        logger.debug("Requested fixes for mirror: {}",
                fixes.stream().map(IFixUnit::getInternalName).collect(Collectors.toSet()));

        // Free space is measured at the install directory, not at repoTemp. The needed space is
        // the sum of the fixes' sizes, the self-update patch size and the fixed estimates for
        // readmes and the infrastructure image.
        OperationsDiskSpaceManager odsm = new OperationsDiskSpaceManager(FileUtils.getUsableSpace(
                Paths.get(this.fixService.getInstallDir().toURI()), new Settings(), logger));
        odsm.addOperation("fixes", FixUnitUtil.getFixesSize(fixes));
        odsm.addOperation("readmes", 1000);
        odsm.addOperation("selfUpdates", totalSelfUpdatesSize);
        odsm.addOperation("infrastructureImage", 40000);

        IStatus operationsDiskSpaceStatus = odsm.getOperationsDiskSpaceStatus();
        // Returning here, before the try, means the finally block does not run, so no duration,
        // size or statistics are recorded for a disk-space refusal.
        if (!operationsDiskSpaceStatus.isOK()) {
            logger.error(operationsDiskSpaceStatus.toString());
            return new OperationStatus<>(operationsDiskSpaceStatus, null);
        }
        long totalSize = odsm.calculateTotalSize();
        try {
            // Each getSubMonitor name matches an operation registered on odsm, so each step's
            // share of the progress follows its estimated size.
            ProgressMonitorManager pmm = new ProgressMonitorManager(odsm, monitor);

            File dst = new File(repoTemp);
            if (!dst.exists()) {
                // append is true, so an existing but incomplete directory is accepted and its
                // three skeleton jars are overwritten.
                this.createRepository(dst, true);
            }

            if (targetMetaRepo == null) {
                // Loaded once per session. mirrorFixesInternal and mirrorAllDepsIus add
                // installable units to this repository.
                this.targetMetaRepo = fixService.loadMetadataRepository(dst.toURI());
            }

            result = mirrorInternalWithRetry(fixes, pmm.getSubMonitor("fixes"));
            // Only the fixes step's failure returns the mirror result itself. Later failures are
            // wrapped in a new status with an empty ProvisionResult.
            if (!result.isOK()) {
                return result;
            }

            // No status comes back from this step, so readme or content download problems do not
            // stop the run.
            mirrorReadmeContents(fixes, pmm.getSubMonitor("readmes"));

            IStatus fullMetaMirrorResult = addFullMetaRepoToRepository(pmm.getConvertedProgressMonitor());
            if (!fullMetaMirrorResult.isOK()) {
                return new OperationStatus<>(fullMetaMirrorResult, new ProvisionResult(new HashMap<>()));
            }

            IStatus selfUpdateResult = mirrorSelfUpdatePatcher(pmm.getSubMonitor("selfUpdates"));
            if (!selfUpdateResult.isOK()) {
                result = new OperationStatus<>(selfUpdateResult, new ProvisionResult(new HashMap<>()));
            } else {
                // The launcher-component step reports no progress of its own, so
                // InstallationUtil.trackIndeterminedProgress drives the infrastructureImage
                // sub-monitor while mirrorInfrastructuraImage runs. Its status is merged into the
                // fixes result.
                result.merge(InstallationUtil.trackIndeterminedProgress(
                        type -> mirrorInfrastructuraImage(), pmm.getSubMonitor("infrastructureImage")));
            }

        } catch (ProvisionException | FixServiceException e) {
            logger.error("Cannot mirror fixes", e);
            // After this return the finally block still runs on the error result, so failures are
            // timed and reported in statistics too.
            result = new OperationStatus<>(
                    new Status(Status.ERROR, this.getClass().getName(), e.getMessage(), e),
                    new CreateImageProvisionResult(new ArrayList<>(), new ArrayList<>()));
            return result;
        } finally {
            // Duration is in whole seconds, so runs under a second are recorded as 0.
            long timeTaken = Duration.between(startOperation, Instant.now()).get(ChronoUnit.SECONDS);
            // The recorded download size is odsm's estimated total, not the bytes actually
            // transferred.
            result.setDownloadSize(totalSize);
            result.setOperationDuration(timeTaken);
            result.setType(isCreateImage ? OperationStatus.Type.IMAGE : OperationStatus.Type.REPOSITORY);
            sendStatisticToEmpower(result);

        }
        return result;
    }

    /**
     * Only remote sources need a login. A failed login becomes an unchecked IllegalStateException
     * carrying the login status text and its exception.
     */
    private void tryToLogin(FixRepoDesc src) {
        if (src instanceof FixRepoDescRemote) {
            IStatus status = fixService.loginRepo((FixRepoDescRemote) src, options);
            if (!status.isOK()) {
                throw new IllegalStateException(status.toString(), status.getException());
            }
        }
    }

    /**
     * Mirrors the fixes that belong to the given product versions. In REST mode src must be a
     * FixRepoDescRemote, because its credentials go into the job request; the returned status
     * comes from polling that job.
     */
    public OperationStatus<IProvisionResult> mirrorByProductID(FixRepoDesc src, FixRepoDesc dst,
                                                               Set<String> productVersion, IProgressMonitor monitor) {
        monitor = monitor == null ? new NullProgressMonitor() : monitor;

        if (Settings.isRest()) {
            tryToLogin(src);

            OperationDto operationDto = RepositoryUtil.getOperationDto(productVersion, options,
                    ((FixRepoDescRemote) src).getUserCredentials(), src, dst, false);
            int jobId = this.fixService.getFixServiceProvider().getRestClient().createRepository(operationDto);
            return SumOperationUtil.getOperationResult(jobId, this.fixService.getFixServiceProvider().getRestClient(),
                    monitor, logger, "Mirror creation");
        } else {
            try {
                setSource(src);
            } catch (FixServiceException fse) {
                return new OperationStatus<>(
                        new Status(Status.ERROR, this.getClass().getName(), fse.getMessage(), fse),
                        new CreateImageProvisionResult(new ArrayList<>(), new ArrayList<>()));
            }
            setDestination(dst);

            // Fixes are listed with the product versions as given, possibly null. The mapped set
            // built below is used only for validation.
            List<IFixUnit> fixes = listFixes(productVersion);

            // A null set becomes an empty one, so validation gets no installed-product filter
            // instead of a null.
            productVersion = productVersion == null ? new HashSet<>() : productVersion;
            productVersion = productVersion.stream().map(InstallationUtil.mapInstallProductToFixFriendly())
                    .collect(Collectors.toSet());

            return validateAndMirror(dst, fixes, monitor, productVersion);

        }

    }

    /**
     * Mirrors the fixes named by id. Each id may match a fix by id and version or by diagnoser
     * key, and only fixes for the configured platforms are kept.
     */
    public OperationStatus<IProvisionResult> mirrorByFixIds(FixRepoDesc src, FixRepoDesc dst,
                                                            Set<String> fixIds, IProgressMonitor monitor) {
        logger.trace("mirrorByFixIds ENTER ");
        monitor = monitor == null ? new NullProgressMonitor() : monitor;

        if (Settings.isRest()) {
            tryToLogin(src);

            OperationDto operationDto = RepositoryUtil.getOperationDto(fixIds, options,
                    ((FixRepoDescRemote) src).getUserCredentials(), src, dst, true);
            int jobId = this.fixService.getFixServiceProvider().getRestClient().createRepository(operationDto);
            return SumOperationUtil.getOperationResult(jobId, this.fixService.getFixServiceProvider().getRestClient(),
                    monitor, logger, "Mirror creation");
        } else {
            try {
                setSource(src);
            } catch (FixServiceException fse) {
                return new OperationStatus<>(
                        new Status(Status.ERROR, this.getClass().getName(), fse.getMessage(), fse),
                        new CreateImageProvisionResult(new ArrayList<>(), new ArrayList<>()));
            }
            setDestination(dst);
            // A null fixIds set skips this filtering and reaches the FixUnitUtil predicates as
            // null.
            if (fixIds != null) {
                // Skip update manager patch feature groups
                fixIds = fixIds.stream()
                        .filter(f -> !f.startsWith("com.zallador.fixinstall.feature.patch.feature.group"))
                        .collect(Collectors.toSet());
            }
            List<IFixUnit> fixList = listFixes(FixUnitUtil.filterByFixId_Version(fixIds)
                    .or(FixUnitUtil.filterByDiagnoserKey(fixIds)));

            logger.debug("Fixes to mirror after filtering " + fixList.stream().map(Object::toString)
                    .collect(Collectors.joining()));

            // Get selected fixes
            fixList = fixList.stream()
                    .filter(fix -> EnvironmentUtil
                            .isPlatformMatch(fix.getTargetPlatforms(), options.getPlatforms()))
                    .collect(Collectors.toList());


            logger.info("Fixes to mirror for platform: '{}'  ", options.getPlatforms(), fixList.stream()
                    .map(Object::toString).collect(Collectors.joining()));
            // No product versions are passed, so validation applies no installed-product filter to
            // an id-based mirror.
            return validateAndMirror(dst, fixList, monitor, new HashSet<>());

        }

    }

    /**
     * Restores a repository directory by unzipping a local image file. Both descriptors must be
     * local, the image must exist and the destination must not exist yet, checked in that order
     * with error codes 2003 and 2004.
     */
    public void importRepository(FixRepoDesc src, FixRepoDesc dst) throws FixServiceException {
        if (!src.isLocal()) {
            throw new FixServiceException(String.format(REPOSITORY_IS_NOT_LOCAL_MSG, src.getId()), 2003);
        }
        if (!dst.isLocal()) {
            throw new FixServiceException(String.format(REPOSITORY_IS_NOT_LOCAL_MSG, dst.getId()), 2003);
        }

        FixRepoDescLocal srcDesc = (FixRepoDescLocal) src;
        FixRepoDescLocal destDesc = (FixRepoDescLocal) dst;

        File srcFile = srcDesc.getImageFile();

        File dstFile = destDesc.getImageFile();

        if (!srcFile.exists()) {
            throw new FixServiceException(String.format("Image file do not exists '%s'", srcFile), 2004);
        }

        if (dstFile.exists()) {
            throw new FixServiceException(String.format("Directory '%s' should not exists", dst), 2004);
        }

        try {
            // An IOException during extraction is logged and rethrown with code 2005. Any files
            // already extracted stay in place.
            FileUtils.unzip(srcFile.getAbsoluteFile(), dstFile.getAbsoluteFile());
        } catch (IOException e) {
            logger.error(String.format("Cannot export image %s to repository %s. Reason: %s",
                    srcFile.getAbsolutePath(), dstFile.getAbsolutePath(), e.getMessage()), e);
            throw new FixServiceException(
                    String.format("Cannot export image '%s' to repository '%s'", srcFile.getAbsolutePath(),
                            dstFile.getAbsolutePath()),
                    2005, e);
        }
    }

    public void createRepository(File destination) throws FixServiceException {
        createRepository(destination, false);
    }

    /**
     * Makes an empty p2 repository skeleton by copying the three jars bundled under sum/ into
     * destination. Without append, any existing path is refused with code 1001, even an empty
     * directory.
     */
    public void createRepository(File destination, boolean append) throws FixServiceException {

        if (destination.exists() && !append) {
            throw new FixServiceException(
                    "Cannot create repository in non-empty directory: " + destination.getAbsolutePath(),
                    1001);
        }

        try {
            // The directory is created before the copies, because Files.copy needs the parent
            // directory to exist.
            FileUtil.create(destination);
            final Bundle bundle = FrameworkUtil.getBundle(this.getClass());
            URI artifacts = EnvironmentUtil.getResourceFile(bundle, RESOURCES + ARTIFACTS_JAR);
            URI content = EnvironmentUtil.getResourceFile(bundle, RESOURCES + CONTENT_JAR);
            URI contentSAG = EnvironmentUtil.getResourceFile(bundle, RESOURCES + CONTENT_SAG_JAR);

            // REPLACE_EXISTING lets append mode overwrite older jars; COPY_ATTRIBUTES keeps the
            // resource files' timestamps.
            CopyOption[] fileOptions = new CopyOption[]{StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES,};

            Path from = Paths.get(artifacts);
            Path to = Paths
                    .get(destination + File.separator + ARTIFACTS_JAR);
            Files.copy(from, to, fileOptions);

            from = Paths.get(content);
            to = Paths.get(destination + File.separator + CONTENT_JAR);
            Files.copy(from, to, fileOptions);

            from = Paths.get(contentSAG);
            to = Paths.get(destination + File.separator + CONTENT_SAG_JAR);
            Files.copy(from, to, fileOptions);
        } catch (Exception e) {
            logger.error("Failed to create repository: " + e.getMessage(), e);
            throw new FixServiceException("Failed to create repository: " + e.getMessage(),
                    1000, e);
        }
    }

    /**
     * Starts from all fixes known to the parent class and keeps only the latest ones unless
     * options ask to show all. The platform and product filter is then applied.
     */
    public List<IFixUnit> listFixes(Set<String> productVersion) {
        List<IFixUnit> allFixes = super.listFixes();
        if (!options.isShowAll()) {
            allFixes = filterLatestFixes(allFixes);
        }

        // if defects in product#version not installed do not include them in
        // the list
        filterPlatformSpecificFixes(allFixes, productVersion, options.getPlatforms());
        return allFixes;
    }


    /**
     * Copies the fixes' artifacts from the source repository into the repository at the target
     * metadata location. targetMetaRepo must already be loaded, which mirror does.
     */
    public OperationStatus<CreateImageProvisionResult> mirrorInternal(List<IFixUnit> requests,
                                                                      IProgressMonitor monitor) throws ProvisionException, FixServiceException {
        return mirrorFixesInternal(srcRepo.getId(), targetMetaRepo.getLocation(), requests, monitor);
    }

    /**
     * Each pass re-mirrors the whole list, not only the failed fixes, and stops once none fail or
     * the attempts run out. With getFixesRetryAttempts returning 3 and one fix always failing,
     * mirrorInternal runs three times; with 0 or less, the do-while still runs once.
     */
    public OperationStatus<IProvisionResult> mirrorInternalWithRetry(List<IFixUnit> fixes,
                                                                     IProgressMonitor monitor) throws ProvisionException, FixServiceException {
        int retryAttempts = Settings.getFixesRetryAttempts();
        OperationStatus<CreateImageProvisionResult> mirrorResult;
        Collection<IFixUnit> failedFixes;
        do {
            mirrorResult = mirrorInternal(fixes, monitor);
            CreateImageProvisionResult mirrorData = mirrorResult.getData();
            failedFixes = mirrorData.getFailedFixes();
            retryAttempts--;
            // The pause lets the next attempt start one second after a failed pass. It also runs
            // after the final pass.
            BaseUtil.safeSleep(1000);
        } while (retryAttempts > 0 && !failedFixes.isEmpty());
        // The status and data of the last pass are returned, so fixes that succeeded only in
        // earlier passes are not in its result.
        return new OperationStatus<>(mirrorResult, mirrorResult.getData());
    }

    /**
     * Mirrors the update-manager patch units the profile helper reports as available, together
     * with their dependencies, into repoTemp.
     */
    public IStatus mirrorSelfUpdatePatcher(IProgressMonitor monitor) throws ProvisionException {
        final Collection<IInstallableUnit> sumPatchesToMirror = updateManagerProfileHelper
                .getAvailableSelfUpdatePatch();
        return mirrorAndFindAllDepsIus(sumPatchesToMirror, monitor);
    }

    public OperationStatus<IProvisionResult> createImage(FixRepoDesc src, FixRepoDesc dst, List<IFixUnit> fixList,
                                                         IProgressMonitor monitor) {
        // Must be set before mirror, which reads it to keep repoTemp as the work directory and to
        // mark the statistics as IMAGE.
        isCreateImage = true; // The only flow that can create image
        OperationStatus<IProvisionResult> result = null;

        if (Settings.isRest()) {
            // In REST mode only the internal names of the requested fixes are sent. src must be a
            // FixRepoDescRemote for its credentials.
            Set<String> fixesToImage = fixList.stream().map(IFixUnit::getInternalName).collect(Collectors.toSet());
            OperationDto operationDto = RepositoryUtil.getOperationDto(fixesToImage, options,
                    ((FixRepoDescRemote) src).getUserCredentials(), src, dst, true);
            int jobId = this.fixService.getFixServiceProvider().getRestClient().createRepository(operationDto);
            return SumOperationUtil.getOperationResult(jobId, this.fixService.getFixServiceProvider().getRestClient(),
                    monitor, logger, "Image creation");
        } else {
            try {
                setSource(src);
                setDestination(dst);

                result = this.mirror(fixList, monitor);

                // The archive is built from the files mirror left in repoTemp, after mirror has
                // returned.
                createImageArchive();

            } catch (Exception e) {
                logger.error(String.format("Image create failed. Reason '%s'", e.getMessage()), e);
                result = new OperationStatus<>(
                        new Status(Status.ERROR, this.getClass().getName(), e.getMessage(), e),
                        new CreateImageProvisionResult(new ArrayList<>(), new ArrayList<>()));
                return result;
            } finally {
                // repoTemp here is the timestamped work directory from init, so only the temporary
                // tree is removed. The zip at the destination image file remains.
                if (repoTemp != null) {
                    // Clean temporary directory
                    FileUtil.delete(new File(repoTemp));
                }
            }
        }
        return result;
    }

    /**
     * Gets launcher components for each target platform and records in the metadata property the
     * platforms that succeeded. The returned status is that of the last successful platform, or OK
     * when none succeeded.
     */
    protected IStatus createInfrastructureImage(FixRepoDesc src) {

        // Images use the launcher platforms and repositories use the mirror platforms. When the
        // chosen set is empty, the current platform's package string from DistManUtils is used.
        Set<String> platforms = isCreateImage ? options.getLauncherPlatforms() : options.getPlatforms();
        if (platforms == null || platforms.isEmpty()) {
            platforms = new HashSet<>();
            platforms.add(DistManUtils.pkgString());
        }

        IStatus status = Status.OK_STATUS;

        Set<String> mirroredPlatforms = new HashSet<>();

        for (String plt : platforms) {
            logger.debug("Pulling launcher components for {} ", plt);
            Optional<File> optional = Optional.empty();
            // An existing components folder for the platform is zipped first, and that zip is what
            // the infrastructure step gets as its destination file.
            if (Files.exists(Paths.get(repoTemp, plt, COMPONENTS))) {
                optional = zipComponentsFolder(Paths.get(repoTemp, plt).toFile());
            }

            // When nothing was zipped, the same components.zip path under repoTemp is passed
            // anyway, so each platform uses one shared file name.
            File componentsZipFile = optional.orElse(new File(repoTemp, COMPONENTS + ".zip"));
            try {
                status = createInfrastructureImage(src, plt, componentsZipFile);
                mirroredPlatforms.add(plt);
            } catch (FixServiceException fse) {
                logger.warn("Can't download update manager launcher components for " + plt
                        + " Probably repository contains fixes for pre 10.0 release", fse);
                // A failed platform is normally only logged and left out of the property. With
                // fail-on-download set, the method returns at once and the platform property is
                // not updated.
                if (Settings.isFailOnComponentsDownload()) {
                    return new Status(IStatus.ERROR, PLUGIN_ID,
                            String.format("The mirror cannot be created. Reason %s ", fse), fse);
                }
            }

        }
        addPlatformsToMetadataRepository(targetMetaRepo, mirroredPlatforms);
        return status;
    }

    /**
     * Zips every entry of the given directory into repoTemp/components.zip. The caller passes a
     * platform directory, so its components folder is stored under a name starting with
     * components, which the later extract filter needs.
     */
    private Optional<File> zipComponentsFolder(File components) {
        Optional<File> result = Optional.empty();

        File componentsZipFile = new File(repoTemp, COMPONENTS + ".zip");

        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(componentsZipFile))) {

            for (File entryFile : components.listFiles()) {
                FileUtil.addToZip(zos, entryFile.getParentFile(), entryFile.getName());

            }
            result = Optional.ofNullable(componentsZipFile);

        } catch (Exception e) {
            // Any failure, including an unreadable directory, yields an empty Optional instead of
            // an exception. The caller then falls back to the same zip path.
            logger.warn("Unable to zip components folder - " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * An IMAGE source already holds launcher components, so they are extracted from it; any other
     * source needs them built through the update manager.
     */
    protected IStatus mirrorInfrastructuraImage() {
        IStatus status;

        if (FixRepoDesc.FixRepoType.IMAGE == this.srcRepo.getRepoType()) {
            status = extractInfrastructureImage(this.srcRepo);
        } else {
            status = createInfrastructureImage(this.srcRepo);
        }

        return status;
    }

    /**
     * Reads the image's platform, records it in the target metadata and extracts only the entries
     * starting with components. Platform lookup failures are logged, and OK is still returned.
     */
    protected IStatus extractInfrastructureImage(FixRepoDesc src) {

        File imageLocation = src.getLocation();
        try {
            String platform = ImageUtils.getImagePlatform(imageLocation);
            addPlatformsToMetadataRepository(targetMetaRepo, new HashSet<>(Arrays.asList(platform)));
            logger.debug("Image '{}' is for {} platform", imageLocation, platform);
            if (!platform.isEmpty()) {
                // Same layout rule as createInfrastructureImage: components go to the repoTemp
                // root for images and to repoTemp/<platform> for repositories.
                FileUtil.extractZip(imageLocation, isCreateImage ? new File(repoTemp) : new File(repoTemp, platform),
                        t -> t.startsWith(COMPONENTS));
            }
        } catch (IOException e) {
            logger.warn("Cannot determine image platform " + imageLocation, e);
        }
        return Status.OK_STATUS;
    }

    /**
     * Merges the given platforms into the existing comma-separated property value and writes the
     * union back. For example, an existing "p1,p2" plus {"p3"} becomes the three names joined by
     * commas, in HashSet order. platformsToAdd itself is changed by the merge.
     */
    private void addPlatformsToMetadataRepository(IMetadataRepository metadataRepository, Set<String> platformsToAdd) {
        String currentPlatforms = metadataRepository.getProperty(PLATFORMS);
        if (currentPlatforms != null) {
            platformsToAdd.addAll(Arrays.asList(currentPlatforms.split(",")));
        }
        metadataRepository.setProperty(PLATFORMS, platformsToAdd.stream().collect(Collectors.joining(",")));
    }

    /**
     * Runs two update-manager steps in order: bootstrap the update manager, then have its launcher
     * write the components zip for one platform. The zip is then extracted into the repository
     * layout and deleted.
     */
    protected IStatus createInfrastructureImage(FixRepoDesc src, String platform, File componentsZipFile)
            throws FixServiceException {
        BootstrapUpdateManager bum = BootstrapUpdateManager.getInstance(fixService);
        // The bootstrap step uses the session's srcRepo for proxy data and the remote descriptor,
        // while the infrastructure step below uses the src argument.
        bum.setProxyData(options.getProxyData(srcRepo));
        bum.setRemoteRepoDesc(srcRepo);

        UpdateManagerExitCodes exitCode = bum.execute();
        // Any exit code other than OK becomes a FixServiceException. The per-platform loop catches
        // it and decides whether to continue.
        if (UpdateManagerExitCodes.OK != exitCode) {
            String msg = String.format("Failed to install Update Manager. Exit code '%s' Message '%s'",
                    exitCode.getErrorCode(), exitCode.getMessage());
            logger.error(msg);
            throw new FixServiceException(msg);
        }

        CreateInfrastructureImageOnly ciio = CreateInfrastructureImageOnly.getInstance(fixService);
        ciio.setProxyData(options.getProxyData(srcRepo));
        ciio.setRemoteRepoDesc(src);
        ciio.setDestination(componentsZipFile);
        ciio.setPlatform(platform);
        UpdateManagerExitCodes result = ciio.execute();
        if (UpdateManagerExitCodes.OK != result) {
            String msg = String.format(
                    "Update Manager Launcher failed to create infrastructure image. Exit code '%s' Message '%s'",
                    result.getErrorCode(), result.getMessage());
            logger.error(msg);
            throw new FixServiceException(msg);
        }

        try {
            String dstExtract = isCreateImage ? repoTemp : repoTemp + File.separator + platform;
            // For repositories, the platform directory is emptied and recreated, so components
            // from an earlier run do not mix with the new ones. Images extract into the shared
            // root without clearing it.
            if (!isCreateImage) {
                File destinationDirPath = new File(dstExtract);
                FileUtil.delete(destinationDirPath);
                Files.createDirectories(destinationDirPath.toPath());
            }
            // Only zip entries whose names start with components are written out.
            FileUtil.extractZip(componentsZipFile, new File(dstExtract), t -> t.startsWith(COMPONENTS));
        } catch (Exception e) {
            throw new FixServiceException("Failed to extract image. Reason: " + e.getMessage(), e);
        }

        // Cleanup archive
        FileUtil.delete(componentsZipFile);
        return Status.OK_STATUS;

    }

    /**
     * Downloads readmes for the requested fixes and then the separate fix content into repoTemp.
     * The task names show which of the two is running.
     */
    protected void mirrorReadmeContents(List<IFixUnit> requests, IProgressMonitor monitor) {
        monitor.setTaskName("Downloading readme files...");
        FixReadmeWorker readmeWorker = new FixReadmeWorker(fixService, srcRepo, requests, repoTemp);
        readmeWorker.downloadReadme();
        monitor.setTaskName("Downloading fix content...");
        FixContentWorker fixContentWorker = new FixContentWorker(fixService, srcRepo, repoTemp);
        fixContentWorker.downloadFixContent();
    }

    /**
     * Method is used to mirror all fixes metadata and artifacts from one source to another Does not persists all
     * requests
     *
     * @param srcRepoIdentifier    URI of the source repository
     * @param targetRepoIndentifier URI of the target repository
     * @param requests             list of request to mirror
     * @param monitor              IProgressMonitor used to track the progress
     * @return OperationStatus which consists of IStatus and two list one with passed fixes and one with failed fixes
     * @throws ProvisionException exception that can occurs
     */
    public OperationStatus<CreateImageProvisionResult> mirrorFixesInternal(URI srcRepoIdentifier, URI targetRepoIndentifier,
                                                                           List<IFixUnit> requests, IProgressMonitor monitor) throws ProvisionException {

        // Both repositories are loaded through fixService by URI. The target is the repoTemp
        // repository created and loaded by mirror.
        IArtifactRepository srcArtifactRepo = fixService.loadArtifactRepository(srcRepoIdentifier);
        IArtifactRepository targetArtifactRepo = fixService.loadArtifactRepository(targetRepoIndentifier);

        Set<IInstallableUnit> unitsToMirror = requests.stream().map(IFixUnit::getP2Unit).collect(Collectors.toSet());

        Map<IInstallableUnit, Collection<IArtifactRequest>> artifactRequestsMap = generateArtifactRequestMap(srcArtifactRepo,
                targetArtifactRepo, unitsToMirror);

        // Transfer data
        IStatus status = mirrorUnits(srcArtifactRepo, artifactRequestsMap, monitor);

        CreateImageProvisionResult result = generateMirrorResult(artifactRequestsMap);
        // Only fixes whose artifacts were all fetched in this pass get their metadata added to the
        // target, so failed fixes can be retried without leaving dangling units.
        targetMetaRepo.addInstallableUnits(result.getPassedFixes().stream().map(IFixUnit::getP2Unit).collect(Collectors.toList()));

        return new OperationStatus<>(status, result);
    }

    /**
     * Builds one mirror request per artifact key of each unit, keyed by unit; a unit without
     * artifacts gets an empty list. Each request carries the properties of the first source
     * descriptor for its key, or null when the source has no descriptor for it.
     */
    Map<IInstallableUnit, Collection<IArtifactRequest>> generateArtifactRequestMap(IArtifactRepository srcArtifactRepo,
                                                                                   IArtifactRepository targetArtifactRepo, Collection<IInstallableUnit> units) throws ProvisionException {
        Map<IInstallableUnit, Collection<IArtifactRequest>> artifactRequestsMap = new HashMap<>();
        for (IInstallableUnit iu : units) {

            artifactRequestsMap.put(iu, new ArrayList<>());
            Collection<IArtifactKey> artifactKeys = iu.getArtifacts();
            for (IArtifactKey key : artifactKeys) {
                Map<String, String> keyProperties = Arrays.stream(srcArtifactRepo.getArtifactDescriptors(key)).map(IArtifactDescriptor::getProperties).findFirst().orElse(null);
                artifactRequestsMap.get(iu).add(
                        artifactManager.createMirrorRequest(key, targetArtifactRepo, keyProperties, null));
            }
        }
        return artifactRequestsMap;
    }

    /**
     * All requests are sent to the source in one getArtifacts call, so one monitor covers the
     * whole transfer. The per-request results are read afterwards.
     */
    IStatus mirrorUnits(IArtifactRepository srcArtifactRepo, Map<IInstallableUnit, Collection<IArtifactRequest>> artifactRequestsMap,
                        IProgressMonitor monitor) {
        // Download the requested artifacts from the source repository
        IStatus status;
        IArtifactRequest[] artifactRequestsAll = artifactRequestsMap.values().stream().flatMap(Collection::stream)
                .toArray(IArtifactRequest[]::new);
        status = srcArtifactRepo.getArtifacts(artifactRequestsAll, monitor);
        return status;
    }


    /**
     * Sorts units by the outcome of their artifact requests. A failed request maps its unit to a
     * MISSING FixUnit and a successful one to a RESOLVED FixUnit, so a unit with mixed results
     * appears in both maps and a unit without artifacts appears in neither.
     */
    private CreateImageProvisionResult generateMirrorResult(Map<IInstallableUnit, Collection<IArtifactRequest>> artifactRequestsMap) {
        Map<IFixUnit, IStatus> passedFixes = new HashMap<>();
        Map<IFixUnit, IStatus> failedFixes = new HashMap<>();

        for (Map.Entry<IInstallableUnit, Collection<IArtifactRequest>> entry : artifactRequestsMap.entrySet()) {
            Collection<IArtifactRequest> artifactRequests = entry.getValue();
            failedFixes.putAll(
                    artifactRequests.stream().filter(request -> !request.getResult().isOK()).peek(dumpRequestLogger()).collect(Collectors.toMap(request -> new FixUnit(entry.getKey(), FixUnitState.MISSING), IArtifactRequest::getResult)));
            passedFixes.putAll(artifactRequests.stream().filter(request -> request.getResult().isOK()).collect(Collectors.toMap(request -> new FixUnit(entry.getKey(), FixUnitState.RESOLVED), IArtifactRequest::getResult)));
        }
        return new CreateImageProvisionResult(passedFixes, failedFixes);
    }

    /**
     * Logs a failed request with its artifact key, message, exception text and the text of each
     * child status.
     */
    private Consumer<IArtifactRequest> dumpRequestLogger() {
        return iRequest -> {
            IStatus result = iRequest.getResult();
            List<String> childrenResults = Arrays.asList(result.getChildren()).stream().map(mapStatusToString()).collect(Collectors.toList());
            logger.error(String.format("Failed to download artifact '%s' reason '%s'. Exception '%s' Caused by: '%s' ",
                    iRequest.getArtifactKey(), result.getMessage(), BaseUtil.logExceptionAsString(result.getException()), childrenResults));
        };
    }

    private Function<IStatus, String> mapStatusToString() {
        return status -> String.format("Message '%s', Code '%s', Exception '%s'",
                status.getMessage(), status.getCode(), BaseUtil.logExceptionAsString(status.getException()));
    }



    /**
     * Mirrors into repoTemp, reading artifacts from the session's artRepo.
     */
    private IStatus mirrorAndFindAllDepsIus(Collection<IInstallableUnit> lstIus, IProgressMonitor monitor)
            throws ProvisionException {
        return mirrorAllDepsIus(artRepo, lstIus, repoTemp, monitor);
    }

    private IStatus mirrorAllDepsIus(IArtifactRepository artSrcRepo, Collection<IInstallableUnit> setIu,
                                     String strDirTarget, IProgressMonitor monitor) throws ProvisionException {

        File dirTargetRepo = new File(strDirTarget);
        URI uriTargetRepo = dirTargetRepo.toURI();

        String sumApiVersion = InstallationUtil.getSUMApiVersion(this.getClass());
        // Stamps the target metadata with this code's API version before any unit is added.
        targetMetaRepo.setProperty("SUM.version", sumApiVersion);

        IMetadataRepository metaRepoTarget = targetMetaRepo;
        IArtifactRepository destArtifactRepo;
        // One attempt counter is shared by all units. With 3 attempts, a first unit that fails
        // twice leaves a single try for each later unit.
        int retryAttempts = Settings.getFixesRetryAttempts();

        List<IStatus> resultStatus = new ArrayList<>();
        boolean hasFailure = false;

        IStatus mirrorResult;
        for (IInstallableUnit iu : setIu) {
            do {

                logger.info("Refreshing repositories before mirror {}", iu);
                // Both repositories are reloaded before every attempt, so a retry sees artifacts
                // written by the previous one. The artSrcRepo argument is replaced by the
                // repository reloaded from srcRepo.
                destArtifactRepo = fixService.loadArtifactRepository(uriTargetRepo);
                artSrcRepo = fixService.loadArtifactRepository(srcRepo.getId());

                mirrorResult = mirrorIUsAndDepends(iu, artSrcRepo, metaRepoTarget, destArtifactRepo, monitor);
                retryAttempts--;

            } while (!mirrorResult.isOK() && retryAttempts > 0);

            // hasFailure stays true once any unit fails. From then on, every unit with child
            // statuses contributes its children instead of its own status.
            hasFailure |= !mirrorResult.isOK();
            if (hasFailure && mirrorResult.getChildren() != null && mirrorResult.getChildren().length > 0) {
                resultStatus.addAll(Arrays.asList(mirrorResult.getChildren()));
            } else {
                resultStatus.add(mirrorResult);
            }
        }

        String message = hasFailure ? "Failed to mirror update manager units from " + artSrcRepo.getLocation()
                : "Succesfully mirrored update manager units from " + artSrcRepo.getLocation();
        // The code argument is IStatus.OK, but a MultiStatus built from children takes the highest
        // child severity, so a failed child makes the whole result fail.
        return new MultiStatus(PLUGIN_ID, IStatus.OK, resultStatus.toArray(new IStatus[resultStatus.size()]), message,
                null);
    }


    /**
     * Mirrors one unit plus the dependency closure BaseUtil.collectDepends finds in metaRepo.
     * Metadata is added only for units with at least one fetched artifact, plus the requested unit
     * itself.
     */
    private IStatus mirrorIUsAndDepends(IInstallableUnit lstIus, IArtifactRepository artSrcRepo,
                                        IMetadataRepository metaRepoTarget, IArtifactRepository destArtifactRepo, IProgressMonitor monitor)
            throws ProvisionException {

        Set<IInstallableUnit> setAllIusToMirror = BaseUtil.collectDepends(lstIus, metaRepo);

        // Export the IU metadata from the source repo
        // to the target repo and download the units from
        // the source to the destination
        Map<IInstallableUnit, Collection<IArtifactRequest>> artifactRequestsMap = generateArtifactRequestMap(artSrcRepo,
                destArtifactRepo, setAllIusToMirror);

        IStatus status = mirrorUnits(artSrcRepo, artifactRequestsMap, monitor);

        Set<IInstallableUnit> passed = new HashSet<>();
        for (Map.Entry<IInstallableUnit, Collection<IArtifactRequest>> entry : artifactRequestsMap.entrySet()) {
            Collection<IArtifactRequest> artifactRequests = entry.getValue();
            // Runs the failed requests through dumpRequestLogger, so every failed artifact is
            // logged.
            artifactRequests.stream().filter(request -> !request.getResult().isOK()).peek(dumpRequestLogger()).map(request -> entry.getKey()).collect(Collectors.toSet());
            passed.addAll(artifactRequests.stream().filter(request -> request.getResult().isOK()).map(request -> entry.getKey()).collect(Collectors.toSet()));
        }

        // The requested unit is always added to the target metadata, even when its own artifacts
        // failed.
        passed.add(lstIus);
        metaRepoTarget.addInstallableUnits(passed);

        logger.debug("Mirrored selfUpdate units {} ", passed);

        logger.info("Result from Mirror operation for {} . Status {}", lstIus, status);

        return status;
    }

    /**
     * Resolves dependencies and platform-specific needs for the requested fixes before mirroring.
     * Only an ERROR result stops the run; warnings continue.
     */
    private OperationStatus<IProvisionResult> validateAndMirror(FixRepoDesc destination,
                                                                List<IFixUnit> fixList,
                                                                IProgressMonitor monitor,
                                                                Set<String> productVersion) {
        try {

            // Validate dependencies/platform specific all input FIX and add
            // dependencies/others to the list

            RepositoryContentValidation rcv = new RepositoryContentValidation(metaRepo, fixService, options);
            // Validation uses the full metadata repository so it can find dependencies outside
            // metaRepo.
            rcv.setFullMetaRepo(getFullMetadataRepository());
            rcv.setDestinationRepo(destination);
            rcv.setInstalledProductVersions(productVersion);
            OperationStatus<IFixDependencyResult> resolveStatus = rcv.validateFixes(fixList);
            if (!resolveStatus.isOK() && resolveStatus.getSeverity() == IStatus.ERROR) {

                logger.error("Cannot resolve all dependencies:" + resolveStatus.getData().getUnsatisfedDependencies());

                // The returned status carries no data, unlike the other error paths here, which
                // return an empty CreateImageProvisionResult.
                return new OperationStatus<>(
                        new Status(resolveStatus.getSeverity(), "CreateRepositorySession", 1,
                                constructResponseForFailedResolving(resolveStatus.getData()), null),
                        null);
            }

            // All dependencies have been resolved
            this.derivedFixList = new ArrayList<>(resolveStatus.getData().getAllFixes());

        } catch (ProvisionException | OperationCanceledException | FixServiceException e) {
            return new OperationStatus<>(
                    new Status(Status.ERROR, this.getClass().getName(), e.getMessage(), e),
                    new CreateImageProvisionResult(new ArrayList<>(), new ArrayList<>()));
        }

        // mirror will see the non-empty derivedFixList and use it instead of fixList. If
        // resolution returned no fixes, the original list is mirrored.
        return mirror(fixList, monitor);

    }

    /**
     * Copies a cached metadata jar that holds every unit of the full metadata repository into
     * repoTemp/full_repo/content.jar. A missing cache directory gives OK without copying anything.
     */
    public IStatus addFullMetaRepoToRepository(IProgressMonitor monitor) {
        logger.trace("addFullMetaRepoToRepository ENTER");

        IStatus status = Status.OK_STATUS;
        File metaCacheLocation = BaseUtil.getMetadataCacheLocation(agent);
        File fullRepoStore = new File(repoTemp, "full_repo");

        if (!fullRepoStore.exists() && !fullRepoStore.mkdirs()) {
            logger.error("Cannot create directory: " + fullRepoStore.getAbsolutePath());
            return new Status(IStatus.ERROR, PLUGIN_ID, "Cannot create outgoing directory " + fullRepoStore);
        }

        Set<IInstallableUnit> allIus = getFullMetadataRepository().query(QueryUtil.createIUAnyQuery(), monitor)
                .toSet();

        // Candidate files are those in the agent's metadata cache whose names start with content.
        // listFiles gives null when the cache directory does not exist.
        File[] allContentFiles = metaCacheLocation.listFiles((dir, name) -> name.startsWith("content"));

        try {
            if (allContentFiles != null) {
                Optional<Path> result = Optional.empty();
                for (File file : allContentFiles) {
                    // The first candidate that contains all units wins; later files are not
                    // checked.
                    result = findFullMetadataRepository(file, allIus);
                    if (result.isPresent()) {
                        break;
                    }
                }
                // Should not be here but in case reached no metadata repository has been found
                Path fullMetadataLocation = result.orElseThrow(
                        () -> new IllegalStateException("Can not find cached metadata repository at: " + metaCacheLocation));
                FileUtil.copyFile(fullMetadataLocation, fullRepoStore.toPath().resolve("content.jar"));
            }
        } catch (Exception ioe) {
            logger.error("Cannot prepare full meta repository for repository.", ioe);
            status = new Status(IStatus.ERROR, PLUGIN_ID, "Failed to mirror additional fix metadata", ioe);
        }

        logger.trace("addFullMetaRepoToRepository EXIT");
        return status;
    }

    /**
     * Loads one cached jar as a repository by copying it into a new temporary directory as
     * content.jar. It returns the original file's path only when its units include every unit in
     * allIus.
     */
    private Optional<Path> findFullMetadataRepository(File file, Set<IInstallableUnit> allIus) {
        Optional<Path> fullMetadataRepository = Optional.empty();
        try {
            // Check if cached repo contains all units of the full metadata repository
            Path tempDir = Files.createTempDirectory("contentMeta");
            Path tempContentFile = tempDir.resolve("content.jar");
            FileUtil.copyFile(file.toPath(), tempContentFile);
            IMetadataRepository metaTempRepo = metadataManager.loadRepository(tempDir.toUri(), null);
            IQueryResult<IInstallableUnit> qres = metaTempRepo.query(QueryUtil.createIUAnyQuery(), null);
            if (qres.toSet().containsAll(allIus)) {
                fullMetadataRepository = Optional.ofNullable(file.toPath());
            }

            // The temporary repository is removed from the metadata manager and its directory
            // deleted, so later loads do not pick it up.
            metadataManager.removeRepository(tempDir.toUri());
            FileUtil.delete(tempDir.toFile());
        } catch (ProvisionException | IOException e) {
            logger.warn("Can not load repository at " + file, e);
        }

        return fullMetadataRepository;
    }

    /**
     * Replaces the destination image file with a zip of the fixed set of top-level entries under
     * repoTemp: the three skeleton jars and the binary, plugins, features, readme, workdata,
     * full_repo and components directories.
     */
    private void createImageArchive() throws Exception {
        logger.trace("Create image archive ->execute");
        final File fixImage = this.destination.getImageFile();

        FileUtil.delete(fixImage);

        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fixImage)));

        File repoDir = new File(repoTemp);

        FileUtil.addToZip(zos, repoDir, CONTENT_JAR);
        FileUtil.addToZip(zos, repoDir, ARTIFACTS_JAR);
        FileUtil.addToZip(zos, repoDir, CONTENT_SAG_JAR);
        FileUtil.addToZip(zos, repoDir, BINARY);
        FileUtil.addToZip(zos, repoDir, PLUGINS);
        FileUtil.addToZip(zos, repoDir, FEATURES);
        FileUtil.addToZip(zos, repoDir, README);
        FileUtil.addToZip(zos, repoDir, WORKDATA);
        FileUtil.addToZip(zos, repoDir, FULL_REPO);
        FileUtil.addToZip(zos, repoDir, COMPONENTS);

        zos.close();
        logger.trace("Create image archive <-execute");

    }

    /**
     * Uploads statistics only for a remote source, when the user's privacy answer is YES and the
     * server is a production server. Upload errors are logged and do not change the result.
     */
    void sendStatisticToEmpower(OperationStatus<IProvisionResult> result) {
        if (this.srcRepo instanceof FixRepoDescRemote) {
            FixRepoDescRemote remoteDesc = (FixRepoDescRemote) this.srcRepo;
            IPrivacyResponse.UserPrivacyChoice userChoice = fixService.getPrivacyResponse(remoteDesc)
                    .getUserPrivacyAnswer();
            try {

                // Send statistics only if the user agreed and it is from production server
                if (userChoice == IPrivacyResponse.UserPrivacyChoice.YES && remoteDesc.isProductionServer()) {
                    final ProvisioningStatistics statistics = new ProvisioningStatistics(result);
                    statistics.setEmpowerUserId(remoteDesc.getEmpowerUserId());
                    statistics.uploadData();
                }

            } catch (Exception e) {
                logger.warn("Cannot send statistics to server", e);
            }
        }
    }

}
