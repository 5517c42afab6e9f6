/*
 * Copies the artifacts of chosen installable units from one or several p2 repositories into a
 * destination, filters unit sets through IUFilter, and builds merged or composite repositories. A
 * mirror call resets the shared status and loads the destination's artifact and metadata
 * repositories into fields. It then builds one mirror request per artifact key of each unit, runs
 * the requests against the source, and sorts the units into passed and failed. Merge collects
 * every unit of its sources and mirrors them, while combine only adds sources as children of a
 * composite. Several sources are read through a temporary composite repository that a manager
 * registers and then removes.
 */
package com.zallador.fixinstall.spm.core.internal;

import com.zallador.fixinstall.spm.api.OperationStatus;
import com.zallador.fixinstall.spm.core.api.IResult;
import com.zallador.fixinstall.spm.core.api.P2Utils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.ICompositeRepository;
import org.eclipse.equinox.p2.repository.artifact.ArtifactKeyQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.repository.tools.comparator.ArtifactComparatorFactory;
import org.eclipse.equinox.p2.repository.tools.comparator.IArtifactComparator;

/**
 * Mirrors, slices, merges and combines p2 repositories through the agent's artifact and metadata
 * repository managers. Each mirror call starts its own MultiStatus.
 */
public class P2UtilsImpl implements P2Utils {

    private static final String SYMBOLIC_NAME = P2UtilsImpl.class.getName();
    /**
     * Holds the outcome of the most recent mirror call and is shared by all calls on the instance;
     * validateMirror and both combine methods read it.
     */
    private MultiStatus status;

    private IArtifactRepositoryManager artifactManager;
    private IMetadataRepositoryManager metadataManager;
    private IProvisioningAgent         agent;
    /**
     * Set by each mirror call before createRequestMap runs, because every mirror request is
     * created against this field.
     */
    private IArtifactRepository        destination;
    /**
     * Receives the units of a mirror call only when the whole merged status is OK.
     */
    private IMetadataRepository        destinationMetadata;

    public P2UtilsImpl() {
        // The status starts as OK and only collects children; validateMirror treats any merged
        // non-OK child as a reason to check every request one by one.
        status = new MultiStatus(P2UtilsImpl.SYMBOLIC_NAME, 0, "Mirroring installable units.", null);
    }

    /**
     * Needs the agent to be set first. The load methods also fetch a missing manager lazily, so
     * they still work if this call was skipped.
     */
    public void activate() {
        artifactManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
        metadataManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
    }

    public void setProvisioningAgent(IProvisioningAgent fixService) {
        // addService returns its argument unchanged, so the given agent is stored as it is.
        agent = addService(fixService);
    }

    public void unsetProvisioningAgent(IProvisioningAgent fixService) {
        // removeService returns null whatever it is given, so this clears the agent, and any later
        // lazy manager lookup then needs a new agent.
        agent = removeService(fixService);
    }

    public IProvisioningAgent getProvisioningAgent() {
        return agent;
    }

    @Override
    public OperationStatus<IResult> mirror(URI sourceURI, URI destinationURI, Set<IInstallableUnit> units, IProgressMonitor monitor)
            throws ProvisionException {
        // A fresh status per call keeps the child statuses of an earlier mirror out of this one.
        status = new MultiStatus(P2UtilsImpl.SYMBOLIC_NAME, 0, "Mirroring installable units.", null);
        IArtifactRepository source = loadArtifactRepository(sourceURI, monitor);
        // The destination must be loaded before createRequestMap runs, since each request targets
        // this field.
        destination = loadArtifactRepository(destinationURI, monitor);
        destinationMetadata = loadMetadataRepository(destinationURI, monitor);

        // The map keeps which unit owns which request, while the flattened list below feeds the
        // single download call.
        Map<IInstallableUnit, Collection<IArtifactRequest>> artifactRequestsMap = createRequestMap(units);

        Collection<IArtifactRequest> artifactRequestsAll = new ArrayList<>();
        for (Collection<IArtifactRequest> temp : artifactRequestsMap.values()) {
            artifactRequestsAll.addAll(temp);
        }

        // All requests go to the source in one call. Each request keeps its own result, which
        // validateMirror reads when the merged status is not OK.
        status.merge(source.getArtifacts(artifactRequestsAll.toArray(new IArtifactRequest[artifactRequestsAll.size()]), monitor));

        IResult result = validateMirror(artifactRequestsMap);

        // Status and per-unit result travel together; the status carries the merged download
        // statuses.
        return new OperationStatus<>(status, result);
    }

    @Override
    public OperationStatus<IResult> mirror(List<URI> sourceURI, URI destinationURI, Set<IInstallableUnit> units,
            IProgressMonitor monitor) throws ProvisionException, OperationCanceledException, URISyntaxException {
        status = new MultiStatus(P2UtilsImpl.SYMBOLIC_NAME, 0, "Mirroring installable units.", null);
        destination = loadArtifactRepository(destinationURI, monitor);
        destinationMetadata = loadMetadataRepository(destinationURI, monitor);

        // A time-based directory under the system temp dir holds the composite, which the manager
        // keeps registered until the removal below.
        File tempLocation = new File(System.getProperty("java.io.tmpdir") + "/temp" + System.currentTimeMillis());

        @SuppressWarnings("unchecked")
        ICompositeRepository<IArtifactKey> artifactRepo = (ICompositeRepository<IArtifactKey>) artifactManager
                .createRepository(tempLocation.toURI(),
                                  "Temp Composite Repo",
                                  "org.eclipse.equinox.p2.artifact.repository.compositeRepository",
                                  Collections.emptyMap());
        // Sources are only referenced as children; the artifacts are fetched child by child in
        // getArtifacts.
        for (URI location : sourceURI) {
            artifactRepo.addChild(location);
        }

        Map<IInstallableUnit, Collection<IArtifactRequest>> artifactRequestsMap = createRequestMap(units);

        Collection<IArtifactRequest> artifactRequestsAll = new ArrayList<>();
        for (Collection<IArtifactRequest> temp : artifactRequestsMap.values()) {
            artifactRequestsAll.addAll(temp);
        }

        // The local getArtifacts tries the children in list order, and each later child is asked
        // only for what earlier ones did not deliver.
        status.merge(getArtifacts(artifactRepo, artifactRequestsAll.toArray(new IArtifactRequest[artifactRequestsAll.size()]), monitor));

        IResult result = validateMirror(artifactRequestsMap);

        // delete the temporary composite repository
        artifactManager.removeRepository(tempLocation.toURI());

        return new OperationStatus<>(status, result);
    }

    @Override
    public OperationStatus<Set<IInstallableUnit>> slice(URI sourceURI, Set<IInstallableUnit> units,
            Map<String,String> environment, IProgressMonitor monitor)
            throws ProvisionException {
        IMetadataRepository metadataRepo = loadMetadataRepository(sourceURI, monitor);
        return slice(metadataRepo, units, environment, monitor);
    }

    @Override
    public OperationStatus<Set<IInstallableUnit>> slice(List<URI> sourceURI, Set<IInstallableUnit> units,
            Map<String,String> environment, IProgressMonitor monitor) throws ProvisionException, OperationCanceledException {
        // Uses the same temporary-composite scheme as the list mirror, but with the metadata
        // manager, so IUFilter sees the units of all sources as one queryable.
        File tempLocation = new File(System.getProperty("java.io.tmpdir") + "/temp" + System.currentTimeMillis());

        ICompositeRepository<IInstallableUnit> metadataRepo = (ICompositeRepository<IInstallableUnit>) metadataManager
                .createRepository(tempLocation.toURI(), "Temp Composite Repo",
                                  "org.eclipse.equinox.p2.metadata.repository.compositeRepository", Collections.emptyMap());

        for (URI source : sourceURI) {
            metadataRepo.addChild(source);
        }
        OperationStatus<Set<IInstallableUnit>> result = new IUFilter(metadataRepo, environment).slice(units, monitor);

        metadataManager.removeRepository(tempLocation.toURI());

        return result;
    }

    @Override
    public OperationStatus<Set<IInstallableUnit>> slice(IQueryable<IInstallableUnit> source, Set<IInstallableUnit> list, Map<String,String> environment,
            IProgressMonitor monitor)
            throws ProvisionException, OperationCanceledException {
        // A new IUFilter is built per call, so no filter state carries over between slices.
        return new IUFilter(source,environment).slice(list, monitor);
    }

    @Override
    public OperationStatus<Set<IInstallableUnit>> merge(List<URI> sourceDirs, URI targetRepo)
            throws URISyntaxException, ProvisionException {
        // Every IU of the sources is mirrored, so the artifact set follows the sources' metadata
        // rather than the target's.
        Set<IInstallableUnit> ius = new HashSet<>();
        // A HashSet drops units that are equal by their equals method across sources, so each one
        // is requested once.
        for (URI sourceDir : sourceDirs) {
            ius.addAll(loadMetadataRepository(sourceDir, new NullProgressMonitor()).query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor()).toSet());
        }

        // The returned OperationStatus is kept only as an IStatus, so the per-unit result of the
        // mirror is dropped. The reported units are all the requested ones, whether they failed or
        // not.
        IStatus status = mirror(sourceDirs, targetRepo, ius, new NullProgressMonitor());

        return new OperationStatus<>(status, ius);
    }

    @Override
    public OperationStatus<Set<IInstallableUnit>> merge(URI sourceDir, URI targetRepo) throws URISyntaxException, ProvisionException {
        // Here the IUs come from the single source, as the list overload reads them from its
        // sources.
        IMetadataRepository metadataRepo = loadMetadataRepository(sourceDir, new NullProgressMonitor());
        // Queried before mirroring, so the returned set lists every source unit regardless of the
        // mirror's outcome.
        Set<IInstallableUnit> ius = metadataRepo.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor()).toSet();

        IStatus status = mirror(sourceDir, targetRepo, ius, new NullProgressMonitor());

        return new OperationStatus<>(status, ius);
    }

    @Override
    public OperationStatus<Set<IInstallableUnit>> combine(URI sourceDir, URI targetRepo) throws URISyntaxException, ProvisionException {
        @SuppressWarnings("unchecked")
        ICompositeRepository<IInstallableUnit> metadataRepo;
        // Reuses the target if the manager already knows it or it loads from disk; otherwise a new
        // composite is created there. A non-composite repository there fails the cast.
        if (metadataManager.contains(targetRepo)) {
            // A repository the manager already knows is loaded again, not refreshed.
            metadataRepo = (ICompositeRepository<IInstallableUnit>) metadataManager.loadRepository(targetRepo, new NullProgressMonitor());
        } else {
            try {
                metadataRepo = (ICompositeRepository<IInstallableUnit>) metadataManager.loadRepository(targetRepo, new NullProgressMonitor());
            } catch (ProvisionException e) {
                // Any ProvisionException on load, not only a missing repository, leads to a new
                // composite being created at the target.
                metadataRepo = (ICompositeRepository<IInstallableUnit>) metadataManager.createRepository(targetRepo,
                        "Combine Composite Repo",
                        "org.eclipse.equinox.p2.metadata.repository.compositeRepository",
                        Collections.emptyMap());
            }

        }
        // The source is only referenced and no metadata is copied. The query below then sees the
        // units of every child, old and new.
        metadataRepo.addChild(sourceDir);

        Set<IInstallableUnit> ius = metadataRepo.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor()).toSet();

        // Returns the status of the instance's last mirror call.
        return new OperationStatus<>(status, ius);
    }

    @Override
    public OperationStatus<Set<IInstallableUnit>> combine(List<URI> sourceDirs, URI targetRepo)
            throws URISyntaxException, ProvisionException {
        @SuppressWarnings("unchecked")
        ICompositeRepository<IInstallableUnit> metadataRepo;

        // Uses the same load-or-create steps as the single-source combine.
        if (metadataManager.contains(targetRepo)) {
            metadataRepo = (ICompositeRepository<IInstallableUnit>) metadataManager.loadRepository(targetRepo, new NullProgressMonitor());
        } else {
            try {
                metadataRepo = (ICompositeRepository<IInstallableUnit>) metadataManager.loadRepository(targetRepo, new NullProgressMonitor());
            } catch (ProvisionException e) {
                metadataRepo = (ICompositeRepository<IInstallableUnit>) metadataManager.createRepository(targetRepo,
                        "Combine Composite Repo",
                        "org.eclipse.equinox.p2.metadata.repository.compositeRepository",
                        Collections.emptyMap());
            }
        }

        // Each URI becomes a child in list order.
        for (URI uri : sourceDirs) {
            metadataRepo.addChild(uri);
        }

        Set<IInstallableUnit> ius = metadataRepo.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor()).toSet();

        return new OperationStatus<>(status, ius);
    }

    @Override
    public IStatus validate(IArtifactRepository artifactRepo) {
        IStatus validationStatus = Status.OK_STATUS;

        // Walks every artifact key and checks that its descriptors hold matching content by
        // comparing neighbouring descriptors with the MD5 comparator.
        IQueryResult<IArtifactKey> queryResult = artifactRepo.query(ArtifactKeyQuery.ALL_KEYS, new NullProgressMonitor());
        for (Iterator<IArtifactKey> iterator = queryResult.iterator(); iterator.hasNext();) {
            IArtifactDescriptor[] descriptors = artifactRepo.getArtifactDescriptors(iterator.next());
            System.out.println("Descriptors " + descriptors);
            // Runs length minus one times. Three descriptors give the pairs 0-1 and 1-2, while
            // zero or one descriptor skips the loop.
            for (int i = 0; i < descriptors.length - 1; i++) {
                // compare each descriptor to the next one
                System.out.println(descriptors[i] + " compare to " + descriptors[i + 1]);
                IArtifactComparator comparator = ArtifactComparatorFactory.getArtifactComparator("org.eclipse.equinox.artifact.md5.comparator");

                IStatus compareResult = comparator.compare(artifactRepo, descriptors[i], artifactRepo, descriptors[i + 1]);

                // The first failing pair ends the whole check, so later keys are never compared.
                if (!compareResult.isOK()) {
                    // if one of the comparisons is not ok, return this status
                    return compareResult;
                }
            }
        }

        // OK only when every compared pair matched or no key had two descriptors.
        return validationStatus;
    }

    @Override
    public IStatus validate(IMetadataRepository metadataRepo, Map<String,String> environment) throws ProvisionException {
        // Slices every unit of the repository from its own location, so the repository is
        // refreshed or loaded through the manager. The OperationStatus of the slice serves as the
        // IStatus.
        return slice(metadataRepo.getLocation(), metadataRepo.query(QueryUtil.ALL_UNITS, new NullProgressMonitor()).toSet(), environment,
                new NullProgressMonitor());
    }

    /**
     * Maps each unit to a set of mirror requests, one per artifact key, all targeting the current
     * destination with null for both optional arguments. A unit without artifacts maps to an empty
     * set.
     */
    private Map<IInstallableUnit, Collection<IArtifactRequest>> createRequestMap(Set<IInstallableUnit> slice) {
        Map<IInstallableUnit, Collection<IArtifactRequest>> artifactRequestsMap = new HashMap<>();
        for (IInstallableUnit iu : slice) {
            artifactRequestsMap.put(iu, new HashSet<IArtifactRequest>());
            Collection<IArtifactKey> keysToMirror = iu.getArtifacts();
            for (IArtifactKey key : keysToMirror) {
                artifactRequestsMap.get(iu).add(artifactManager.createMirrorRequest(key, destination, null, null));
            }
        }

        return artifactRequestsMap;
    }

    private IResult validateMirror(Map<IInstallableUnit, Collection<IArtifactRequest>> artifactRequestsMap) {
        List<IInstallableUnit> passedIUs = new ArrayList<IInstallableUnit>();
        List<IInstallableUnit> failedIUs = new ArrayList<IInstallableUnit>();

        // An OK merged status passes every unit and adds all of them to the destination metadata
        // in one call; in the other branch no unit is added there.
        if (status.isOK()) {
            passedIUs.addAll(artifactRequestsMap.keySet());
            destinationMetadata.addInstallableUnits(artifactRequestsMap.keySet());
        } else {
            // Each unit is judged by its requests. A request with no result or a non-OK result
            // adds the unit to failed once per such request, and successful requests add it to
            // passed at most once. Example: a unit with two artifacts, one fetched and one not,
            // lands in both lists, and a unit with no artifacts lands in neither.
            for (Map.Entry<IInstallableUnit, Collection<IArtifactRequest>> entry : artifactRequestsMap.entrySet()) {
                Collection<IArtifactRequest> artifactRequests = entry.getValue();
                failedIUs.addAll(artifactRequests.stream().filter(request -> request.getResult() == null || !request.getResult().isOK())
                        .map(request -> entry.getKey()).collect(Collectors.toList()));
                passedIUs.addAll(artifactRequests.stream().filter(request -> request.getResult() != null && request.getResult().isOK())
                        .map(request -> entry.getKey()).collect(Collectors.toSet()));

            }
        }

        return new Result(passedIUs, failedIUs);
    }

    private IStatus getArtifacts(ICompositeRepository<IArtifactKey> artifactRepo, IArtifactRequest[] requests, IProgressMonitor monitor)
            throws ProvisionException {
        // The monitor is sized to the request count, and each child's download gets a child
        // monitor of that same size.
        SubMonitor subMonitor = SubMonitor.convert(monitor, requests.length);

        MultiStatus multiStatus = new MultiStatus(SYMBOLIC_NAME, 0, "Search artifacts from child", null);
        for (URI childURI : artifactRepo.getChildren()) {
            IArtifactRepository current = loadArtifactRepository(childURI, subMonitor);
            // A child is asked only for the artifacts that no child before it fetched.
            IArtifactRequest[] unfetched = Arrays.stream(requests)
                    .filter(request -> request.getResult() == null || !request.getResult().isOK()).toArray(IArtifactRequest[]::new);
            IStatus dlStatus = current.getArtifacts(unfetched, subMonitor.newChild(requests.length));
            // A cancelled download stops the walk and returns only the cancel status, without any
            // per-request results.
            if (dlStatus.getSeverity() == IStatus.CANCEL) {
                multiStatus.add(dlStatus);
                return multiStatus;
            }
            // Resets the remaining work so the next child again has requests.length ticks to
            // claim.
            subMonitor.setWorkRemaining(requests.length);
            // A cancel seen on the monitor returns the plain cancel status instead of the
            // collected one.
            if (subMonitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
        }
        // An artifact is missing only when no child had it: each request's last result counts.
        for (IArtifactRequest request : requests) {
            // Requests that were never tried have no result and are skipped. If none has a result,
            // the MultiStatus gets no children and stays OK.
            if (request.getResult() != null) {
                multiStatus.add(request.getResult());
            }
        }

        return multiStatus;
    }

    @Override
    public IArtifactRepository loadArtifactRepository(URI destination, IProgressMonitor monitor) throws ProvisionException {
        setArtifactManager();
        IArtifactRepository targetArtifactRepo;
        // A repository the manager already knows is refreshed and re-read from its location; an
        // unknown one is loaded and so becomes registered.
        if (artifactManager.contains(destination)) {
            targetArtifactRepo = artifactManager.refreshRepository(destination, monitor);
        } else {
            targetArtifactRepo = artifactManager.loadRepository(destination, monitor);
        }

        return targetArtifactRepo;
    }

    /**
     * A lazy fallback for when activate has not run; it still needs the agent to be set.
     */
    private void setArtifactManager() {
        if (artifactManager == null) {
            artifactManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
        }
    }

    private void setMetadataManager() {
        if (metadataManager == null) {
            metadataManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
        }
    }

    @Override
    public IMetadataRepository loadMetadataRepository(URI destination, IProgressMonitor monitor) throws ProvisionException {
        setMetadataManager();
        IMetadataRepository targetMetadataRepo;
        // Makes the same choice as for artifact repositories: refresh a known repository,
        // otherwise load it.
        if (metadataManager.contains(destination)) {
            targetMetadataRepo = metadataManager.refreshRepository(destination, monitor);
        } else {
            targetMetadataRepo = metadataManager.loadRepository(destination, monitor);
        }

        return targetMetadataRepo;
    }

    private <T> T addService(T service) {
        return service;
    }

    private <T> T removeService(T service) {
        return null;
    }
}
