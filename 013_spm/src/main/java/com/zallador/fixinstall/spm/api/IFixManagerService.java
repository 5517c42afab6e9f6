package com.zallador.fixinstall.spm.api;

import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Entry point that installs a selected set of fixes from a repository in one call.
 */
public interface IFixManagerService {

/**
 * Install the following fixes from the specified repository
 * 
 * @param repoDesc
 *            is the location of the repo that has the fixes to be installed.
 * @param selectedFixes
 *            - fixes list to be installed
 * @param options
 *            see ProvisionOptions class for installation options like installation location
 * @param monitor
 *            for progress
 * @return result of the installation including result of every fix
 * @throws FixServiceException
 */
	OperationStatus<IProvisionResult> installFixes(FixRepoDesc repoDesc, Set<String> selectedFixes, ProvisionOptions options, IProgressMonitor monitor) throws FixServiceException;

	/**
	 * Achieves the same result as {@link IFixManagerService#installFixes(FixRepoDesc, Set, ProvisionOptions, IProgressMonitor)}.
	 * @param repoDesc
	 *            is the location of the repo that has the fixes to be installed.
	 * @param selectedFixes
	 *            - fixes list to be installed
	 * @param options
	 *            see ProvisionOptions class for installation options like installation location 
	 * @param monitor
	 *            for progress
	 * @return result of the single call not full result
	 * @throws FixServiceException
	 */
	OperationStatus<IProvisionResult> installFixesForProducts(FixRepoDesc repoDesc, Set<String> selectedFixes, ProvisionOptions options,
											 IProgressMonitor monitor) throws FixServiceException;

	/**
	 * Supplies the install and home directories the service resolves against.
	 */
	void setFixServiceAttributes(FixServiceAttributes fixServiceAttributes);
}
