/*
 * Pairs an artifact repository location with a metadata repository location, which may be one
 * directory for both, and loads the metadata repository's installable units through OSGiUtils on
 * first request. Equality and hashing use only the two File locations and ignore the cached units,
 * so two instances for the same directories compare equal whether or not either has loaded.
 */
package com.zallador.fixinstall.shared.actions.osgi.util;

import java.io.File;

import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryable;
import org.osgi.framework.BundleContext;

public class Repository {

	private File artifactRepository;

	private File metadataRepository;

	/**
	 * Cached result of getInstallableUnits; null until the first call that returns a value.
	 */
	private IQueryable<IInstallableUnit> ius;

	public Repository(File repository) {

		if (repository == null) {
			throw new IllegalArgumentException("repository must not be null");
		}

		this.artifactRepository = repository;
		this.metadataRepository = repository;

	}

	public Repository(File artifactRepository, File metadataRepository) {
		if (artifactRepository == null) {
			throw new IllegalArgumentException("artifact repository must not be null");
		}

		if (metadataRepository == null) {
			throw new IllegalArgumentException("metadata repository must not be null");
		}

		this.artifactRepository = artifactRepository;
		this.metadataRepository = metadataRepository;

	}

	public File getArtifactRepository() {
		return this.artifactRepository;
	}

	public File getMetadataRepository() {
		return this.metadataRepository;
	}

	/**
	 * Only the first call queries; later calls return the cached value even when a different
	 * context is passed. If the query throws, nothing is cached and the next call tries again.
	 */
	public IQueryable<IInstallableUnit> getInstallableUnits(BundleContext context) throws ProvisionException {
		if (this.ius == null) {
			this.ius = OSGiUtils.queryRepository(context, getMetadataRepository(), null);
		}
		return this.ius;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof Repository)) {
			return false;
		}

		Repository other = (Repository) obj;

		return (this.artifactRepository == other.artifactRepository
				|| (this.artifactRepository != null && this.artifactRepository.equals(other.artifactRepository)))
				&& (this.metadataRepository == other.metadataRepository || (this.metadataRepository != null
						&& this.metadataRepository.equals(other.metadataRepository)));

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		// The usual 31-multiplier combination of the two file hashes, consistent with equals.
		result = prime * result + ((this.artifactRepository == null) ? 0 : this.artifactRepository.hashCode());
		result = prime * result + ((this.metadataRepository == null) ? 0 : this.metadataRepository.hashCode());

		return result;

	}

	@Override
	public String toString() {

		return String.format("Repository(artifact='%s', metadata='%s')", this.artifactRepository,
				this.metadataRepository);

	}

}
