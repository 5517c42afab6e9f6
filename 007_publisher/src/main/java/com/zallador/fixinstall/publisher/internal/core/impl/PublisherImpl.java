/*
 * Wraps the p2 publisher around repository managers taken from an injected provisioning agent. The
 * agent must be set through setProvisioningAgent before activate looks up the artifact and
 * metadata managers. A create or set call for each repository must then run before publish, delete
 * or exists, because those read the repository fields directly. Publishing passes the current
 * repositories to a new p2 Publisher. Deleting first checks for units that still require the
 * selected ones; it removes the units and their artifact descriptors only if none are found.
 */
package com.zallador.fixinstall.publisher.internal.core.impl;

import com.zallador.fixinstall.publisher.api.IPublisher;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.publisher.IPublisherAction;
import org.eclipse.equinox.p2.publisher.IPublisherInfo;
import org.eclipse.equinox.p2.publisher.Publisher;
import org.eclipse.equinox.p2.publisher.PublisherInfo;
import org.eclipse.equinox.p2.publisher.eclipse.BundlesAction;
import org.eclipse.equinox.p2.publisher.eclipse.FeaturesAction;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class PublisherImpl implements IPublisher {
	private IProvisioningAgent agent;
	/**
	 * Records the class names of the services passed to setProvisioningAgent and drops them again
	 * on unset. The set is synchronized so adds and removes from different threads do not corrupt
	 * it.
	 */
	private Set<String> activeServices = Collections.synchronizedSet(new HashSet<String>());
	
	private IArtifactRepositoryManager artifactManager;
	private IMetadataRepositoryManager metadataManager;
	private IMetadataRepository metadataRepo;
	private URI metadataLocation;	
	private IArtifactRepository artifactsRepo;
	private URI artifactLocation;
	
	/**
	 * These options are kept as strings so that null can mean "use the default" in the create
	 * methods. Any non-null value other than "true" (ignoring case) parses to false; for example
	 * "yes" gives false.
	 */
	String append;
	String compress;
	
	String metadataRepoName;
	String artifactRepoName;
	String reusePackedFiles;
		
	
	@Override
	public IArtifactRepository getArtifactsRepo() throws ProvisionException {
		// Loads from artifactLocation through the manager and does not read the artifactsRepo
		// field. The location may have come from createArtifactRepository,
		// removeArtifactRepository or setRepository.
		return artifactManager.loadRepository(artifactLocation, new NullProgressMonitor());
	}

	@Override
	public IMetadataRepository getMetadataRepo() throws ProvisionException {
		return metadataManager.loadRepository(metadataLocation, new NullProgressMonitor());
	}
	
	@Override
	public IStatus publish(List<IPublisherAction> publisherActions, IProgressMonitor monitor) throws ProvisionException {
		IPublisherInfo info = createPublisherInfo();
		Publisher publisher =  new Publisher(info);
		// A non-OK status, such as a warning or an error, is returned unchanged. An OK result is
		// replaced by the shared OK_STATUS, so any child statuses it carried are dropped.
		IStatus status = publisher.publish(publisherActions.toArray(new IPublisherAction[0]), monitor);
		if (!status.isOK()) {
			return status;
		}
		return Status.OK_STATUS;
	}

	@Override
	public List<IPublisherAction> createBundleActions(File bundle) {
		ArrayList<IPublisherAction> result = new ArrayList<>();
		// The single file or folder is wrapped in a one-element array, so the returned list holds
		// exactly one action.
		File[] bundles = { bundle };
		result.add(new BundlesAction(bundles));
		return result;
	}

	@Override
	public List<IPublisherAction> createFeatureActions(File feature) {
		ArrayList<IPublisherAction> result = new ArrayList<>();
		File[] features = { feature };
		result.add(new FeaturesAction(features));
		return result;
	}

	@Override
	public void setMetadataRepository(IMetadataRepository metadataRepository) {
		metadataRepo = metadataRepository;
	}

	@Override
	public void setArtifactRepository(IArtifactRepository artifactsRepo) {
		this.artifactsRepo = artifactsRepo;
	}

	@Override
	public void createArtifactRepository(URI artifactLocation) throws ProvisionException {
		this.artifactLocation = artifactLocation;
		// A repository the manager already knows is refreshed and reused. The name and compress
		// settings only take effect when a new repository is created; this p2 has no packed files,
		// so reusePackedFiles is not passed on.
		if (artifactManager.contains(artifactLocation)) {
			artifactsRepo = artifactManager.refreshRepository(artifactLocation, new NullProgressMonitor());
		} else {
			// Defaults: name "artifacts" and compressed. The repository
			// is then loaded again through the manager, so the field holds the manager's instance.
			artifactsRepo = Publisher.createArtifactRepository(agent, artifactLocation, artifactRepoName != null? artifactRepoName:"artifacts", compress != null? Boolean.parseBoolean(compress):true);
			artifactsRepo = artifactManager.loadRepository(artifactLocation, new NullProgressMonitor());
		}
	}

	@Override
	public void createMetadataRepository(URI metadataLocation) throws ProvisionException {
		this.metadataLocation = metadataLocation;		
		// Uses the same refresh-or-create pattern as the artifact side. A new metadata repository
		// defaults to the name "metadata", with append and compress both set to true.
		if (metadataManager.contains(metadataLocation)) {
			metadataRepo = metadataManager.refreshRepository(metadataLocation, new NullProgressMonitor());
		} else {
			metadataRepo = Publisher.createMetadataRepository(agent, metadataLocation, metadataRepoName != null? metadataRepoName:"metadata", append != null? Boolean.parseBoolean(append):true, compress != null? Boolean.parseBoolean(compress):true);
			metadataRepo = metadataManager.loadRepository(metadataLocation, new NullProgressMonitor());
		}
	}
	
	@Override
	public void removeArtifactRepository(URI location) throws ProvisionException {
		// The location is stored even when the manager does not know it, so later getArtifactsRepo
		// calls still target it. Only the manager's registration is removed; the artifactsRepo
		// field keeps its old instance.
		artifactLocation =  location;
		if (artifactManager.contains(artifactLocation)) {
			artifactManager.removeRepository(artifactLocation);
		}
	}

	@Override
	public void removeMetadataRepository(URI location) throws ProvisionException {
		this.metadataLocation =  location;
		if (metadataManager.contains(metadataLocation)) {
			metadataManager.removeRepository(metadataLocation);
		}
	}

	@Override
	public IStatus delete(String id, String version, IProgressMonitor monitor) {
		// The version string is parsed by Version.create. This query runs with its own
		// NullProgressMonitor, and only the caller's monitor goes on to the set-based delete. If
		// several units match, only the first one from the iterator is removed.
		IQueryResult<IInstallableUnit> result = metadataRepo.query(QueryUtil.createIUQuery(id, Version.create(version)), new NullProgressMonitor());
		if (result.isEmpty()) {
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.publisher.internal.core.impl", "Cannot remove products: " + id + ':' +version + ". IU can not be found.");
		}
		IInstallableUnit unit = result.iterator().next();
		Set<IInstallableUnit> toRemove = new HashSet<>();
		toRemove.add(unit);
		return delete(toRemove, monitor);
	}

	@Override
	public IStatus delete(Set<IInstallableUnit> toRemove, IProgressMonitor monitor) {
		// Dependants are computed before anything changes, and any single dependant blocks the
		// whole set. For example, if B requires A 1.0, removing {A 1.0} returns an error that
		// names B, and nothing is removed. Otherwise the units leave the metadata repository
		// first, and then each of their artifact keys is removed from artifactsRepo.
		IQueryResult<IInstallableUnit> conflicts = conflicts(toRemove, monitor);		
		if (conflicts.isEmpty()) {
			metadataRepo.removeInstallableUnits(toRemove);
			Iterator<IInstallableUnit> iterator = toRemove.iterator();
			while (iterator.hasNext()) {
				IInstallableUnit iu = iterator.next();
				Collection<IArtifactKey> keys = iu.getArtifacts();
				keys.forEach(key -> {artifactsRepo.removeDescriptor(key, new NullProgressMonitor());});
			}
			return Status.OK_STATUS;			
		} else {
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.publisher.internal.core.impl", "Cannot remove products: " + toRemove + ". The following ius require one or more of the selected: " + conflicts.toSet());			
		}
	}
	
	@Override
	public boolean exists(String id, String version, IProgressMonitor monitor) {
		IQueryResult<IInstallableUnit> result = metadataRepo.query(QueryUtil.createIUQuery(id, Version.create(version)), monitor);
		// Returns true as soon as one unit with that id and version is found in the metadata
		// repository.
		return result.iterator().hasNext();
	}

	@Override
	public void setMetadataRepositoryName(String name) {
		metadataRepoName = name;
	}

	@Override
	public void setArtifactRepostoryName(String name) {
		artifactRepoName = name;
	}

	@Override
	public void setAppend(String append) {
		this.append = append;		
	}

	@Override
	public void setCompress(String compress) {
		this.compress = compress;		
	}

	@Override
	public void setReusePackedFiles(String reusePackedFiles) {
		this.reusePackedFiles = reusePackedFiles;
	}
	
	@Override
	public void setRepositoryName(String name) {
		// Sets both names at once; a later call to one of the specific name setters overrides just
		// that side.
		metadataRepoName = name;
		artifactRepoName = name;
	}

	@Override
	public void setRepository(URI location) {
		metadataLocation = location;
		artifactLocation = location;
	}

	public void activate() {
		// Requires setProvisioningAgent to have run first, since both managers are looked up from
		// the agent.
		artifactManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
		metadataManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
	}

	public void deactivate() {
	}

	public void setProvisioningAgent(IProvisioningAgent fixService) {
		// addService records the agent's class name and returns the agent itself, so the field
		// holds it. On unset, removeService returns null, which clears the field.
		agent = addService(fixService);
	}

	public void unsetProvisioningAgent(IProvisioningAgent fixService) {
		agent = removeService(fixService);
	}

	public IProvisioningAgent getProvisioningAgent() {
		return agent;
	}
	
	private IPublisherInfo createPublisherInfo() throws ProvisionException {
		PublisherInfo result = new PublisherInfo();
		result.setMetadataRepository(metadataRepo);
		result.setArtifactRepository(artifactsRepo);
		// Artifacts are both published into the artifact repository and indexed, using whatever
		// repositories the fields hold at call time.
		result.setArtifactOptions(IPublisherInfo.A_PUBLISH | IPublisherInfo.A_INDEX);
		return result;
	}
	
	private <T> T addService(T service) {
		activeServices.add(service.getClass().getName());
		return service;
	}

	private <T> T removeService(T service) {
		activeServices.remove(service.getClass().getName());
		return null;
	}
	
	/*
	 * Returns a query result of installable units that have dependency on the given lstArtifactIus
	 */
	private IQueryResult<IInstallableUnit> conflicts(Collection<IInstallableUnit> lstArtifactIus, IProgressMonitor mon) {
		// Selects the units that are not themselves in the given set but have a requirement
		// matched by some unit with the id and version of a given unit. The array is cast to
		// Object so that it binds as one $0 parameter rather than being spread as varargs.
		IQueryResult<IInstallableUnit> dependencyConflicts = metadataRepo.query(QueryUtil
						.createQuery("select (iu | !$0.exists(unit | unit.id == iu.id && unit.version == iu.version)"
										+ " && iu.requirements.exists(rc | everything.exists(x | $0.exists(unit | x ~= rc && x.id == unit.id && x.version == unit.version))))", (Object) lstArtifactIus.toArray(new IInstallableUnit[lstArtifactIus.size()])), mon);
		if (dependencyConflicts.isEmpty()) {
			// An empty result is swapped for a NO_UNITS query, which is also empty, so callers
			// only test isEmpty.
			return metadataRepo.query(QueryUtil.NO_UNITS, mon);
		} else {
			return dependencyConflicts;
		}
	}

}
