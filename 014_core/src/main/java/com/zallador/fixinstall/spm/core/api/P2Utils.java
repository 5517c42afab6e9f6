package com.zallador.fixinstall.spm.core.api;

import com.zallador.fixinstall.spm.api.OperationStatus;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * API for the P2 interactions. The implementation of the API should not be a
 * singleton.
 */
public interface P2Utils {

    /**
     * Mirrors the set of {@link IInstallableUnit} from the given source repository to the
     * destination repository of choice. If the set of selected IU is empty,
     * nothing happens.
     * @param source
     * @param destination
     * @param selectedIUs
     * @return result and status
     * @throws ProvisionException 
     */
    public OperationStatus<IResult> mirror(URI source, URI destination,
    		Set<IInstallableUnit> selectedIUs, final IProgressMonitor monitor) throws ProvisionException;
    
   /**
    * mirrors the IUs from the given list of source repositories
    * @param sources
    * @param destination
    * @param selectedIUs
    * @return result and status
    * @throws ProvisionException
    * @throws OperationCanceledException
    * @throws URISyntaxException
    */
    public OperationStatus<IResult> mirror(final List<URI> sources, URI destination, 
    		final Set<IInstallableUnit> selectedIUs, final IProgressMonitor monitor) throws ProvisionException,
            OperationCanceledException, URISyntaxException;

    /**
     * @param source
     * @param selectedIUs
     * @param filters
     * @return  result and status - IUs that are not targeted to this host will be
     * 			returned with a warn status. Applicable IUs are returned in the Map.
     * @throws ProvisionException 
     */
    public OperationStatus<Set<IInstallableUnit>> slice(final URI source,
            final Set<IInstallableUnit> selectedIUs,
            final Map<String, String> filters,
            final IProgressMonitor monitor)
            throws ProvisionException;
    
    /**
     * @param sources
     * @param selectedIUs
     * @return applicable IUs as per the filters
     * @throws ProvisionException
     * @throws OperationCanceledException 
     */
	public OperationStatus<Set<IInstallableUnit>> slice(final List<URI> sources,
			Set<IInstallableUnit> selectedIUs, Map<String, String> filters,
			IProgressMonitor monitor)
		throws ProvisionException, OperationCanceledException;
	
    /**
     * @param source
     * @param selectedIUs
     * @return applicable IUs as per the filters
     * @throws ProvisionException
     * @throws OperationCanceledException 
     */
	public OperationStatus<Set<IInstallableUnit>> slice(
			final IQueryable<IInstallableUnit> source,
			Set<IInstallableUnit> selectedIUs, Map<String, String> filters,
			IProgressMonitor monitor)
		throws ProvisionException, OperationCanceledException;
    
    /**
     * @param source
     * @param destination
     * @throws URISyntaxException
     * @throws ProvisionException
     */
	public OperationStatus<Set<IInstallableUnit>> merge(final URI source,
            final URI destination) throws URISyntaxException, ProvisionException;
    
    /**
     * @param sources
     * @param destination
     * @throws URISyntaxException
     * @throws ProvisionException
     */
    public OperationStatus<Set<IInstallableUnit>> merge(
            final List<URI> sources, final URI destination) throws URISyntaxException,
            ProvisionException;
    
    /**
     * @param source
     * @param destination
     * @throws URISyntaxException
     * @throws ProvisionException
     */
	public OperationStatus<Set<IInstallableUnit>> combine(final URI source,
            final URI destination) throws URISyntaxException, ProvisionException;

    /**
     * @param sources
     * @param destination
     * @throws URISyntaxException
     * @throws ProvisionException
     */
    public OperationStatus<Set<IInstallableUnit>> combine(
            final List<URI> sources, final URI destination) throws URISyntaxException,
            ProvisionException;
    
    /**
     * Validate an {@link IArtifactRepository}
     * @param repository
     * @return an {@link IStatus#OK} or an {@link IStatus#ERROR}
     */
    IStatus validate(final IArtifactRepository repository);
    
    /**
     * Validate an {@link IMetadataRepository}
     * @param repository
     * @param environment
     * @return an {@link IStatus#OK} or an {@link IStatus#ERROR}
     * @throws ProvisionException 
     */
    IStatus validate(final IMetadataRepository repository, final Map<String, String> environment) throws ProvisionException;

    /**
     * Load an {@link IArtifactRepository}
     * @param location
     * @param monitor
     * @return the loaded artifact repository
     * @throws ProvisionException if the repository cannot be loaded
     */
    IArtifactRepository loadArtifactRepository(final URI location, 
                                               final IProgressMonitor monitor) throws ProvisionException;
    
    /**
     * Load an {@link IMetadataRepository}
     * @param location
     * @param monitor
     * @return the loaded metadata repository
     * @throws ProvisionException if the repository cannot be loaded
     */
    IMetadataRepository loadMetadataRepository(final URI location, 
                                               final IProgressMonitor monitor) throws ProvisionException;
}
