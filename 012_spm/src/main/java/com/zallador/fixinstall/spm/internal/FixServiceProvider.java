/*
 * Keeps one fix service per installation directory and hands out cached instances, publishes and
 * removes fix repositories through the injected web repository service, discovers remote
 * repositories, runs the bootstrap and backup-deletion update managers, and checks artifact
 * checksums. The no-argument createFixService reads the install root from a system property and
 * falls through to the directory overloads, which share the fixServices map. discover downloads a
 * properties listing and passes it to parseServerProperties. validateChecksums collects the
 * artifact keys of all fixes and self-update patches and checks each descriptor by SHA-256 or MD5.
 */
package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.rest.api.client.RestClient;
import com.zallador.fixinstall.spm.api.FixProxyData;
import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.IFixService;
import com.zallador.fixinstall.spm.api.IFixServiceProvider;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescLocal;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescRemote;
import com.zallador.fixinstall.spm.internal.provision.UpdateManagerExitCodes;
import com.zallador.fixinstall.spm.internal.util.BaseUtil;
import com.zallador.fixinstall.spm.internal.util.BootstrapUpdateManager;
import com.zallador.fixinstall.spm.internal.util.FileUtil;
import com.zallador.fixinstall.spm.internal.util.FixesBackUpUpdateManager;
import com.zallador.fixinstall.spm.internal.util.UpdateManagerProfileHelper;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.install.osgi.profiles.IOSGiProfilesFactory;
import com.zallador.plm.sd.common.DownloadConnection;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.security.SdSecurityService;
import com.zallador.plm.sd.web.repository.WebRepositoryException;
import com.zallador.plm.sd.web.repository.WebRepositoryService;
import com.wm.distman.install.DistManUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * Fix service provider implementation and fix service registry.
 */
public class FixServiceProvider implements IFixServiceProvider {

	/**
	 * Used as the plugin id of the MultiStatus built in validateChecksums.
	 */
	private static final String PLUGIN_ID = FixServiceProvider.class.getSimpleName();

	private static final String UTF_8 = "UTF-8";

	private static final String HTTP = "http://";

	private static final String HTTPS = "https://";

	private static final String ALL_PUBLISHED = "/allPublished";

	private static final String TYPE = "type";

	private static final String FIXES = "fixes";

	/**
	 * Package-private and static, so every instance in the package logs through this one logger.
	 */
	static final Logger logger = LoggerFactory.getLogger(FixServiceProvider.class);

	// Fix services registry, real data structure
	private Map<File, IFixService> fixServices;

	// OSGi service
	private WebRepositoryService webService;

	// OSGi service
	private SdSecurityService sdSecurityService;

	/**
	 * Handed to each newly created FixServiceFacade in createFixService; services cached earlier
	 * keep whatever value they received then.
	 */
	private IOSGiProfilesFactory osgiProfilesFactory;
	
	/**
	 * Only stored and returned by getRestClient; nothing in this class calls it.
	 */
	private RestClient restClient;

	public void setRestClient(RestClient restClient) {
		this.restClient = restClient;
	}

	/**
	 * The argument is ignored: unbinding always clears the field, whichever client was passed.
	 */
	public void unsetRestClient(RestClient restClient) {
		this.restClient = null;
	}

	/**
	 * Creates instance of new service provider.
	 */
	public FixServiceProvider() {
		logger.trace("Initializing FixServiceProvider()");
		// File.equals compares path strings, so two different spellings of one directory (relative
		// and absolute, say) create two separate registry entries and two services.
		this.fixServices = new HashMap<File, IFixService>();
	}

	@Override
	public synchronized IFixService createFixService() throws FixServiceException {
		logger.trace("begin createFixServie1()");
		// Fails fast when the property is missing or blank, because there is no directory to fall
		// back to.
		final String defaultInstallDirProp = System.getProperty("com.zallador.install.root");
		if (defaultInstallDirProp == null || defaultInstallDirProp.trim().isEmpty()) {
			throw new FixServiceException("com.zallador.install.root property is null or empty");
		}
		logger.trace("end createFixServie1()");
		// Passes through the synchronized single-directory overload, so the cache lookup and
		// creation run under this object's lock.
		return createFixService(new File(defaultInstallDirProp));
	}
	
	public RestClient getRestClient() {
		return restClient;
	}

	public synchronized IFixService createFixService(File installDir) throws FixServiceException {
		logger.trace("begin createFixServie2() for " + installDir.getAbsolutePath());
		// A cached service is returned unchanged here; only the two-argument overload can update
		// its SUM home directory.
		if (this.fixServices.get(installDir) != null) {
			return this.fixServices.get(installDir);
		}
		logger.trace("end createFixServie2()");
		// A null SUM home directory means a newly created service is initialized without one, and
		// a cached one keeps its current value.
		return createFixService(installDir, null);
	}

	@Override
	public IFixService createFixService(File installDir, File sumHomeDir) throws FixServiceException {
		// The directory must exist before any lookup, so a missing directory fails even if it was
		// cached earlier.
		if (installDir == null || !installDir.exists()) {
			throw new FixServiceException(String.format("Unable to create fix-service: installation directory %s",
					(installDir != null ? "'" + installDir + "' does not exists" : "not specified")));
		}

		// Check service from registry
		if (this.fixServices.get(installDir) != null) {
			IFixService cachedService = this.fixServices.get(installDir);
			// The cached service is updated in place only when a new, different SUM home directory
			// is given; a null argument never clears the stored one.
			if (sumHomeDir != null && !FileUtil.compareFilePaths(sumHomeDir, cachedService.getSUMHomeDir())) {
				cachedService.setSUMHomeDir(sumHomeDir);
			}
			return cachedService;
		}

		// Create and setup new service
		FixServiceFacade service = new FixServiceFacade(this);
		service.initialize(installDir, sumHomeDir);
		// The profiles factory and security service are set after initialize, and only on new
		// services, not on cached ones.
		service.setOSGiProfilesFactoryService(this.osgiProfilesFactory);
		service.setSdSecurityService(this.sdSecurityService);

		// Register service
		this.fixServices.put(installDir, service);
		return service;
	}

	public void setWebRepositoryService(WebRepositoryService webService) {
		this.webService = webService;
	}

	public void unsetWebRepositoryService(WebRepositoryService webService) {
		this.webService = null;
	}

	public void setSdSecurityService(SdSecurityService sdSecurityService) {
		this.sdSecurityService = sdSecurityService;
	}

	public void unsetSdSecurityService(SdSecurityService sdSecurityService) {
		this.sdSecurityService = null;
	}

	public void setOSGiProfilesFactoryService(IOSGiProfilesFactory profilesFactory) {
		osgiProfilesFactory = profilesFactory;
	}

	public void unsetOSGiProfilesFactoryService(IOSGiProfilesFactory profilesFactory) {
		osgiProfilesFactory = null;
	}

	public FixRepoDescRemote publishRepository(String contextName, File repository) throws FixServiceException {

		// Null arguments are rejected by Utils.notNull, and missing or non-directory paths by the
		// codes 2002 and 2001, before the web service is used.
		publishRepositoryPreValidate(contextName, repository);
		String repoLocation = repository.getAbsolutePath();
		FixRepoDescRemote descriptor = null;
		try {
			// The returned URL becomes the remote descriptor's link, stored with the context name
			// and the local directory.
			URL publishLink = this.webService.publishRepository(contextName, repository);
			descriptor = new FixRepoDescRemote(contextName, publishLink, repository);
		} catch (WebRepositoryException e) {
			logger.error(String.format("Cannot publish repository located at %s", repoLocation), e);
			// The web service's status code is passed on so callers can tell publishing failures
			// apart.
			throw new FixServiceException(
					String.format("Cannot publish repository '%s'. Reason: %s", repoLocation, e.getMessage()),
					e.getStatusCode(), e);
		} catch (URISyntaxException e) {
			logger.error(String.format("Cannot convert repository url %s", repoLocation), e);
			throw new FixServiceException(
					String.format("Cannot convert repository url '%s'. Reason: %s", repoLocation, e.getMessage()), e);
		}
		return descriptor;
	}

	private void publishRepositoryPreValidate(String contextName, File repository) throws FixServiceException {
		Utils.notNull(contextName, "contextName");
		Utils.notNull(repository, "repository");
		// Existence is checked first, so a missing path reports 2002 rather than the
		// not-a-directory code 2001.
		if (!repository.exists()) {
			throw new FixServiceException(String.format("Location '%s' do not exits", repository.getAbsolutePath()),
					2002);
		}
		if (!repository.isDirectory()) {
			throw new FixServiceException(String.format("Location '%s' is not directory", repository.getAbsolutePath()),
					2001);
		}
	}

	public List<FixRepoDescRemote> publishWebRepository(String contextName, File repository)
			throws FixServiceException {
		publishRepositoryPreValidate(contextName, repository);
		String repoLocation = repository.getAbsolutePath();
		List<FixRepoDescRemote> descriptors = new ArrayList<FixRepoDescRemote>();
		try {
			// The web service may return several URLs for one directory; each becomes its own
			// descriptor sharing the same context name and directory.
			List<URL> publishLink = this.webService.publishWebRepository(contextName, repository);
			for (URL url : publishLink) {
				descriptors.add(new FixRepoDescRemote(contextName, url, repository));
			}

		} catch (WebRepositoryException e) {
			logger.error(String.format("Cannot publish repository located at %s", repoLocation), e);
			throw new FixServiceException(
					String.format("Cannot publish repository '%s'. Reason: %s", repoLocation, e.getMessage()),
					e.getStatusCode(), e);
		} catch (URISyntaxException e) {
			logger.error(String.format("Cannot convert repository url %s", repoLocation), e);
			throw new FixServiceException(
					String.format("Cannot convert repository url '%s'. Reason: %s", repoLocation, e.getMessage()), e);
		}
		// If the web service returns no URLs, the list is empty and no error is raised.
		return descriptors;
	}

	public void tearDownRepository(String contextName) throws FixServiceException {
		Utils.notNull(contextName, "contextName");
		if (!contextName.startsWith("/")) {
			// Normalizes to a leading slash, e.g. "fixes" becomes "/fixes"; "/fixes" is passed on
			// unchanged.
			contextName = '/' + contextName;
		}
		try {
			this.webService.tearDownWebContext(contextName);
		} catch (WebRepositoryException e) {
			logger.error(String.format("Cannot tear down repository at url  %s", contextName), e);
			throw new FixServiceException(
					String.format("Cannot convert repository url '%s'. Reason: %s", contextName, e.getMessage()), e);
		}
	}

	public void removeRepository(FixRepoDesc repo) throws FixServiceException {
		File location = null;
		// Any descriptor that is not remote is cast to FixRepoDescLocal, and its image file is the
		// thing deleted.
		if (repo instanceof FixRepoDescRemote) {
			FixRepoDescRemote remoteRepo = (FixRepoDescRemote) repo;
			if (remoteRepo.isWebPublished()) {
				// The web context is torn down by the repository's display name before its files
				// are deleted, so a tear-down failure stops the method before deletion.
				tearDownRepository(repo.getDisplayName());
			}
			location = remoteRepo.getLocation();
		} else {
			location = ((FixRepoDescLocal) repo).getImageFile();
		}
		if (location == null) {
			// Error code 2006 marks a repository whose location is unknown, so nothing is deleted.
			throw new FixServiceException(
					String.format("Cannot retrieve location of repository %s ", repo.getId()),
					2006);
		}
		FileUtil.delete(location);

	}

	public WebRepositoryService getWebReposiotryService() {
		return this.webService;
	}

	public List<FixRepoDesc> discover(String server, int port) throws FixServiceException {
		logger.debug("discover(String server, int port) called for repository server " + server + ':' + port);
		List<FixRepoDesc> result = new ArrayList<>();
		File tmpFile = null;
		try {
			String url = null;
			if(Settings.isSslEnabled()) {
				url = HTTPS + server + ':' + port + ALL_PUBLISHED + '?' + TYPE + '=' + FIXES;
			} else {
				url = HTTP + server + ':' + port + ALL_PUBLISHED + '?' + TYPE + '=' + FIXES;
			}
			URI uri = new URI(url);
			URLConnection conn = new DownloadConnection(uri.toURL()).setSSLSettings().getUrlConnection();
			conn.connect();
			// The response is copied line by line into a temporary file as UTF-8 and then loaded
			// as properties from that file; each line is also logged at trace level.
			tmpFile = File.createTempFile("FixRepos", "props");

			try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8"));) {
				logger.trace("Printing prop.info file from discovery...");
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					writer.write(line);
					writer.newLine();
					logger.trace(line);
				}
				logger.trace("Printing prop.info file from discovery end...");
			}
			try (InputStreamReader freader = new InputStreamReader(new FileInputStream(tmpFile), "UTF-8");) {
				Properties srvProperties = new Properties();
				srvProperties.load(freader);
				// Any properties content is handed to parseServerProperties, which throws when it
				// is empty.
				result = parseServerProperties(srvProperties);
			}
		} catch (IOException | URISyntaxException exc) {
			logger.error("FixServiceProvider.discover(String server, int port)" + exc.getMessage(), exc);
			throw new FixServiceException(exc.getMessage(), exc);
		} finally {
			if (tmpFile != null) {
				// The temporary file is removed on both success and failure once it has been
				// created.
				FileUtils.deleteFile(tmpFile);
			}
		}
		return result;
	}

	public IStatus bootstrapUpdateManager(File installDir, File launcherExecutable, FixRepoDesc descRemote)
			throws FixServiceException {
		// A null proxy makes the bootstrap run without proxy settings.
		return bootstrapUpdateManager(installDir, launcherExecutable, descRemote, null);
	}

	/**
	 * A non-OK exit code is reported with severity ERROR; the message carries the exit code's
	 * text.
	 */
	public IStatus bootstrapUpdateManager(File installDir, File launcherExecutable, FixRepoDesc descRemote,
			FixProxyData proxyData) throws FixServiceException {
		IStatus status = Status.OK_STATUS;
		// The manager is looked up per installation directory and given the proxy and repository
		// before execute runs.
		BootstrapUpdateManager bum = BootstrapUpdateManager.getInstance(installDir);
		bum.setProxyData(proxyData);
		bum.setRemoteRepoDesc(descRemote);
		UpdateManagerExitCodes result = bum.execute();
		if (!UpdateManagerExitCodes.OK.equals(result)) {
			status = new Status(IStatus.ERROR, BootstrapUpdateManager.class.getSimpleName(), result.getMessage());
		}
		return status;
	}

	public IStatus deleteFixesBackup() throws FixServiceException {
		// Uses the default installation root, so this fails when com.zallador.install.root is not
		// set.
		IFixService fixService = createFixService();
		IStatus status = Status.OK_STATUS;
		FixesBackUpUpdateManager fbc = FixesBackUpUpdateManager.getInstance(fixService);
		// The backup manager gets the SUM home directory of the cached or new service before it
		// runs.
		fbc.setSumHomeDir(fixService.getSUMHomeDir());
		UpdateManagerExitCodes result = fbc.execute();
		if (!UpdateManagerExitCodes.OK.equals(result)) {
			// As in bootstrapUpdateManager, a failed exit code gets severity ERROR.
			status = new Status(IStatus.ERROR, FixesBackUpUpdateManager.class.getSimpleName(), result.getMessage());
		}
		return status;
	}

	/**
	 * Parses server properties file.
	 */
	List<FixRepoDesc> parseServerProperties(Properties serversProperties)
			throws MalformedURLException, URISyntaxException, FixServiceException {
		logger.trace("ENTER: FixServiceProvider.parseServerProperties()");

		List<FixRepoDesc> result = new ArrayList<>();

		// Every key read below starts with this prefix, e.g. "servers/production/versions".
		final String PREFIX = "servers/production";
		String strKey = null;
		String repoUrl = null;
		String repoLocation = null;

		// Parse servers properties file
		String reposString = serversProperties.getProperty(PREFIX + "/versions");
		// The empty check follows the versions lookup, so an empty properties object is reported
		// here rather than by the tokenizer.
		if (serversProperties.isEmpty()) {
			throw new FixServiceException("Server properties is empty");
		}

		StringTokenizer tokenizer = new StringTokenizer(reposString, ",");
		while (tokenizer.hasMoreTokens()) {
			String repository = tokenizer.nextToken().trim();

			// A leading slash is dropped, so "/10.5" and "10.5" name the same repository.
			if (repository.charAt(0) == '/') {
				repository = repository.substring(1, repository.length());
			}

			// For versions "10.5" with servers "a,b", the keys read are
			// "servers/production/10.5/servers", then "servers/production/10.5/a/repourl" and
			// "servers/production/10.5/a/repolocation", then the same for b.
			strKey = PREFIX + '/' + repository + "/servers";
			String servers = serversProperties.getProperty(strKey);

			// A repository without a servers entry is skipped with a warning, not treated as an
			// error.
			if (!checkNull(servers, strKey)) {
				continue;
			}

			logger.trace("discover() -> servers=" + servers);
			for (String server : servers.split(",")) {
				strKey = PREFIX + '/' + repository + '/' + server + "/repourl";
				repoUrl = serversProperties.getProperty(strKey);
				// A server missing either its URL or its location is skipped, so one bad server
				// does not drop the other servers of that repository.
				if (!checkNull(repoUrl, strKey)) {
					continue;
				}

				strKey = PREFIX + '/' + repository + '/' + server + "/repolocation";
				repoLocation = serversProperties.getProperty(strKey);
				if (!checkNull(repoLocation, strKey)) {
					continue;
				}

				// The repository's version string becomes the descriptor's context name; new URL
				// throws for a malformed repourl value, and that ends the whole parse.
				result.add(new FixRepoDescRemote(repository, new URL(repoUrl), new File(repoLocation)));
			}
		}
		logger.trace("EXIT: FixServiceProvider.parseServerProperties()");
		return result;
	}

	/**
	 * Returns true when the value is present; a missing value is logged as a warning and reported
	 * as false.
	 */
	private boolean checkNull(String str, String strKey) {
		if (str == null) {
			logger.warn("Server property '" + strKey + "' is null");
			return false;
		}
		return true;
	}

	public IStatus validateChecksums(FixRepoDesc srcRepo) throws ProvisionException, FixServiceException {
		IFixService fixService = createFixService();
		// Both casts assume the service is a FixServiceFacade, which createFixService always
		// builds in this class.
		IArtifactRepository srcArtifactRepo = ((FixServiceFacade) fixService).loadArtifactRepository(srcRepo);
		IMetadataRepository srcMetaRepo = ((FixServiceFacade) fixService).loadMetadataRepository(srcRepo.getId());

		UpdateManagerProfileHelper updateManagerProfileHelper = new UpdateManagerProfileHelper(
				(FixServiceFacade) fixService, srcMetaRepo, srcArtifactRepo);
		// Self-update patches available in the source repository are checked as well as the fixes.
		Collection<IInstallableUnit> sumPatchesToValidate = updateManagerProfileHelper.getAvailableSelfUpdatePatch();

		// Gathered into a set, so a unit listed by several fixes is counted once.
		Collection<IInstallableUnit> allFixes = fixService.listFixesAll(srcRepo).stream().map(IFixUnit::getP2Unit)
				.collect(Collectors.toSet());
		List<IInstallableUnit> allUnits = new ArrayList<>();
		allUnits.addAll(allFixes);
		allUnits.addAll(sumPatchesToValidate);

		// dependencies are required for calculating the checksums of SUM patch
		for (IInstallableUnit sumPatch : sumPatchesToValidate) {
			// A patch's dependencies are added so that their artifacts are checked too.
			allUnits.addAll(BaseUtil.collectDepends(sumPatch, srcMetaRepo));
		}

		// Keys are collected into a set, so an artifact shared by several units is downloaded and
		// checked only once.
		Set<IArtifactKey> artifactsKeys = allUnits.stream().map(IInstallableUnit::getArtifacts)
				.flatMap(Collection::stream).collect(Collectors.toSet());

		// Starts as OK; each child status added below can raise the overall severity.
		MultiStatus multiStatus = new MultiStatus(PLUGIN_ID, IStatus.OK, "", null);

		for (IArtifactKey key : artifactsKeys) {
			IArtifactDescriptor[] descriptors = srcArtifactRepo.getArtifactDescriptors(key);
			for (IArtifactDescriptor descriptor : descriptors) {
				
				String sha256Property = descriptor.getProperty("download.sha256");

				// artifacts with an empty SHA-256 property are skipped; those without one are validated using MD5
				if (!"".equals(sha256Property)) {
					// A present SHA-256 property is checked by hashing the downloaded bytes; a
					// missing one leaves the check to the repository download through validateMD5.
					IStatus status = (sha256Property != null) ? validateSha256(sha256Property, descriptor, srcArtifactRepo)
							: validateMD5(descriptor, srcArtifactRepo);
					multiStatus.add(status);
				}
			}
		}
		// The collected result is wrapped in ValidationStatus before it is returned.
		return new ValidationStatus(multiStatus);
	}

	public IStatus validateMD5(IArtifactDescriptor descriptor, IArtifactRepository srcArtifactRepo)
			throws ProvisionException {
		IStatus stat = Status.OK_STATUS;

		// The artifact is downloaded only for the status getArtifact returns; the bytes in the
		// buffer are discarded.
		try (OutputStream os = new ByteArrayOutputStream();) {
			stat = srcArtifactRepo.getArtifact(descriptor, os, new NullProgressMonitor());
		} catch (IOException exc) {
			throw new ProvisionException(
					"Unable to validate MD5 for " + descriptor + ". Cause : " + exc.getMessage(), exc);
		}
		return stat;
	}

	public IStatus validateSha256(String sha256Property, IArtifactDescriptor descriptor,
			IArtifactRepository srcArtifactRepo) throws ProvisionException {
		String sha256 = null;
		Future<String> future = null;
		IStatus stat = Status.OK_STATUS;
		// A single worker thread reads the pipe while this thread writes into it; a piped stream
		// blocks when its buffer fills, so reading and writing on one thread could stall.
		ExecutorService executor = Executors.newFixedThreadPool(1);
		try (PipedOutputStream pos = new PipedOutputStream();
				PipedInputStream pis = new PipedInputStream(pos);) {
				// The hashing task is started before the download so it can drain the pipe while
				// getArtifact writes.
				future = executor.submit(() -> DistManUtils.calcSHA256(pis));
				stat = srcArtifactRepo.getArtifact(descriptor, pos, new NullProgressMonitor());
				pos.flush();
				// Closing the writer signals end of stream, which calcSHA256 needs in order to
				// return; without it future.get would wait forever.
				pos.close();
				sha256 = future.get();
		} catch (IOException | InterruptedException | ExecutionException exc) {
			throw new ProvisionException("Unable to validate sha256. Cause : " + exc.getMessage(),
					exc);
		} finally {
			// The pool is shut down whether hashing succeeded or not, so its thread does not
			// outlive the call.
			executor.shutdown();
		}

		// The comparison is an exact, case-sensitive string match against the descriptor's
		// property.
		if (sha256Property != null && sha256Property.equals(sha256)) {
			// When the hashes match, the download status is returned as is, so an error reported
			// by getArtifact still shows up.
			return stat;
		} else {
			return new Status(IStatus.ERROR, FixServiceProvider.class.getName(), "Error in validating of SHA256 for " + descriptor
					+ ". Expected : " + sha256Property + " but it is : " + sha256);
		}
	}
}
