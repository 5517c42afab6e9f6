package com.zallador.fixinstall.spm.api;

import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescLocal;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescRemote;
import com.zallador.fixinstall.spm.backup.api.IFixesBackUpData;
import com.zallador.fixinstall.spm.backup.api.IFixesBackUpResponse;
import com.zallador.fixinstall.spm.statistics.api.IPrivacyResponse;
import com.zallador.plm.sd.security.UserCredentials;

import java.io.File;
import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Fix manager service interface. This is the main entry point for clients
 * intending to programmatically consume SPM functionality
 */
public interface IFixService {

	/**
	 * Produce a list of all installed fixes
	 * 
	 * @return list of installed fixes.
	 * @throws FixServiceException
	 *             if error occurred while fetching list of installed fixes
	 */
	Collection<IFixUnit> getInstalledFixUnits() throws FixServiceException;

	/**
	 * Creates a session for installing the fixes (selected or all) from a
	 * previously created repository
	 * 
	 * This session should be used for either resolving dependencies, executing
	 * a provision or fetching readme of the fixes.
	 * 
	 * @param repoDesc
	 *            repository to be used to fetch the fixes and its details
	 * @return instance valid for controlling and tracking the session.
	 * @throws FixServiceException
	 *             if there are error in creating a session.
	 */
	IFixProvisionSession createInstallSession(FixRepoDesc repoDesc) throws FixServiceException;

	/**
	 * Creates a session for installing the fixes (selected or all) from a
	 * previously created repository
	 * 
	 * This session should be used for either resolving dependencies, executing
	 * a provision or fetching readme of the fixes.
	 * 
	 * @param repoDesc
	 *            repository to be used to fetch the fixes and its details
	 * @return instance valid for controlling and tracking the session.
	 * @param options
	 *            relevant for controlling sources, jvm settings etc..
	 * @throws FixServiceException
	 *             if there are error in creating a session.
	 */
	IFixProvisionSession createInstallSession(FixRepoDesc repoDesc, ProvisionOptions options) throws FixServiceException;

	/**
	 * Creates a session for uninstalling the fixes (selected or all)
	 * 
	 * This session should be used for either resolving dependencies dependencies
	 * and/or executing a provisioning.
	 * 
	 * @return instance valid for controlling and tracking the session.
	 * @throws FixServiceException
	 *             if there are error in creating a session.
	 */
	IFixProvisionSession createUnInstallSession() throws FixServiceException;

	/**
	 * Creates a session for uninstalling the fixes (selected or all)
	 * 
	 * This session should be used for either resolving dependencies dependencies
	 * and/or executing a provisioning.
	 * 
     * @param options
     *            relevant for controlling sources, jvm settings etc..
	 * @return instance valid for controlling and tracking the session.
	 * @throws FixServiceException
	 *             if there are error in creating a session.
	 */
	IFixProvisionSession createUnInstallSession(ProvisionOptions options) throws FixServiceException;

	/**
	 * Creates a session for installing the image (selected or all) from a
	 * previously created repository
	 * @param repoDesc
	 *            repository to be used to fetch the fixes and its details
	 * @param targetDir
	 *            target repository details that was created.
	 * 
	 * @throws FixServiceException
	 */
	IFixProvisionSession createImageSession(FixRepoDesc repoDesc, FixRepoDescLocal targetDir) throws FixServiceException;

    /**
     * Creates a session for installing the image (selected or all) from a
     * previously created repository
     * @param repoDesc
     *        repository to be used to fetch the fixes and its details
     * @param targetDir
     *        target repository details that was created.
     * @param options
     *        relevant for controlling sources, jvm settings etc..
     * 
     * @throws FixServiceException
     */
    IFixProvisionSession createImageSession(FixRepoDesc repoDesc, FixRepoDescLocal targetDir, ProvisionOptions options) throws FixServiceException;

	
	/**
	 * List fixes in the repository
	 * 
	 * @param repoDesc
	 *            repository to be used to fetch the fixes and its details
	 * @param fixIds
	 *            - if not null, only those fix ids requested will be returned in that specific order. If null then all fixes will be returned
	 * @return list of fixes in the specified repository
	 */
	Collection<IFixUnit> listFixesByIds(FixRepoDesc repoDesc, Collection<String> fixIds) throws FixServiceException;

    /**
     * List fixes in the repository
     * 
     * @param repoDesc
     *            repository to be used to fetch the fixes and its details
     *
     *  @param options
     *            relevant for controlling sources, jvm settings etc..
     * 
     * @param fixIds
     *            - if not null, only those fix ids requested will be returned in that specific order. If null then all fixes will be returned
     * @return list of fixes in the specified repository and their corresponding details
     */
    Collection<IFixUnit> listFixesByIds(FixRepoDesc repoDesc, Collection<String> fixIds, ProvisionOptions options) throws FixServiceException;

	/**
	 * Returns every fix in the repository without an id filter.
	 */
	Collection<IFixUnit>listFixesAll(FixRepoDesc repoDesc) throws FixServiceException;
	/**
	 *
	 * @return the installation directory
	 */
	File getInstallDir();

	/**
	 * 
	 * @return the SUM home directory
	 */
	File getSUMHomeDir();

	/**
	 * 
	 * @param sumHomeDir the SUM home directory
	 */
	void setSUMHomeDir(File sumHomeDir);

	/**
	 * Get the fix profile of the current installation 
	 * 
	 * @return IProfile fix profile for the current installation
	 * @throws FixServiceException
	 */
	IProfile getFixProfile() throws FixServiceException;
	
	/**
	 * Login to a repository.
	 * 
	 * @param repoDesc type remote repository to be used to fetch the fixes and its details
	 * @param options relevant for controlling sources (Basic/Default), jvm settings etc..
	 * @return the IStatus 
	 */
	IStatus loginRepo(FixRepoDescRemote repoDesc, ProvisionOptions options);
	
	/**
	 * Encrypt a password
	 * 
	 * @param password
	 * @return encrypted password
	 */
	String encryptPassword(byte[] password);
	
	/**
	 * Decrypt a password
	 * 
	 * @param encryptedPassword
	 * @return decrypted password
	 */
	byte[] decryptPassword(String encryptedPassword);
	
	/**
	 * 
	 * @param options
	 *            relevant for controlling sources, jvm settings etc..
	 * @return IFixRepositorySession to perform mirror operation (or any other).
	 * @throws FixServiceException
	 */
	
	IFixRepositorySession createRepositorySession(ProvisionOptions options) throws FixServiceException;
	

    /**
     * Validates the selected fixes by resolving dependencies and duplicates. Returns the validation results.
     * 
     * @param selectedFixes List of selected fix ids
     * @return IFixDependencyResult
     * @throws FixServiceException
     */
    OperationStatus<IFixDependencyResult> validateRepositoryFixes(FixRepoDesc repoDesc, Set<String> selectedFixes) throws FixServiceException;

    /**
     * Validates the selected fixes by resolving dependencies and duplicates. Returns the validation results.
     * 
     * @param selectedFixes List of selected fix ids
     * @return IFixDependencyResult
     * @throws FixServiceException
     */
    default OperationStatus<IFixDependencyResult> validateRepositoryFixes(FixRepoDesc repoDesc, Set<String> selectedFixes, ProvisionOptions options) throws FixServiceException{
		// The default implementation always throws, so implementers that accept options must
		// override this method.
		throw new FixServiceException("Not implemented");
    }

	/**
	 * Returns the profile of the update manager itself, as distinct from getFixProfile for the
	 * installation.
	 */
	IProfile getManagerProfile() throws FixServiceException;

	/**
	 * Returns the user credentials held by this service.
	 */
	UserCredentials getUserCredentials();

	/**
	 * Returns the privacy response for a remote repository.
	 */
	IPrivacyResponse getPrivacyResponse(FixRepoDescRemote repoDesc);

	/**
	 * Returns the response from the fixes backup handling.
	 */
	IFixesBackUpResponse getFixesBackUpResponse();

	/**
	 * periodType and periodCount together select the backup window, for example a count of 3 with
	 * a given period type. previousRestore switches to data from the earlier restore.
	 */
	IFixesBackUpData getFixesBackUpData(boolean previousRestore, IFixesBackUpData.FixesBackUpPeriodType periodType, int periodCount);

	/**
	 * Returns the last updated time of the repository
	 * @param fixRepoDesc
	 * @return last updated time of the repository
	 */
	long getLastUpdatedTime(FixRepoDesc fixRepoDesc);
	
}
