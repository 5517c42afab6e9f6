package com.zallador.fixinstall.publisher.api;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.publisher.IPublisherAction;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * Wrapper of the P2 Publisher.
 * <pre>
 * The repositories are configured through the setters of this interface:
 * location: The location of the repository. For the meta repo and artifact repo, it is possible
 *  to configure them distinctly.
 * metadata repository name: Default is 'metadata'
 * artifact repository name: Default is 'artifacts'
 * append: If the repository should be appended. Default is 'true'
 * compress: If the repository should be compressed. Default is 'true'
 * reusePackedFiles: If the repository should reuse packaged files. Default is 'false'
 * </pre>
 * @see org.eclipse.equinox.p2.publisher.eclipse.BundlesAction The internal bundle action
 * @see org.eclipse.equinox.p2.publisher.eclipse.FeaturesAction The internal feature action
 */
public interface IPublisher {
	/**
	 * Publishes a list of publisher actions
	 * @param publisherActions to publish in a task.
	 * @return IStatus representing the status of task.
	 * @throws ProvisionException on error
	 */
	IStatus publish(List<IPublisherAction> publisherActions, IProgressMonitor monitor) throws ProvisionException;

	/**
	 * Removes an installable unit from the metadata repository
	 * @param id of the installable unit to remove.
	 * @param version
	 * @return IStatus representing the status of task.
	 */
	IStatus delete(String id, String version, IProgressMonitor monitor);
	
	/**
	 * Removes the set of installable units from the metadata repository
	 * @param environments installable units to remove
	 * @return IStatus representing the status of task.
	 */
	IStatus delete(Set<IInstallableUnit> environments, IProgressMonitor monitor);
	
	/**
	 * Verifies if the installable unit we are adding already exists or not.
	 * @param id
	 * @param version
	 * @return true if the installable unit already exists else false.
	 */
	boolean exists(String id, String version, IProgressMonitor monitor);
	
	/**
	 * Constructs a {@link org.eclipse.equinox.p2.publisher.eclipse.BundlesAction} with the bundle file or folder passed in the parameter.
	 * @param bundle file or folder
	 * @return list containing the bundles action
	 */
	List<IPublisherAction> createBundleActions(File bundle);

	/**
	 * Constructs a {@link org.eclipse.equinox.p2.publisher.eclipse.FeaturesAction} with the feature folder passed in the parameter.
	 * @param feature
	 * @return list containing the features action
	 */
	List<IPublisherAction> createFeatureActions(File feature);

	/**
	 * Loads the metadata repository from the configured metadata location.
	 * @return
	 * @throws ProvisionException 
	 */
	IMetadataRepository getMetadataRepo() throws ProvisionException;

	/**
	 * Loads the artifact repository from the configured artifact location.
	 * @return
	 * @throws ProvisionException
	 */
	IArtifactRepository getArtifactsRepo() throws ProvisionException;

	/**
	 * Creates a metadata repository and sets it to be used.
	 * @param location
	 * @throws ProvisionException
	 */
	void createMetadataRepository(URI location) throws ProvisionException;
	
	/**
	 * Creates a artifact repository and sets it to be used.
	 * @param location
	 * @throws ProvisionException
	 */
	void createArtifactRepository(URI location) throws ProvisionException;

	/**
	 * Removes a metadata repository.
	 * @param location
	 * @throws ProvisionException
	 */
	void removeMetadataRepository(URI location) throws ProvisionException;
	
	/**
	 * Removes a artifact repository.
	 * @param location
	 * @throws ProvisionException
	 */
	void removeArtifactRepository(URI location) throws ProvisionException;
	
	/**
	 * Sets the name used to construct the metadata repository. 
	 * This name is just used if a new repository is created.
	 * @param name the metadata repo name
	 */
	void setMetadataRepositoryName(String name);
	
	/**
	 * Sets the metadata repository to be used.
	 * @param metadataRepo
	 */
	void setMetadataRepository(IMetadataRepository metadataRepo);

	/**
	 * Sets the name used to construct the artifact repository. 
	 * This name is just used if a new repository is created.
	 * @param name the Artifact repo name
	 */
	void setArtifactRepostoryName(String name);
	
	/**
	 * Sets the artifact repository to be used.
	 * @param artifactsRepo
	 */
	void setArtifactRepository(IArtifactRepository artifactsRepo);
	
	/**
	 * Sets the append status of the repository. If <code>null</code> then 'true',
	 * otherwise only <code>true</code> enables it.
	 * @param append 'true' to append to the repository, otherwise 'false'
	 */
	void setAppend(String append);

	/**
	 * Sets the compression status of the repository. If <code>null</code> then 'true',
	 * otherwise only <code>true</code> enables it.
	 * @param compress 'true' to compress the new repository, otherwise 'false'
	 */
	void setCompress(String compress);

	/**
	 * Sets the reuse status of packaged files. If <code>null</code> or not <code>true</code>
	 * then 'false'.
	 * @param reusePackedFiles 
	 */
	void setReusePackedFiles(String reusePackedFiles);
	
	/**
	 * Points both the metadata and the artifact repository at one location.
	 * createMetadataRepository and createArtifactRepository then use it, and the load methods read
	 * from it.
	 */
	void setRepository(URI repository);
	
	/**
	 * Gives both the metadata and the artifact repository the same name. As with the separate name
	 * setters, the name only matters when a new repository is created.
	 */
	void setRepositoryName(String name);
	
	/**
	 * A simple wrapper for {@link MetadataFactory#createInstallableUnit(InstallableUnitDescription)}
	 * @param desc The {@link InstallableUnitDescription} use to create a new installable unit. If desc is <code>null</code>
	 * a blank IU will be created.
	 * @return IInstallableUnit with the given descripion
	 */
	static IInstallableUnit createIU(InstallableUnitDescription desc) {
		// A null description is replaced by an empty InstallableUnitDescription, so callers always
		// get a unit back rather than a failure on null.
		if (desc == null) {
			desc = new InstallableUnitDescription();
		}
		return MetadataFactory.createInstallableUnit(desc);		
	}
}
