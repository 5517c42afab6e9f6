/*
 * Session for creating, mirroring and importing fix repositories. setSource and setDestination
 * return the session itself, so their calls can be chained. The mirror methods select content by
 * product IDs or by fix IDs and report through an OperationStatus that wraps an IProvisionResult.
 */
package com.zallador.fixinstall.spm.api;

import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;

import java.io.File;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IFixRepositorySession {
	
	void createRepository(File repositoryDir) throws FixServiceException;

	IFixRepositorySession setSource(FixRepoDesc source) throws FixServiceException;

	IFixRepositorySession setDestination(FixRepoDesc destination);
	OperationStatus<IProvisionResult> mirrorByProductID(FixRepoDesc source, FixRepoDesc destination, Set<String> DownloadAllFixesWithProdID, IProgressMonitor monitor);
	OperationStatus<IProvisionResult> mirrorByFixIds(FixRepoDesc source, FixRepoDesc destination, Set<String> selFixes, IProgressMonitor monitor);
	void importRepository(FixRepoDesc source, FixRepoDesc destination) throws FixServiceException;

}
