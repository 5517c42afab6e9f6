package com.zallador.fixinstall.common;

import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.exception.RepositoryException;

import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * Gives access to p2 metadata repositories for fix repositories.
 */
public interface RepositoryManagerService {

    /**
     * Loads the metadata repository located at the URI of the given FixRepo.
     *
     * @throws RepositoryException if the repository cannot be loaded
     */
    IMetadataRepository loadMetadataRepository(FixRepo fixRepo) throws RepositoryException;

}
