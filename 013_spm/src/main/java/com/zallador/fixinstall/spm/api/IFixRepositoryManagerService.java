/*
 * Looks up a described repository's platforms as one string and may throw a p2 ProvisionException.
 */
package com.zallador.fixinstall.spm.api;

import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;

import org.eclipse.equinox.p2.core.ProvisionException;

public interface IFixRepositoryManagerService {

	String getRepositoryPlatforms(FixRepoDesc repoDesc) throws FixServiceException, ProvisionException;
}
