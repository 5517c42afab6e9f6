package com.zallador.fixinstall.spm.api;

import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescRemote;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.ProvisionException;

/**
 * Service to obtain a fix service on behalf of the client. It has the
 * capability to determine the current installation (install location and sum
 * home dir) , based on maximum available information and fallback to default
 * location if information is not available.
 * 
 */
public interface IFixServiceProvider {

	/**
	 * Create new instance of fix service.based on defaults 
	 * 
	 * @return instance IFixService
	 */
	IFixService createFixService() throws FixServiceException;

	/**
	 * Create new instance of fix service.based on defaults and given install location
	 * @param installDir installDir home directory
	 * @return instance IFixService
	 */
	IFixService createFixService(File installDir) throws FixServiceException;


	/**
	 * Create new instance of fix service.based on given install and sum home dir 
	 * 
	 * @param installDir installation location
	 * @param sumHomeDir Sum location
	 * @return instance IFixService
	 * @throws FixServiceException
	 */
	IFixService createFixService(File installDir, File sumHomeDir) throws FixServiceException;

	/**
	 * 
	 * @param host
	 *            for publication
	 * @param repositoryDir
	 *            directory of local repository
	 * @throws FixServiceException 
	 */
	@Deprecated
	FixRepoDescRemote publishRepository(String host, File repositoryDir) throws FixServiceException;

	/**
	 * 
	 * @param host
	 *            for publication
	 * @param repositoryDir
	 *            directory of local repository
	 * @throws FixServiceException 
	 */
	List<FixRepoDescRemote> publishWebRepository(String host, File repositoryDir) throws FixServiceException;
	
	
	
	/**
	 * tears down the repository specified
	 * @param host
	 * @throws FixServiceException 
	 */
	void tearDownRepository(String host) throws FixServiceException;
	
	/**
	 * Removes the repository from the current product installation
	 * @param repoDesc repository to be removed
	 * @throws FixServiceException 
	 */
	void removeRepository(FixRepoDesc repoDesc) throws FixServiceException;	
	
	/**
	 * Discover fix repositories available in a host and respective ports
	 * @param host where the repos runs
	 * @param ports a repo would be available to listen for this host
	 * @return FixRepoDesc list of fixdesc for each repository available in the specified ports.
	 * @throws FixServiceException
	 */
	List<FixRepoDesc> discover(String host, int ports) throws FixServiceException;
	

	/**
	 * Use to bootstrap SAG SUM Update manager without the need for the
	 * Central Update Manager Installer (CUMI).
	 * 
	 * 
	 * If SUM is not already bootstrapped from the installation, its
	 * installation location is determined by the sumHomeDir parameter or
	 * defaults to <code>install/SAGUpdateManager</code> under provided
	 * <code>COP_INSTALL_DIR</code>.
	 * 
	 * If the <code>repositoryDesc</code> in input is different than the one in
	 * the property file and is not reachable, the Update Manager installation
	 * is not completed.
	 * 
	 * @param installDir
	 *            selected product installation directory
	 * @param sumHomeDir
	 *            optional SUM installation directory When specified, it must be
	 *            in a directory under the <code>installDir</code>.
	 * @param repositoryDesc
	 *            product repository location
	 * @throws FixServiceException
	 *             in case of an error during the bootstrapping or the Update
	 *             Manager installation.
	 */
	IStatus bootstrapUpdateManager(File installDir, File sumHomeDir, FixRepoDesc repositoryDesc) throws FixServiceException;

	 /**
   * Use to bootstrap SAG SUM Update manager without the need for the
   * Central Update Manager Installer (CUMI).
   * 
   * 
   * If SUM is not already bootstrapped from the installation, its
   * installation location is determined by the sumHomeDir parameter or
   * defaults to <code>install/SAGUpdateManager</code> under provided
   * <code>COP_INSTALL_DIR</code>.
   * 
   * If the <code>repositoryDesc</code> in input is different than the one in
   * the property file and is not reachable, the Update Manager installation
   * is not completed.
   * 
   * @param installDir
   *            selected product installation directory
   * @param sumHomeDir
   *            optional SUM installation directory When specified, it must be
   *            in a directory under the <code>installDir</code>.
   * @param repositoryDesc
   *            product repository location
   * @param proxyData , FixProxyData object containing host/credentials details.
   * @throws FixServiceException
   *             in case of an error during the bootstrapping or the Update
   *             Manager installation.
   */
  IStatus bootstrapUpdateManager(File installDir, File sumHomeDir, FixRepoDesc repositoryDesc, FixProxyData proxyData)
      throws FixServiceException;

	/**
	 * Removes the stored fixes backup and reports the outcome as a status.
	 */
	IStatus deleteFixesBackup() throws FixServiceException;

	/**
	 * Checks the checksums of the fixes in the source repository. It may fail with either p2 or
	 * fix service exceptions.
	 */
	IStatus validateChecksums(FixRepoDesc source) throws ProvisionException, FixServiceException;
}
