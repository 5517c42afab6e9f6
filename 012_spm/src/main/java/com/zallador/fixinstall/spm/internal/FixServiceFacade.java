/*
 * Implements IFixService by handing profile, home-directory and password work to a FixService
 * built in initialize. It creates install, uninstall, image and repository sessions, passing this
 * facade to each one, and it lists fix units by querying p2 metadata repositories. initialize must
 * run before the other methods, since most of them dereference the _service and repositoryUtil
 * fields that it assigns. A load of a remote repository first goes through loginRepo, which stores
 * the user and htAuth credentials that were last reported. getSPF later hands those user
 * credentials to the SuiteProductsFilter when results from a production server are filtered.
 */
package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.IFixDependencyResult;
import com.zallador.fixinstall.spm.api.IFixProvisionSession;
import com.zallador.fixinstall.spm.api.IFixRepositorySession;
import com.zallador.fixinstall.spm.api.IFixService;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.OperationStatus;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.api.Util;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescLocal;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescRemote;
import com.zallador.fixinstall.spm.backup.api.IFixesBackUpData;
import com.zallador.fixinstall.spm.backup.api.IFixesBackUpResponse;
import com.zallador.fixinstall.spm.internal.backup.FixesBackUpData;
import com.zallador.fixinstall.spm.internal.backup.UserFixesBackUpResponse;
import com.zallador.fixinstall.spm.internal.filter.SuiteProductsFilter;
import com.zallador.fixinstall.spm.internal.provision.CreateImageProvisionSession;
import com.zallador.fixinstall.spm.internal.provision.InstallFixProvisionSession;
import com.zallador.fixinstall.spm.internal.provision.UninstallFixProvisionSession;
import com.zallador.fixinstall.spm.internal.repository.CreateRepositorySession;
import com.zallador.fixinstall.spm.internal.statistics.UserPrivacyResponse;
import com.zallador.fixinstall.spm.internal.util.FileUtil;
import com.zallador.fixinstall.spm.internal.util.FixUnitUtil;
import com.zallador.fixinstall.spm.internal.util.UpdateManagerProfileHelper;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.fixinstall.spm.statistics.api.IPrivacyResponse;
import com.zallador.install.osgi.profiles.IOSGiProfilesFactory;
import com.zallador.plm.sd.security.SdSecurityService;
import com.zallador.plm.sd.security.SecurityToken;
import com.zallador.plm.sd.security.UserCredentials;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * Default implementation of {@link IFixService}
 */
public class FixServiceFacade implements IFixService {

	private FixServiceProvider fixServiceProvider;
	/**
	 * Package-private rather than private, unlike the other fields.
	 */
	Logger logger = LoggerFactory.getLogger(FixServiceFacade.class);
	private File installDir;
	private FixService _service;
	/**
	 * Only stored and returned here; no method in this class reads it.
	 */
	private SecurityToken securityToken;
	private IOSGiProfilesFactory osgiProfilesFactory;
	private SdSecurityService sdSecurityService;
	private UserCredentials userCredentials;
	private UserCredentials htAuthCredentials;
	/**
	 * Held only around the authentication call in loginRepo. The two credential fields are
	 * assigned after it is released.
	 */
	private Lock lock = new ReentrantLock();

	private RepositoryUtil repositoryUtil;

	/**
	 * Stores only the provider. No FixService exists until initialize is called.
	 */
	public FixServiceFacade(FixServiceProvider provider) {
		this.fixServiceProvider = provider;
	}

	public FixServiceProvider getFixServiceProvider() {
		return fixServiceProvider;
	}

	/**
	 * Initialize service for specified installation.
	 * 
	 * @param installDir directory of source installation
	 */
	public void initialize(final File installDir) throws FixServiceException {
		initialize(installDir, null);
	}

	/**
	 * The one-argument overload passes null for sumHomeDirectory. installDir is assigned before
	 * the existence check, so a call that throws still replaces the previously stored directory.
	 */
	public void initialize(final File installDir, final File sumHomeDirectory) throws FixServiceException {
		this.installDir = FileUtil.resolveFilePath(installDir);
		File sumHomeDir = FileUtil.resolveFilePath(sumHomeDirectory);
		// check that specified install dir exists
		if (!this.installDir.exists()) {
			throw new FixServiceException("Specified install dir not exist");
		}
		// Any failure while creating or initializing the FixService is logged. A failure to create
		// it is rethrown as FixServiceException; a failure to initialize it is not, as the
		// FixService initializes again on use.
		try {
			// If the constructor throws, the assignment never happens. _service then keeps its
			// earlier value, which is null on the first call.
			this._service = new FixService(this.installDir, sumHomeDir);
			this._service.initialize();
		} catch (Exception ex) {
			logger.error("Failed to initialze service " + ex.getMessage(), ex);
			if (this._service == null) {
				throw new FixServiceException("Failed to initialize service " + ex.getMessage(), ex);
			}
		}
		// Reached whenever the FixService was constructed, even if its initialize() failed. When
		// construction fails, the rethrow above exits first and repositoryUtil is left unchanged.
		this.repositoryUtil = new RepositoryUtil();

	}

	public IProfile getFixProfile() throws FixServiceException {
		return this._service.getFixProfile();
	}

	public IProfile getManagerProfile() throws FixServiceException {
		return this._service.getManagerProfile();
	}

	public Collection<IFixUnit> getInstalledFixUnits() throws FixServiceException {
		return this._service.getInstalledFixUnits();
	}

	@Override
	public File getInstallDir() {
		return installDir;
	}

	@Override
	public File getSUMHomeDir() {
		// Passes false, so the result may be null or a directory that does not exist, and nothing
		// is thrown.
		return this.getSUMHomeDir(false);
	}

	public File getSUMHomeDir(boolean checkForExistance) throws IllegalStateException {
		File sumHomeDir = this._service.getManagerHomeDir();
		if (checkForExistance) {
			// With the check enabled, a null directory is reported as "NOT DEFINED" in the
			// exception message, while a missing directory is reported by its absolute path.
			if (sumHomeDir == null || !sumHomeDir.exists()) {
				throw new IllegalStateException(String.format("Update Manager located at '%s' does not exists",
						(sumHomeDir != null ? sumHomeDir.getAbsolutePath() : "NOT DEFINED")));
			}
		}
		return sumHomeDir;
	}

	@Override
	public void setSUMHomeDir(File homeDir) {
		this._service.setManagerHomeDir(homeDir);
	}

	public String encryptPassword(final byte[] in) {
		return this._service.encryptPassword(in);
	}

	public byte[] decryptPassword(final String in) {
		return this._service.decryptPassword(in);
	}

	public SecurityToken getSecurityToken() {
		return securityToken;
	}

	public void setSecurityToken(SecurityToken securityToken) {
		this.securityToken = securityToken;
	}

	public void setOSGiProfilesFactoryService(IOSGiProfilesFactory profilesFactory) {
		this.osgiProfilesFactory = profilesFactory;
	}

	public IOSGiProfilesFactory getOSGiProfilesFactory() {
		return this.osgiProfilesFactory;
	}

	public void setSdSecurityService(SdSecurityService sdSecurityService) {
		this.sdSecurityService = sdSecurityService;
	}

	public SdSecurityService getSdSecurityService() {
		return sdSecurityService;
	}

	/**
	 * Each convenience overload here supplies a fresh default ProvisionOptions to the full
	 * overload.
	 */
	public IFixProvisionSession createInstallSession(final FixRepoDesc repoDesc) throws FixServiceException {
		return createInstallSession(repoDesc, new ProvisionOptions());
	}

	@Override
	public IFixProvisionSession createInstallSession(final FixRepoDesc repoDesc, final ProvisionOptions options)
			throws FixServiceException {
		return new InstallFixProvisionSession(this, repoDesc, options);
	}

	public IFixProvisionSession createUnInstallSession() throws FixServiceException {
		final ProvisionOptions options = new ProvisionOptions();

		return new UninstallFixProvisionSession(this, options);
	}

	public IFixProvisionSession createUnInstallSession(final ProvisionOptions options) throws FixServiceException {
		return new UninstallFixProvisionSession(this, options);
	}

	public IFixProvisionSession createImageSession(final FixRepoDesc srcRepo, final FixRepoDescLocal destRepo)
			throws FixServiceException {
		return createImageSession(srcRepo, destRepo, new ProvisionOptions());
	}

	public IFixProvisionSession createImageSession(final FixRepoDesc srcRepo, final FixRepoDescLocal destRepo,
			final ProvisionOptions options) throws FixServiceException {
		return new CreateImageProvisionSession(this, srcRepo, destRepo, options);
	}

	public Collection<IFixUnit> listFixesByIds(final FixRepoDesc repoDesc, final Collection<String> fixIds)
			throws FixServiceException {
		return listFixesByIds(repoDesc, fixIds, null);
	}

	public IFixRepositorySession createRepositorySession(final ProvisionOptions options) throws FixServiceException {
		return new CreateRepositorySession(this, options);
	}

	public OperationStatus<IFixDependencyResult> validateRepositoryFixes(final FixRepoDesc repoDesc, final Set<String> fixIds)
			throws FixServiceException {
		// ProvisionException, OperationCanceledException and FixServiceException are all wrapped
		// in a new FixServiceException that names the repository id. A FixServiceException from
		// validation is therefore nested rather than passed on as it is.
		try {
			final RepositoryContentValidation rcv = new RepositoryContentValidation(repoDesc, this);
			return rcv.validateFixesByID(fixIds);
		} catch (ProvisionException | OperationCanceledException | FixServiceException e) {
			throw new FixServiceException(String.format("Cannot load repository '%s'. Reason '%s'", repoDesc.getId(), e.getMessage()), e);
		}
	}
	
	/**
	 * Runs two queries, one for fixes and one for diagnosers, and appends both results to a single
	 * list. The list is not de-duplicated at this stage.
	 */
	private Collection<IInstallableUnit> listAllUnits(IMetadataRepository metaRepo, final boolean latest)
	{
		final IQuery<IInstallableUnit> fixQuery = Util.createFixQuery();
		final IQuery<IInstallableUnit> diagnoserQuery = Util.createDiagnoserQuery();

		final IQueryResult<IInstallableUnit> repoFixes = metaRepo.query(fixQuery, new NullProgressMonitor());
		final IQueryResult<IInstallableUnit> repoDiagnosers = metaRepo.query(diagnoserQuery, null);

		final Collection<IInstallableUnit> repoIus = new ArrayList<>();
		repoIus.addAll(repoFixes.toUnmodifiableSet());
		repoIus.addAll(repoDiagnosers.toUnmodifiableSet());

		return repoIus;
	}

	public Collection<IFixUnit> listFixesByIds(final FixRepoDesc repoDesc, final Collection<String> fixIds,
			final ProvisionOptions options) throws FixServiceException {

		// Both repositories are loaded before listing, because the artifact repository is needed
		// below to map the self-update patches.
		IMetadataRepository metaRepo = null;
		IArtifactRepository artRepo = null;

		ProvisionOptions o = options;

		if (o == null) {
			o = new ProvisionOptions();
		}
		try {
			// For a remote descriptor this call logs in first. An authentication failure arrives
			// as a FixServiceException and propagates unwrapped; only a ProvisionException gets
			// the wrapping below.
			metaRepo = loadMetadataRepository(repoDesc, o);
			artRepo = this.loadArtifactRepository(repoDesc);
		} catch (ProvisionException e) {
			throw new FixServiceException(String.format("Cannot load repository '%s'. Status '%s'", repoDesc.getId(), e.getStatus()), e);
		}
		
		Collection<IFixUnit> availableFixes = listFixesByIds(metaRepo, fixIds, o);

		// add self update
		final UpdateManagerProfileHelper umph = new UpdateManagerProfileHelper(
				this, metaRepo, artRepo);

		// Self-update patches are appended whatever fixIds contains. They are mapped with the
		// artifact repository and the flag true, and they are added before the production-server
		// filter, so that filter applies to them too.
		availableFixes.addAll(umph.getAvailableSelfUpdatePatches().stream().map(FixUnitUtil.mapIInstallableToFixUnit(artRepo, true)).collect(Collectors.toSet()));
				
		// Only repositories flagged as production servers are narrowed to accessible fixes. Other
		// repositories return the full combined result.
		if (repoDesc.isProductionServer())
		{
			availableFixes = filterAccessibleFixes(availableFixes);
		}
		return availableFixes;
	}
	
	public Collection<IFixUnit> listFixesByIds(IMetadataRepository metaRepo, final Collection<String> fixIds,
			final ProvisionOptions options) throws FixServiceException {	
		// A null options argument is replaced with a default ProvisionOptions. The negated showAll
		// flag is then passed on as the "latest" argument of listAllUnits.
		final ProvisionOptions o = (options == null) ? new ProvisionOptions() : options;
			
		//in both cases we load all metadata units.
		Collection<IInstallableUnit> repoIus = listAllUnits(metaRepo, !o.isShowAll());
		
		Collection<String> fixIdsCopy = ((fixIds!=null) ? new HashSet<String>(fixIds) : null); 
		// When fixIds is null, a null set is handed to the FixUnitUtil predicates, and what they
		// do with null is decided there.
		Set<String> fixSet = (fixIds != null ? new HashSet<String>(fixIds) : null);		
		
		// A unit is kept if any one of three predicates matches it: fix id and version, diagnoser
		// key, or empower fix id. The kept units are mapped without an artifact repository and
		// collected into a set.
		Collection<IFixUnit> fixList = repoIus.stream().filter(FixUnitUtil.filterByFixId_Version(fixSet).or(FixUnitUtil.filterByDiagnoserKey(fixSet).or(FixUnitUtil.filterByEmpowerFixId(fixSet)))).map(FixUnitUtil.mapIInstallableToFixUnit(null)).collect(Collectors.toSet());
		return fixList;
	}

	/**
	 * When building or applying the filter throws IOException, the method falls back to dropping
	 * extended-maintenance fixes. For example, from fixes A (extended maintenance) and B, only B
	 * is returned.
	 */
	public Collection<IFixUnit> filterAccessibleFixes(final Collection<IFixUnit> fixList)
	{
		try
		{
			final SuiteProductsFilter spf = this.getSPF();
			return spf.filterAccessibleAvailableFixes(fixList);
		} 
		catch (final IOException e)
		{
			logger.warn("Cannot load or download JSON file with accessible fixes!", e);
			return fixList.stream().filter(f -> !f.isExtendedMaintenance()).collect(Collectors.toSet());
		}		
	}
	
	/**
	 * Builds a new filter on every call from the current userCredentials, which stay null until
	 * loginRepo has run.
	 */
	SuiteProductsFilter getSPF() throws IOException{
		return new SuiteProductsFilter(this.userCredentials, this.installDir.getAbsolutePath());
	}

	/**
	 * options may be null, as getLastUpdatedTime passes it, and it is handed to loginRepo
	 * unchanged. A login status that is not OK becomes a FixServiceException that carries the
	 * status and its exception.
	 */
	public IMetadataRepository loadMetadataRepository(final FixRepoDesc repoDesc, final ProvisionOptions options) throws ProvisionException, FixServiceException {

		if (repoDesc instanceof FixRepoDescRemote)
		{
			final IStatus status = this.loginRepo((FixRepoDescRemote) repoDesc, options);
			if (!status.isOK()) {
				throw new FixServiceException(String.format("Authentication against %s failed", repoDesc.getId()), status,
						status.getException());
			}
		}
		
		// check the image
		if((repoDesc.getRepoType() == FixRepoDesc.FixRepoType.IMAGE) && !repoDesc.getLocation().exists()) 
		{
			throw new ProvisionException(String.format("Image repository %s does not exists", repoDesc.getLocation()));
		}

		return this.loadMetadataRepository(repoDesc.getId());
	}

	public IMetadataRepository loadMetadataRepository(URI uri) throws ProvisionException {
		return repositoryUtil.loadMetadataRepository(uri);
	}

	public IArtifactRepository loadArtifactRepository(final FixRepoDesc repoDesc) throws ProvisionException {
		return repositoryUtil.loadArtifactRepository(repoDesc.getId());
	}
	
	public IArtifactRepository loadArtifactRepository(URI repoURI) throws ProvisionException {
		return repositoryUtil.loadArtifactRepository(repoURI);
	}
	
	@Override
	public Collection<IFixUnit> listFixesAll(final FixRepoDesc repoDesc) throws FixServiceException {
		final ProvisionOptions options = new ProvisionOptions();
		options.setShowAll(true);
		return listFixesByIds(repoDesc, null, options);
	}

	public IStatus loginRepo(FixRepoDescRemote repo, ProvisionOptions options) {
		// Starts from the credentials stored by the previous login, which are null before the
		// first one.
		RepositoryAuthentication authentication = RepositoryAuthentication.with(sdSecurityService)
				.setCredentials(this.userCredentials).setRemoteDescriptor(repo);
		lock.lock();		
		IStatus status;
		try
		{
			status = authentication.loginRepo(options);
		}
		finally
		{
			lock.unlock();
		}
		// Both fields are overwritten with whatever the authentication reports, whether or not the
		// returned status is OK.
		this.htAuthCredentials = authentication.getHtAuthCredentials();
		this.userCredentials = authentication.getUserCredentials();
		return status;	
	}
	
	/**
	 * Returns -1 for production servers and for any failure. Otherwise it returns the parsed
	 * "p2.timestamp" property; for example, the value "12345" yields 12345.
	 */
	public long getLastUpdatedTime(FixRepoDesc repo)
	{
		long lastUpdatedTime = -1;
		
		if(!repo.isProductionServer())
		{
			try	
			{
				IMetadataRepository metaRepository = this.loadMetadataRepository(repo, null);
				// A missing property gives Long.parseLong a null argument. The resulting
				// NumberFormatException is caught below, so the method returns -1.
				lastUpdatedTime = Long.parseLong(metaRepository.getProperty("p2.timestamp")) ;				
			} catch (FixServiceException | ProvisionException | NumberFormatException nfe )
			{
				logger.warn(
						"Cannot get p2.timestamp for {}. Reason {}",
						repo.getId(), nfe.getMessage());								
			}
			
		}
		
		return lastUpdatedTime;
	}

	public IPrivacyResponse getPrivacyResponse(final FixRepoDescRemote repo) {
		Objects.requireNonNull(repo);
		// Uses the unchecked getSUMHomeDir(), so the home directory passed on may be null or a
		// directory that does not exist.
		return new UserPrivacyResponse(this.getSUMHomeDir(), repo.isProductionServer());
	}

	public IFixesBackUpResponse getFixesBackUpResponse() {
		return new UserFixesBackUpResponse(getSUMHomeDir());
	}

	public IFixesBackUpData getFixesBackUpData(boolean activated, IFixesBackUpData.FixesBackUpPeriodType periodType, int period) {
		// Combines the given settings with the install directory set by initialize.
		return new FixesBackUpData(activated, periodType, period, getInstallDir());
	}

	@Override
	public UserCredentials getUserCredentials() {
		return userCredentials;
	}

	/**
	 * Holds the htAuth credentials from the most recent loginRepo call, and is null until one has
	 * run.
	 */
	public UserCredentials getHTAuthCredentials() {
		return htAuthCredentials;
	}
}
